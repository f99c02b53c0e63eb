/*
 * Event observer: one callback gets an event's type and JSON, the other a sent event's labels and
 * values.
 */
package app.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface EventListener {
    void onEventV3(@NonNull String eventType, @Nullable JSONObject event);
    void onEventSent(@NonNull String label, @NonNull String category, String name, long valueA, long valueB, String eventData);
}
