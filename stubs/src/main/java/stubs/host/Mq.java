// The stand-in's message queues: a queue maps to its consumer class in mq.json; a publish is delivered after commit.
package stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;

public final class Mq {

    private static final Logger LOG = Logger.getLogger(Mq.class.getName());
    private static final AtomicLong MESSAGE_IDS = new AtomicLong();
    /** Messages of queues that have no consumer in this module, kept in order per queue. */
    private static final Map<String, List<Object>> KEPT = new ConcurrentHashMap<>();
    private static volatile Map<String, String> consumers;

    private Mq() {
    }

    /** A publisher for the queue: each message goes to the queue's consumer after the current transaction commits. */
    public static MessagePublisher publisher(String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                publishAfterCommit(queue, message);
            }

            @Override
            public void publishInDbTranscation(String routeKey, Object message) {
                publishAfterCommit(queue, message);
            }

            @Override
            public void close() {
            }
        };
    }

    private static void publishAfterCommit(String queue, Object message) {
        Database.afterCommit(() -> {
            try {
                deliver(queue, message);
            } catch (RuntimeException e) {
                // The consumer runs apart from the publisher: its failure does not reach the publisher.
                LOG.log(Level.WARNING, "consumer of queue " + queue + " failed", e);
            }
        });
    }

    /** Hands the message to the consumer mq.json names for the queue; without one, the message is kept. */
    public static void deliver(String queue, Object message) {
        String consumerClass = consumers().get(queue);
        if (consumerClass == null) {
            KEPT.computeIfAbsent(queue, q -> new ArrayList<>()).add(message);
            LOG.info("queue " + queue + " has no consumer here; message kept");
            return;
        }
        MessageConsumer consumer;
        try {
            consumer = (MessageConsumer) Class.forName(consumerClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create consumer " + consumerClass, e);
        }
        String messageId = queue + "#" + MESSAGE_IDS.incrementAndGet();
        consumer.onMessage(message, messageId, false, id -> LOG.fine("acked " + id));
    }

    /** Messages published to a queue that has no consumer in this module. */
    public static List<Object> kept(String queue) {
        return KEPT.getOrDefault(queue, List.of());
    }

    private static Map<String, String> consumers() {
        if (consumers == null) {
            Map<String, String> map = new HashMap<>();
            try (InputStream in = Mq.class.getClassLoader().getResourceAsStream("mq.json")) {
                if (in != null) {
                    JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    json.forEach((queue, consumer) -> {
                        if (consumer != null) {
                            map.put(queue, consumer.toString());
                        }
                    });
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read mq.json", e);
            }
            consumers = map;
        }
        return consumers;
    }
}
