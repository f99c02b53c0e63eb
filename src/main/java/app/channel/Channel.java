/*
 * Contract for a message pipe: listeners attach, and send delivers string messages.
 */
package app.channel;

public interface Channel {
    void addListener(Listener listener);
    void send(String message);
}
