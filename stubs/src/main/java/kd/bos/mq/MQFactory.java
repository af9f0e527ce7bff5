// Stand-in for the host platform's message queue. A published message is serialized, recorded in
// standin.Recorder and delivered at once, on a thread of its own, to the consumer that
// subscriptions.properties names for the queue ("queue.<queue>=<consumer class>"); publish returns
// once the consumer has run. A queue with no consumer keeps nothing.
package kd.bos.mq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import standin.Recorder;
import standin.Subscriptions;

public class MQFactory {

    private static final MQFactory FACTORY = new MQFactory();

    public static MQFactory get() {
        return FACTORY;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                String messageId = UUID.randomUUID().toString();
                Recorder.record("mq " + region + "/" + queue + " " + JSON.toJSONString(message));
                MessageConsumer consumer = (MessageConsumer) Subscriptions.newPlugin("queue." + queue);
                if (consumer == null) {
                    return;
                }
                Object delivered = copy(message);
                MessageAcker acker = new MessageAcker() {
                    @Override
                    public void ack(String id) {
                    }

                    @Override
                    public void deny(String id) {
                        Recorder.record("mq " + region + "/" + queue + " denied " + id);
                    }
                };
                Thread thread = new Thread(() -> consumer.onMessage(delivered, messageId, false, acker), queue);
                thread.start();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void close() {
            }
        };
    }

    private static Object copy(Object message) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(message);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Message is not serializable: " + message, e);
        }
    }
}
