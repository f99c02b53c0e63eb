/*
 * Observer for tracker internals: config updates, session events, header readiness, request
 * completion and data sends, with most details delivered as strings.
 */
package app.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public interface TrackListener {

    void onConfigUpdated(@NonNull String result, @NonNull String localConfig);

    void onSessionEvent(@NonNull String status, @NonNull String did, @NonNull String ssid);

    void onHeaderReady(boolean success, @NonNull JSONObject headerInfo);

    /**
     * The only method here declared to throw JSONException, so an implementation may let JSON
     * errors reach whoever invokes it; url is its only nullable argument.
     */
    void onRequestComplete(boolean callback, @Nullable String url, @NonNull String dataInfo,
                           @NonNull String localConfig, @NonNull String responseInfo, @NonNull String errorInfo,
                           @NonNull String apiErrorInfo) throws JSONException;

    void onDataSent(boolean success, @Nullable JSONObject data);

}
