/*
 * A test listener for every callback kind an instance offers. Each callback appends a short line,
 * starting with a word such as recorded, dropped or request, to a thread-safe list that tests
 * compare or search. The id and params of the last recorded event are also kept for field checks.
 */
package app.tracker;

import static org.junit.Assert.fail;

import abtest.AbTestListener;
import callback.ResultCallback;
import core.SessionObserver;

import com.bytedance.applog.oneid.IDBindCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Hears an instance's callbacks, a line each, and waits for a line.
 */
class Heard implements EventCallback, EventListener, TrackListener, SessionObserver, AbTestListener, ResultCallback,
        IDBindCallback {
    /**
     * Copy-on-write, so await can iterate while callback threads append without a
     * ConcurrentModificationException.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();
    volatile long lastId;
    volatile JSONObject lastParams;

    String await(String start) throws InterruptedException {
        // Checks every 50 ms for up to 100 rounds, about five seconds, and returns the first line
        // with the prefix; if none arrives, the test fails.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            for (String line : lines) {
                if (line.startsWith(start)) {
                    return line;
                }
            }
        }
        fail("not heard: " + start + " in " + lines);
        return null;
    }

    /**
     * Joins each key's value with a trailing bar, and a missing key shows as null: keys a and b on
     * {"a":1} give 1|null|.
     */
    static String fields(JSONObject json, String... keys) {
        StringBuilder values = new StringBuilder();
        for (String key : keys) {
            values.append(json.opt(key)).append('|');
        }
        return values.toString();
    }

    public void onEventRecorded(long eventId, String eventKey, JSONObject details) {
        lines.add("recorded " + eventKey);
        lastId = eventId;
        lastParams = details;
    }

    public void onEventDropped(long eventId, String eventKey) { lines.add("dropped " + eventKey); }

    public void onEventFailed(long eventId, String eventKey, JSONObject errData) { lines.add("failed " + eventKey); }

    public void onEventV3(String eventType, JSONObject event) { lines.add("v3 " + eventType); }

    public void onEventSent(String label, String category, String name, long id, long priority, String data) {
        lines.add("sent " + label);
    }

    public void onConfigUpdated(String result, String localConfig) { lines.add("config " + result); }

    public void onSessionEvent(String status, String did, String ssid) { lines.add("session " + status); }

    /**
     * Left silent, so header callbacks add no lines to compare.
     */
    public void onHeaderReady(boolean success, JSONObject headerInfo) { }

    public void onRequestComplete(boolean callback, String url, String dataInfo, String localConfig,
                                  String responseInfo, String errorInfo, String apiErrorInfo) {
        // responseInfo and errorInfo are appended directly after one another, so a null one shows
        // as the word null.
        lines.add("request " + callback + " " + responseInfo + errorInfo);
    }

    public void onDataSent(boolean success, JSONObject data) { }

    public void onSessionEnd(JSONObject sessionParams) { lines.add("end " + sessionParams); }

    public void onDurationChanged(long sessionDuration) { lines.add("duration " + sessionDuration); }

    public void onTimeout() { lines.add("timeout"); }

    public void onAbVersionsChanged(String abVersions) { lines.add("ab " + abVersions); }

    public void onSuccess(JSONObject result) { lines.add("answer " + result); }

    /**
     * onFailure and onFail both write a failure line, so a test needn't know which interface
     * reported the failure.
     */
    public void onFailure(String finalLog) { lines.add("failure " + finalLog); }

    public void onFail(String error) { lines.add("failure " + error); }
}
