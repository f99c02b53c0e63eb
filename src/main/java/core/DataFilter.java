package core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Returns the params to keep for an event, or null to drop the event.
 */
public interface DataFilter {
    @Nullable
    JSONObject filter(@NonNull String eventName, @NonNull JSONObject params);
}
