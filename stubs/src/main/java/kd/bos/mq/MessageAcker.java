// Stand-in for the host platform's message queue: the consumer's answer to a delivery.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void deny(String messageId);
}
