/*
 * Request outcome callback: an optional JSON result on success, or an optional log string on
 * failure.
 */
package app.tracker;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface RequestCallback {

    void onSuccess(@Nullable JSONObject result);

    void onFailure(@Nullable String finalLog);
}
