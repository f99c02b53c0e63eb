/*
 * Decides per event which params are kept, or drops the event entirely.
 */
package core;

import org.json.JSONObject;

/**
 * Returns the params to keep for an event, or null to drop the event.
 */
public interface DataFilter {
    JSONObject filter(String eventName, JSONObject params);
}
