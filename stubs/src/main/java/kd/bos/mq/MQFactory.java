// Stand-in for the host platform's kd.bos.mq.MQFactory.
package kd.bos.mq;

import stubs.host.Mq;

public abstract class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory() {
        @Override
        public MessagePublisher createSimplePublisher(String region, String queue) {
            return Mq.publisher(queue);
        }
    };

    public static MQFactory get() {
        return INSTANCE;
    }

    public abstract MessagePublisher createSimplePublisher(String region, String queue);
}
