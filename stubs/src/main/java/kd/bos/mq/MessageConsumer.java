// Stand-in for the host platform's kd.bos.mq.MessageConsumer.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
