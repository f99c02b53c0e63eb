package app.channel;

/**
 * Receives each message a channel dispatches. SimpleChannel calls it on the thread that invoked
 * send.
 */
public interface Listener {
     void onMessage(String message);
}
