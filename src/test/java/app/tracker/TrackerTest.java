/*
 * Exercises AppLog's shared instance end to end: recording and its callbacks, filters and key
 * rules, stopping and clearing, batched uploads by priority with ids and header, one-off sends and
 * id binding, request headers and cookie, retries after failures, encryption in debug mode, and
 * remote config with A/B versions. Uploads go to a local Collector, and the tests then check the
 * batches and headers it received.
 */
package app.tracker;

import static app.tracker.Heard.fields;
import static org.junit.Assert.*;

import android.app.Application;
import android.os.Bundle;

import collector.Collector;

import java.util.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/**
 * Each test starts AppLog's shared instance anew, on its own store, against a stand-in collector.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Heard heard = new Heard();
    /**
     * Made fresh for each test, so its batches and headers lists start empty.
     */
    private Collector collector;

    @Before
    public void start() throws Exception {
        collector = new Collector(0, "key");
        // Without clearing this flag, init would be skipped after the first test, because a
        // repeated init is ignored.
        AppLog.initialized = false;
        AppLog.init(app, new InitConfig("app-n", "store"));
        // A fresh RuntimeConfig undoes runtime settings that earlier tests changed.
        AppLog.setRuntimeConfig(new RuntimeConfig());
        AppLog.setBaseUrl(collector.url());
        AppLog.addTrackListener(heard);
        AppLog.addEventListener(heard);
    }

    /**
     * Runs flushData on its own thread and joins it, so the upload has finished before the asserts
     * run.
     */
    static void flush() throws InterruptedException {
        Thread worker = new Thread(AppLog::flushData);
        worker.start();
        worker.join();
    }

    @Test
    public void trackEventRecordsItsParamsIntoTheStore() throws Exception {
        AppLog.addEventCallback(heard);
        Bundle params = new Bundle();
        params.putString("screen", "home");
        AppLog.trackEvent("open", params);

        assertEquals(List.of("recorded open", "v3 open"), heard.lines);
        // Id 1 means this was the first row stored.
        assertEquals(1, heard.lastId);
        // The session id is added to the params, alongside local_time.
        assertEquals("home|" + AppLog.getSessionId() + "|", fields(heard.lastParams, "screen", "session_id"));
        assertTrue(heard.lastParams.has("local_time"));
        flush();
        // The uploaded event carries exactly the params the listener saw.
        assertTrue(collector.batches.get(0).contains("\"event\":\"open\",\"params\":" + heard.lastParams));
    }

    @Test
    public void filterWhitelistAndAllowedKeysDecideWhatIsKept() throws Exception {
        AppLogApi api = AppLog.createDefaultImpl();
        api.init(app, new InitConfig("app-2", "store"));
        api.addEventCallback(heard);
        // A null from the filter drops secret, and every other event keeps its params.
        api.setDataFilter((name, params) -> name.equals("secret") ? null : params);
        api.trackEvent("secret");
        // trackEventOrigin still records secret, so it bypasses the filter.
        api.trackEventOrigin("secret", null);
        // With true the whitelist keeps only a; with false it drops a and keeps everything else.
        api.setWhitelist(List.of("a"), true);
        api.trackEvent("a");
        api.trackEvent("b");
        api.setWhitelist(List.of("a"), false);
        api.trackEvent("a");
        api.trackEvent("b");
        api.setWhitelist(null, false);
        api.setDefaultParams(new JSONObject().put("d", 1).put("k", 0));
        api.putCustomParam("c", "2");
        // Only k and c survive: d from the default params and x from the event are cut, and the
        // event's k of 3 replaces the default k of 0.
        api.setAllowedKeys(new String[] {"k", "c"});
        api.onEventV3("e", new JSONObject().put("k", 3).put("x", 4));

        assertEquals(List.of("dropped secret", "recorded secret", "recorded a", "dropped b", "dropped a", "recorded b",
                "recorded e"), heard.lines);
        assertTrue(heard.lastParams.toString().startsWith("{\"k\":3,\"c\":\"2\",\"session_id\""));
    }

    @Test
    public void stopSdkTurnsCollectingOffUntilStartAndClearStorageEmptiesTheStore() throws Exception {
        // An instance that was never initialised is not ready.
        assertFalse(AppLog.createDefaultImpl().isReady());
        AppLog.addEventCallback(heard);
        AppLog.stopSdk();
        assertFalse(AppLog.isReady() || AppLog.isCollectingData() || AppLog.isTrackingEnabled());
        // Dropped, because a stopped instance records nothing.
        AppLog.trackEvent("while_stopped");
        AppLog.startSdk();
        assertTrue(AppLog.isReady() && AppLog.isCollectingData() && AppLog.isTrackingEnabled());
        AppLog.trackEvent("kept");
        // Clears kept before the flush, so no sent line follows.
        AppLog.clearStorage();
        flush();
        assertEquals(List.of("dropped while_stopped", "recorded kept", "v3 kept"), heard.lines);
    }

    @Test
    public void flushUploadsTheEventsByPriorityWithTheIdsAndHeader() throws Exception {
        AppLog.setAppName("shop");
        String session = AppLog.getSessionId();
        AppLog.setUniqueId("u1");
        // Setting a unique id starts a new session.
        assertNotEquals(session, AppLog.getSessionId());
        assertEquals("u1", AppLog.getSessionUserId());
        AppLog.setLongUserId(7L);
        AppLog.setChannelOverride("beta");
        AppLog.setHeaderInfo(new JSONObject().put("a", 1).put("b", 2));
        // setHeaderInfo replaces the whole custom header, so a is gone and b is 3;
        // appendHeaderInfo then adds c.
        AppLog.setHeaderInfo(new JSONObject().put("b", 3));
        AppLog.appendHeaderInfo(new JSONObject().put("c", 4));
        AppLog.trackEventWithPriority("low", null, 0);
        // Priority 5 comes before priority 0 in the batch's events.
        AppLog.trackEventWithPriority("high", null, 5);
        flush();
        // The second flush finds nothing left to send, so there is only one batch.
        flush();

        assertEquals(1, collector.batches.size());
        JSONObject batch = new JSONObject(collector.batches.get(0));
        assertEquals("shop|u1|7|beta|null|3|4|" + AppLog.getDid() + "|", fields(batch.getJSONObject("header"),
                "app_name", "user_unique_id", "user_id", "channel", "a", "b", "c", "device_id"));
        JSONArray events = batch.getJSONArray("events");
        assertEquals("high|low|", fields(events.getJSONObject(0), "event") + fields(events.getJSONObject(1), "event"));
        assertTrue(heard.lines.containsAll(List.of("sent high", "sent low", "request true {\"batch\":1}")));
    }

    @Test
    public void sendDataAndBindOneIdAnswerWithWhatTheCollectorGot() throws Exception {
        // The object is posted as the whole body, which the collector stores as is.
        AppLog.sendWithCallback(new JSONObject().put("x", 1), heard);
        assertEquals("answer {\"batch\":1}", heard.await("answer"));
        assertEquals("{\"x\":1}", collector.batches.get(0));
        heard.lines.clear();
        // The answer echoes the bound ids together with the device id.
        AppLog.bindOneId(Map.of("phone", "p1"), heard);
        assertEquals("answer {\"bound\":{\"ids\":{\"phone\":\"p1\"},\"device_id\":\"" + AppLog.getDid() + "\"}}",
                heard.await("answer"));
    }

    @Test
    public void requestsCarryHeadersTokenCookieAndTheInterceptorsChanges() throws Exception {
        AppLog.setExtraParams(new HashMap<>(Map.of("k", "v")));
        // resolveUrl joins the given base with the path and adds aid, device_id and the extra
        // params as the query.
        assertEquals("http://other/x?aid=app-n&device_id=" + AppLog.getDid() + "&k=v",
                AppLog.resolveUrl(app, "x", false, new RequestContext("http://other")));
        AppLog.addCustomHeaders(Map.of("X-App", "shop", "X-Keep", "1"));
        // A provider that returns null adds no headers and leaves the request working.
        AppLog.setHeaderProvider(request -> null);
        AppLog.sendData(new JSONObject(), heard);
        heard.await("answer");
        AppLog.setHeaderProvider(request -> new HashMap<>(Map.of("X-Url", request.url)));
        AppLog.setToken("t1");
        // The interceptor runs last, so its X-App replaces the custom header's shop.
        AppLog.setNetworkInterceptor((url, headers) -> headers.put("X-App", "changed"));
        heard.lines.clear();
        AppLog.sendData(new JSONObject(), heard);
        heard.await("answer");

        assertEquals(collector.cookie, AppLog.getCookie());
        // headers.get(1) is the second request: X-Url holds the data url the provider was given,
        // and Cookie is the one the collector set on the first answer.
        assertEquals(List.of("changed", "1", "t1", collector.cookie, AppLog.resolveUrl(app, "data", true, null)),
                List.of("X-App", "X-Keep", "X-Session-Token", "Cookie", "X-Url").stream()
                        .map(collector.headers.get(1)::getFirst).toList());
    }

    @Test
    public void failedUploadsKeepTheRowsAndCountTheRetries() throws Exception {
        int retries = AppLog.getDelegate().getRetryCount();
        AppLog.trackEvent("kept");
        // The missing path fails this flush, and stopping the collector fails the next, so retries
        // grow by 2 and the row is still there for the new collector.
        AppLog.setBaseUrl(collector.url() + "/missing");
        flush();
        collector.stop();
        AppLog.setBaseUrl(collector.url());
        flush();
        assertEquals(retries + 2, AppLog.getDelegate().getRetryCount());
        Collector next = new Collector(0, null);
        AppLog.setBaseUrl(next.url());
        flush();
        assertTrue(next.batches.get(0).contains("\"event\":\"kept\""));
    }

    @Test
    public void bodiesAreEncryptedOnlyWithAKeyAndDebugUploadsEachEvent() throws Exception {
        // In debug mode each tracked event uploads at once, giving one request line per event.
        AppLog.setDebugEnabled(true);
        AppLog.setEncryptEnabled(true);
        // Turning encryption on has no effect until a key is set.
        assertFalse(AppLog.isEncryptedData());
        AppLog.trackEvent("plain");
        heard.await("request true");
        AppLog.setDeviceKey("key");
        assertTrue(AppLog.isEncryptedData());
        heard.lines.clear();
        AppLog.trackEvent("secret");
        heard.await("request true");

        // The first upload went without encryption and the second carries X-Encrypted, yet the
        // batch the collector holds still shows the event name.
        assertFalse(collector.headers.get(0).containsKey("X-Encrypted"));
        assertTrue(collector.headers.get(1).containsKey("X-Encrypted"));
        assertTrue(collector.batches.get(1).contains("\"event\":\"secret\""));
    }

    @Test
    public void configLoadsWhenEnabledAndForcedOnceLoadedAndGivesValuesAndAbVersions() throws Exception {
        AppLog.setAbTestListener(heard);
        JSONObject config = new JSONObject().put("size", 3).put("ab_config", new JSONObject().put("e1", "v1").put("e2", "v2"));
        // Primes the collector with the config it will hand out.
        AppLog.getNetClient().post(collector.url() + "/config", config);
        AppLog.setSettingEnabled(false, "test");
        // With settings turned off, this load gives no config line.
        AppLog.loadRemoteWithParams(app, null, true, null);
        AppLog.setSettingEnabled(true, "test");
        AppLog.loadRemoteWithParams(app, Map.of("os", "android"), true, null);
        heard.await("config");
        // Missing keys give the default, and the ab_config values join into v1,v2 both in
        // getAbVersions and in the header.
        assertEquals("3|none|v1,v2|v1,v2", AppLog.getValueOrDefault("size", 0) + "|" + AppLog.getValueOrDefault("x", "none")
                + "|" + AppLog.getAbVersions() + "|" + AppLog.getHeaderJson().getString("ab_versions"));
        AppLog.getNetClient().post(collector.url() + "/config", config.put("size", "big"));
        // Of this unforced load and the refresh that follows, only one config line results,
        // carrying the big size.
        AppLog.loadRemoteWithParams(app, null, false, null);
        AppLog.getDelegate().tryRefreshConfig();
        heard.await("config {\"size\":\"big\"");

        // Everything from ab_config on is cut from each line, so only the leading part is
        // compared.
        assertEquals(List.of("ab v1,v2", "config {\"size\":3,", "config {\"size\":\"big\","),
                heard.lines.stream().map(line -> line.replaceAll("\"ab_config.*", "")).toList());
        // Asking for the wrong type falls back to the default, so big read as an Integer gives 0.
        assertEquals("big|0|", AppLog.getValueTyped("size", "", String.class) + "|" + AppLog.getValueTyped("size", 0, Integer.class) + "|");
        AppLog.setCustomValue("size", 5);
        // A custom value is what the data provider for that key returns afterwards.
        assertEquals(5, AppLog.getDataProvider("size").getValue());
    }
}
