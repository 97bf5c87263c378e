// Stand-in for the host platform's kd.bos.mq.support.MQCreateFactory.
package kd.bos.mq.support;

import kd.bos.mq.MessagePublisher;
import stubs.host.Mq;

public abstract class MQCreateFactory {

    private static final MQCreateFactory INSTANCE = new MQCreateFactory() {
        @Override
        public MessagePublisher createSimplePublisher(String region, String queue) {
            return Mq.publisher(queue);
        }
    };

    public static MQCreateFactory get() {
        return INSTANCE;
    }

    public abstract MessagePublisher createSimplePublisher(String region, String queue);
}
