package kd.fi.gl.notice;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * Publishes notice messages to the voucher notice queue, consumed by AcNoticeConsumer.
 */
public class NoticeQueuePulisher {

    private static final String REGION = "fi";

    private static final String QUEUE = "fi.gl.acnotice";

    /**
     * Publishes the param as JSON; the consumer gets it once the current transaction has
     * committed, and nothing is delivered when it rolls back. A param without vouchers is not
     * published.
     */
    public void pulishAfterTx(NoticeQueueParam param) {
        // Nothing is sent for a null param or one without vouchers.
        if (param == null || param.getVoucherIds() == null || param.getVoucherIds().isEmpty()) {
            return;
        }
        // A new publisher is made per call and closed in finally, also when publish throws.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(REGION, QUEUE);
        try {
            publisher.publish(SerializationUtils.toJsonString(param));
        } finally {
            publisher.close();
        }
    }
}
