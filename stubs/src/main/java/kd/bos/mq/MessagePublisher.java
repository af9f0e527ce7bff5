// Stand-in for the host platform's message queue: publishes to one queue.
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);

    void close();
}
