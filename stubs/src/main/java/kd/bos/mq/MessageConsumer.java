// Stand-in for the host platform's message-queue consumer contract: the host delivers each message to onMessage.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
