/*
 * Upload lifecycle callback for begin, sent and failed, each with optional JSON data.
 */
package app.tracker;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface SendCallback {
    void onBegin(@Nullable JSONObject data);
    void onSent(@Nullable JSONObject data);
    void onFailed(@Nullable JSONObject data);
}
