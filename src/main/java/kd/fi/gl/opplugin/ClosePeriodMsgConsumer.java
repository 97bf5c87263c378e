/*
 * Message consumer whose onMessage body is empty, so each delivered message gets no processing.
 */
package kd.fi.gl.opplugin;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 账簿关账MQ消息消费者<br/>
 *
 */
public class ClosePeriodMsgConsumer implements MessageConsumer {

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
    }

}
