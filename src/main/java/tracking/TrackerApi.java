/*
 * Records an event with its params, flags and upload priority.
 */
package tracking;

import org.json.JSONObject;

/**
 * The one recording entry: events with a higher priority upload first.
 */
public interface TrackerApi {
    void track(String eventName, JSONObject params, int flags, int priority);
}
