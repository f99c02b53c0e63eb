/*
 * Session callbacks for end with optional parameters, duration changes, and timeout.
 */
package app.tracker;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface SessionListener {
    void onSessionEnd(@Nullable JSONObject sessionParams);

    void onDurationChanged(long sessionDuration);

    void onTimeout();
}
