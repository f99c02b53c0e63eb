/*
 * Callbacks reporting an event's outcome by id and key: recorded with optional details, dropped,
 * or failed with optional error data.
 */
package app.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface EventCallback {
    void onEventRecorded(long eventId, @NonNull String eventKey, @Nullable JSONObject details);
    void onEventDropped(long eventId, @NonNull String eventKey);
    void onEventFailed(long eventId, @NonNull String eventKey, @Nullable JSONObject errData);
}
