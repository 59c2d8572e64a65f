// Stand-in for the host platform's message acknowledger, handed to consumers with each message.
package kd.bos.mq;

public interface MessageAcker {
}
