package app.channel;

/**
 * Receives each message a channel dispatches. SimpleChannel calls it on the thread that invoked
 * fx.
 */
public interface Listener {
     void fx(String message);
}
