/*
 * Deprecated callback that receives legacy data as a non-null JSON object.
 */
package app.tracker;

import androidx.annotation.NonNull;

import org.json.JSONObject;

@Deprecated
public interface LegacyCallback {
    void onLegacyData(@NonNull JSONObject data);
}
