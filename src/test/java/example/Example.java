/*
 * Runs the tracking library under Robolectric from start to finish. It registers an init callback,
 * initializes with an app config, points uploads at a collector, and attaches a listener that
 * prints each upload's outcome. It then records two events and flushes them on a separate thread.
 */
package example;

import app.tracker.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/**
 * The app's part, with Robolectric as the Android host: see the README for how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        AppLog.addInitCallback(result -> System.out.println("init callback: app id " + result.appId));
        AppLog.init(RuntimeEnvironment.getApplication(), new InitConfig("example-app", "example"));
        // If the collector.url system property is set, it replaces the loopback default on port
        // 8090.
        AppLog.setBaseUrl(System.getProperty("collector.url", "http://localhost:8090"));
        AppLog.addTrackListener(new TrackListener() {
            public void onConfigUpdated(String result, String localConfig) { }

            public void onSessionEvent(String status, String did, String ssid) { }

            public void onHeaderReady(boolean success, JSONObject headerInfo) { }

            public void onRequestComplete(boolean callback, String url, String dataInfo, String localConfig,
                                          String responseInfo, String errorInfo, String apiErrorInfo) {
                // When callback is true, the response info is printed; otherwise the error info is
                // printed.
                System.out.println("upload to " + url + (callback ? " answered " + responseInfo : " failed: " + errorInfo));
            }

            public void onDataSent(boolean success, JSONObject data) { }
        });
        AppLog.trackEvent("app_open");
        // JSONObject.put returns the same object, so this chain builds {"item":"book","price":12}.
        AppLog.trackEventV3("purchase", new JSONObject().put("item", "book").put("price", 12));
        Thread worker = new Thread(AppLog::flushData);
        // Calling join keeps the test method from returning until flushData has returned on the
        // worker thread.
        worker.start();
        worker.join();
    }
}
