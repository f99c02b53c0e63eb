package tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The one recording entry: events with a higher priority upload first.
 */
public interface TrackerApi {
    void track(@NonNull String eventName, @Nullable JSONObject params, int flags, int priority);
}
