// Stand-in for the host platform's message queue: the plug-in that a queue delivers to.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
