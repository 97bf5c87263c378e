// Stand-in for the host platform's kd.bos.mq.MessagePublisher.
package kd.bos.mq;

public interface MessagePublisher extends AutoCloseable {

    /** Sends the message; the consumer gets it once the current transaction has committed. */
    void publish(Object message);

    /** Sends the message only if the current transaction commits. */
    void publishInDbTranscation(String routeKey, Object message);

    @Override
    void close();
}
