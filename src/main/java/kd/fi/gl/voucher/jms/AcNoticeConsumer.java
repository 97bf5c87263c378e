/*
 * Consumes notice queue messages. A String body is parsed from JSON into NoticeQueueParam and
 * passed to NoticeDecider.send.
 */
package kd.fi.gl.voucher.jms;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.gl.notice.NoticeDecider;
import kd.fi.gl.notice.NoticeQueueParam;
import kd.fi.gl.util.GLUtil;

public class AcNoticeConsumer implements MessageConsumer{
	
	private final static Log LOGGER = LogFactory.getLog(AcNoticeConsumer.class);
	/**
	 * 消费通知队列消息
	 */
	@Override
	public void onMessage(Object msg, String messageId, boolean resend, MessageAcker acker) {
		if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Recevied Message: %s, msgId=%s, resend=%s", msg, messageId, Boolean.valueOf(resend)));
        }
        try {
        	// Bodies that are not Strings are skipped without error but are still acknowledged by
        	// the finally block.
        	if(msg instanceof String) {
        		NoticeQueueParam param=(NoticeQueueParam) SerializationUtils.fromJsonString((String)msg, NoticeQueueParam.class);
        		NoticeDecider.send(param);
        	}
		}
        catch(Exception ex) {
        	LOGGER.error(GLUtil.printError(ex));
        	// The exception is logged and then rethrown, yet the finally block has already
        	// acknowledged the message by the time it propagates.
        	throw ex;
        }
        finally {
            acker.ack(messageId);
        }

	}

}
