/*
 * Records analytics events. Each event passes the whitelist and the filter, has the default,
 * custom, provider and call params merged into it, is stamped with session and user fields, and is
 * stored as a row of an SQLite events table. An upload reads every row by priority and posts it
 * with the header from getHeaderJson to the resolved events URL. It deletes rows only when the
 * post ends without an IOException. init must run first: it opens the database, builds the device
 * info provider and starts the first session, and until then every event is dropped. Sessions
 * renew on a long background reported by ActivityLifecycle and on a change of unique id.
 */
package core;

import android.Manifest;
import android.accounts.Account;
import android.app.*;
import android.content.*;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.widget.TextView;

import abtest.AbTestListener;
import app.tracker.*;
import app.tracker.EventListener;
import callback.ResultCallback;
import log.Logger;
import net.NetClient;
import service.*;
import tracking.TrackerApi;

import com.bytedance.applog.oneid.IDBindCallback;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;

import org.json.*;

/**
 * The implementation of AppLogApi. Events are kept in SQLite until an upload is answered with a
 * 2xx; uploads, direct sends and config loads run on one background thread of the instance.
 */
public class AppLogInstance implements AppLogApi, TrackerApi {
    private static final String SDK_VERSION = "1.0.0";

    /**
     * The single thread runs background uploads, sendData, bindOneId and config loads one at a
     * time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** One upload at a time, without holding the instance's lock during the request. */
    private final Object uploadLock = new Object();
    /**
     * addCustomHeaders and setHeaderProvider write straight into this client's fields.
     */
    private final NetClient netClient = new NetClient(this);
    /**
     * Holds callbacks added before init, and init calls each of them. A callback added after init
     * is called at once and is not stored.
     */
    private final List<InitCallback> initCallbacks = new CopyOnWriteArrayList<>();
    private final List<TrackListener> trackListeners = new CopyOnWriteArrayList<>();
    private final List<EventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<SendCallback> sendCallbacks = new CopyOnWriteArrayList<>();
    private final List<EventCallback> eventCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Keyed by setting type, so a second addSettingCallback with the same type replaces the first.
     * Every value hears session ends, timeouts and durations.
     */
    private final Map<Integer, SessionListener> settingCallbacks = new ConcurrentHashMap<>();
    /**
     * Merged into every recorded event after defaultParams and before the provider's params and
     * the call's own params.
     */
    private final Map<String, String> customParams = new ConcurrentHashMap<>();
    /**
     * An entry here is preferred over configJson in getValueOrDefault, even when the stored value
     * is null.
     */
    private final Map<String, Object> customValues = Collections.synchronizedMap(new HashMap<>());
    /**
     * Weak keys, so binding a view or object does not keep it alive. Each key maps to the JSON
     * that bind builds up.
     */
    private final Map<Object, JSONObject> objectInfo = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds exact classes: isClassIgnored makes no subclass check.
     */
    private final Set<Class<?>> ignoredClasses = ConcurrentHashMap.newKeySet();
    /** Header fields of the setters; customHeader holds those of setHeaderInfo and its appenders. */
    private final JSONObject header = new JSONObject();
    /**
     * Each setter builds a new object rather than changing the current one, so getHeaderJson reads
     * it without a lock. It is merged last of all the header layers.
     */
    private volatile JSONObject customHeader = new JSONObject();
    /**
     * setRuntimeConfig can swap the whole object, and setters such as setDebugEnabled write to
     * whichever object is current.
     */
    private volatile RuntimeConfig runtimeConfig = new RuntimeConfig();

    private volatile boolean initialized;
    /**
     * True from construction, so init alone enables recording. stopSdk turns recording off without
     * undoing init.
     */
    private volatile boolean started = true;
    private volatile Context context;
    private volatile InitConfig initConfig;
    private volatile SQLiteDatabase database;
    private volatile DeviceInfoProvider deviceInfoProvider;
    private volatile ActivityLifecycle activityLifecycle;

    private volatile String sessionId = "";
    private volatile String sessionTag = "";
    private volatile String sessionUserId = "";
    private volatile long sessionStart;
    /**
     * The elapsedRealtime value when the app last went to the background. It is -1 before the
     * first background and again after each return to the foreground.
     */
    private volatile long backgroundAt = -1;
    private volatile SessionObserver sessionListener;

    private volatile String userUniqueId = "";
    private volatile String userId = "";
    private volatile String channel;
    /**
     * When non-null it takes the place of channel in the header.
     */
    private volatile String channelOverride;
    private volatile String abVersions = "";
    private volatile AbTestListener abTestListener;

    private volatile String baseUrl = "";
    /**
     * Appended as query parameters to every URL that resolveUrl builds.
     */
    private volatile Map<String, Object> extraParams = new HashMap<>();
    private volatile String token;
    private volatile String secretKey = "";
    private volatile NetworkInterceptor networkInterceptor;
    /**
     * Counts uploads that ended in IOException; nothing here lowers it.
     */
    private volatile int retryCount;

    /**
     * The last config loaded. While it is non-null, loadRemoteWithParams skips the request unless
     * forced.
     */
    private volatile JSONObject configJson;
    private volatile boolean settingEnabled = true;

    private volatile JSONObject defaultParams;
    private volatile ParamsProvider paramsProvider;
    private volatile DataFilter dataFilter;
    /**
     * A null list disables name filtering.
     */
    private volatile List<String> whitelist;
    /**
     * True keeps only the names listed in whitelist; false drops the listed names.
     */
    private volatile boolean whitelistMode;
    /**
     * When set, only these keys of the merged params survive. The session fields are added
     * afterwards, so they are always kept.
     */
    private volatile String[] allowedKeys;
    private volatile boolean legacyMode;
    private volatile LegacyCallback legacyCallback;

    // ---- start and lifecycle

    public void init(Context context, InitConfig config) {
        // Under the lock, addInitCallback either queues its callback before initialized is set or
        // sees it already set, so no callback is missed. The callbacks themselves run after the
        // lock is released.
        synchronized (this) {
            this.context = context.getApplicationContext();
            initConfig = config;
            // A channel set with setChannel before init is kept over the config's channel.
            if (channel == null) {
                channel = config.getChannel();
            }
            // A null name gives an in-memory database, so the stored events end with the process.
            database = config.getDbName() == null ? SQLiteDatabase.create(null)
                    : this.context.openOrCreateDatabase(config.getDbName(), Context.MODE_PRIVATE, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " name TEXT NOT NULL, params TEXT NOT NULL, flags INTEGER NOT NULL, priority INTEGER NOT NULL)");
            // Runs after initConfig is set because the device info store name is built from the
            // app id and the database name.
            initDeviceInfo(context);
            InstanceRegistry.register(config.getAppId(), this);
            // The first session starts before initialized is set, and track listeners that are
            // already registered hear its start.
            newSession();
            // Set last, so record drops events until the database and the session exist.
            initialized = true;
        }
        for (InitCallback callback : initCallbacks) {
            callback.onInit(new InitCallback.InitResult(config.getAppId()));
        }
        // Track listeners get the header as it stands after the first session started.
        JSONObject headerJson = getHeaderJson();
        for (TrackListener listener : trackListeners) {
            listener.onHeaderReady(true, headerJson);
        }
    }

    /**
     * Besides installing the lifecycle callbacks, this records a page view for the given activity
     * straight away.
     */
    public void initWithActivity(Context context, InitConfig config, Activity activity) {
        init(context, config);
        registerActivity(activity);
        trackActivity(activity, null);
    }

    /**
     * Before init the callback waits in initCallbacks. After init it is called at once, on the
     * caller's thread, with the current app id.
     */
    public void addInitCallback(InitCallback callback) {
        if (callback == null) {
            return;
        }
        synchronized (this) {
            if (!initialized) {
                initCallbacks.add(callback);
                return;
            }
        }
        callback.onInit(new InitCallback.InitResult(getAppId()));
    }

    public void setAppLogCallback(InitCallback callback) { addInitCallback(callback); }

    public boolean isInitialized() { return initialized; }

    public InitConfig getInitConfig() { return initConfig; }

    /**
     * Empty string before init.
     */
    public String getAppId() {
        InitConfig config = initConfig;
        return config == null ? "" : config.getAppId();
    }

    public String getAid() { return getAppId(); }

    public Context getContext() { return context; }

    public void setAppContext(Context appContext) { context = appContext; }

    public void setAppContextForLogs(Context appContext) { Logger.setTag(appContext.getPackageName()); }

    public String getSdkVersion() { return SDK_VERSION; }

    public void start() { started = true; }

    public void stopSdk() { started = false; }

    /**
     * Both must hold for record to keep an event; isCollectingData and isTrackingEnabled report
     * the same value.
     */
    public boolean isReady() { return initialized && started; }

    public boolean isCollectingData() { return isReady(); }

    public boolean isTrackingEnabled() { return isReady(); }

    // ---- recording

    public TrackerApi getTracker() { return this; }

    /**
     * The entry point for all the event helpers. The event always goes through the DataFilter,
     * unlike with trackEventOrigin.
     */
    public void track(String eventName, JSONObject params, int flags, int priority) {
        record(eventName, params, flags, priority, true);
    }

    /**
     * Layers params in a fixed order: defaultParams, customParams, the provider's params and then
     * the call's params. It then keeps only allowedKeys, runs the filter, stamps the session
     * fields and inserts the row. Callbacks and listeners run on the caller's thread.
     */
    private void record(String name, JSONObject params, int flags, int priority, boolean filtered) {
        // Read once into a local so the null check and the contains call see the same list.
        List<String> names = whitelist;
        // An event is dropped when membership differs from the mode. With list [login] and mode
        // true, login is kept and buy is dropped. With mode false, login is dropped and buy is
        // kept.
        if (!isReady() || names != null && names.contains(name) != whitelistMode) {
            dropped(name);
            return;
        }
        ParamsProvider provider = paramsProvider;
        JSONObject merged = Utils.merge(new JSONObject(), defaultParams);
        Utils.merge(Utils.merge(merged, customParams), provider == null ? null : provider.getParams());
        Utils.merge(merged, params);
        String[] keys = allowedKeys;
        try {
            // The org.json constructor copies only the named keys that are present.
            merged = keys == null ? merged : new JSONObject(merged, keys);
        } catch (JSONException e) {
            // If the copy fails, merged keeps all of its keys.
            Logger.e("Params not kept", e);
        }
        DataFilter filter = dataFilter;
        // A filter that returns null drops the event, and a non-null return replaces the params.
        // trackEventOrigin passes false to skip this step.
        if (filtered && filter != null && (merged = filter.filter(name, merged)) == null) {
            dropped(name);
            return;
        }
        // Added after the filter, so neither the filter nor allowedKeys can remove them.
        Utils.put(merged, "session_id", sessionId, "session_tag", sessionTag, "user_unique_id", userUniqueId,
                "local_time", System.currentTimeMillis());
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("params", merged.toString());
        values.put("flags", flags);
        values.put("priority", priority);
        // insert returns -1 on failure, and the event callbacks receive that as the id.
        long id = database.insert("events", null, values);
        for (EventCallback callback : eventCallbacks) {
            if (id < 0) {
                callback.onEventFailed(id, name, merged);
            } else {
                callback.onEventRecorded(id, name, merged);
            }
        }
        // A failed insert stops here, so event listeners and the legacy callback hear only of
        // stored events.
        if (id < 0) {
            return;
        }
        for (EventListener listener : eventListeners) {
            listener.onEventV3(name, merged);
        }
        LegacyCallback legacy = legacyCallback;
        if (legacyMode && legacy != null) {
            legacy.onLegacyData(Utils.json("event", name, "params", merged));
        }
        // In debug mode each stored event schedules an upload, and that upload posts every pending
        // row, not just this one.
        if (runtimeConfig.debug) {
            flushAll();
        }
    }

    /**
     * Reports id -1 because the event was never stored.
     */
    private void dropped(String name) {
        for (EventCallback callback : eventCallbacks) {
            callback.onEventDropped(-1, name);
        }
    }

    public void trackEvent(String label) { track(label, null, 0, 0); }

    public void trackEvent(String label, Bundle extras) { track(label, Utils.toJson(extras), 0, 0); }

    public void onEventV3(String event, JSONObject params) { track(event, params, 0, 0); }

    public void trackCustomEvent(String eventName, JSONObject params) { track(eventName, params, 0, 0); }

    public void trackEventWithFlags(String event, JSONObject params, int flags) { track(event, params, flags, 0); }

    public void trackEventWithPriority(String event, Bundle params, int priority) {
        track(event, Utils.toJson(params), 0, priority);
    }

    /**
     * The only path that skips the DataFilter; the whitelist and allowedKeys still apply.
     */
    public void trackEventOrigin(String label, JSONObject values) { record(label, values, 0, 0, false); }

    public void setProfileData(JSONObject profileData) { track("profile_set", profileData, 0, 0); }

    /**
     * A repeated query name keeps only its first value, since getQueryParameter returns the first.
     */
    public void handleDeepLink(Uri uri) {
        JSONObject query = new JSONObject();
        for (String name : uri.getQueryParameterNames()) {
            Utils.put(query, name, uri.getQueryParameter(name));
        }
        track("deep_link", Utils.json("url", uri.toString(), "query", query), 0, 0);
    }

    /**
     * The database is null before init, hence the check.
     */
    public void clearStorage() {
        if (initialized) {
            database.delete("events", null, null);
        }
    }

    public void setDataFilter(DataFilter filter) { dataFilter = filter; }

    public DataFilter getDataFilter() { return dataFilter; }

    /**
     * Copies the list, so later changes by the caller do not affect filtering.
     */
    public void setWhitelist(List<String> tabHosts, boolean whitelistMode) {
        this.whitelistMode = whitelistMode;
        whitelist = tabHosts == null ? null : new ArrayList<>(tabHosts);
    }

    public void setAllowedKeys(String[] allowedKeys) { this.allowedKeys = allowedKeys; }

    public void addEventCallback(EventCallback eventCallback) { eventCallbacks.add(eventCallback); }

    public void removeEventCallback(EventCallback eventCallback) { eventCallbacks.remove(eventCallback); }

    public void addEventListener(EventListener listener) { eventListeners.add(listener); }

    public void registerEventListener(EventListener eventListener, SendCallback sendCallback) {
        addEventListenerWithCallback(eventListener, sendCallback);
    }

    public void addEventListenerWithCallback(EventListener listener, SendCallback sendCallback) {
        eventListeners.add(listener);
        if (sendCallback != null) {
            sendCallbacks.add(sendCallback);
        }
    }

    public void removeEventListener(EventListener listener) { eventListeners.remove(listener); }

    public void setLegacyMode(boolean mode) { legacyMode = mode; }

    public boolean isLegacyMode() { return legacyMode; }

    public void setLegacyListener(LegacyCallback legacyListener) { legacyCallback = legacyListener; }

    public LegacyCallback getLegacyCallback() { return legacyCallback; }

    // ---- upload and direct sends

    public void flush() {
        // Callers on any thread wait here, so two uploads never read and delete the same rows at
        // once.
        synchronized (uploadLock) {
            upload();
        }
    }

    /**
     * Sends every stored row in a single request and, on success, deletes rows up to the highest
     * id it read. Send callbacks, event listeners and track listeners then hear the outcome.
     */
    private void upload() {
        if (!initialized) {
            return;
        }
        JSONArray events = new JSONArray();
        long lastId = -1;
        // Columns are read by position in table order: _id, name, params, flags, priority.
        try (Cursor cursor = database.query("events", null, null, null, null, null, "priority DESC, _id")) {
            while (cursor.moveToNext()) {
                // The highest id is tracked because rows come ordered by priority, not by id. Ids
                // 1, 2 and 3, with only id 2 at priority 5, are read as 2, 1, 3, and lastId ends
                // as 3.
                lastId = Math.max(lastId, cursor.getLong(0));
                events.put(Utils.json("id", cursor.getLong(0), "event", cursor.getString(1),
                        "params", new JSONObject(cursor.getString(2)), "flags", cursor.getInt(3), "priority", cursor.getInt(4)));
            }
        } catch (JSONException e) {
            Logger.e("A stored event is not JSON", e);
            return;
        }
        // An empty table sends nothing and calls no callbacks.
        if (lastId < 0) {
            return;
        }
        JSONObject body = Utils.json("header", getHeaderJson(), "events", events);
        for (SendCallback callback : sendCallbacks) {
            callback.onBegin(body);
        }
        // useTestEnv true puts a v3 segment before the path.
        String url = resolveUrl(context, "events", true, null);
        String response = "";
        String error = "";
        try {
            response = netClient.post(url, body).toString();
            // The delete uses _id <= lastId, and AUTOINCREMENT makes ids only grow. Rows inserted
            // while the request was out therefore stay for the next upload.
            database.delete("events", "_id <= ?", new String[] {String.valueOf(lastId)});
        } catch (IOException e) {
            // A null message becomes the text null, so error is never empty here and the upload
            // still counts as failed.
            error = String.valueOf(e.getMessage());
            retryCount++;
        }
        boolean sent = error.isEmpty();
        for (SendCallback callback : sendCallbacks) {
            if (sent) {
                callback.onSent(body);
            } else {
                callback.onFailed(body);
            }
        }
        // Per-event notices go out only when the upload was sent.
        for (int i = 0; sent && i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            for (EventListener listener : eventListeners) {
                listener.onEventSent(event.optString("event"), "event_v3", event.optString("event"),
                        event.optLong("id"), event.optLong("priority"), event.optString("params"));
            }
        }
        for (TrackListener listener : trackListeners) {
            try {
                // With no config loaded, listeners receive the text null.
                listener.onRequestComplete(sent, url, body.toString(), String.valueOf(configJson), response, error, "");
            } catch (JSONException e) {
                Logger.e("TrackListener failed", e);
            }
            listener.onDataSent(sent, body);
        }
    }

    public void syncEvents() { flush(); }

    /**
     * Returns at once; the upload runs on the executor and still takes uploadLock.
     */
    public void flushAll() { executor.execute(this::flush); }

    public int getRetryCount() { return retryCount; }

    /**
     * The body does not go through the events table. It is posted once, and a failure reaches only
     * the callback.
     */
    public void sendData(JSONObject data, ResultCallback callback) {
        postInBackground("data", data, callback::onSuccess, callback::onFailure);
    }

    public void sendWithCallback(JSONObject data, ResultCallback callback) { sendData(data, callback); }

    /**
     * The device id is read when this method is called, not when the request is sent.
     */
    public void bindOneId(Map<String, String> oneidMap, IDBindCallback callback) {
        JSONObject body = Utils.json("ids", new JSONObject(oneidMap), "device_id", getDid());
        postInBackground("bind", body, callback::onSuccess, callback::onFail);
    }

    /**
     * The URL is resolved on the executor, so it uses the base URL and extra params current at
     * send time.
     */
    private void postInBackground(String path, JSONObject body, Consumer<JSONObject> answered, Consumer<String> failed) {
        executor.execute(() -> {
            try {
                answered.accept(netClient.post(resolveUrl(context, path, true, null), body));
            } catch (IOException e) {
                failed.accept(e.getMessage());
            }
        });
    }

    // ---- requests

    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }

    /**
     * With base b, path events and useTestEnv true, the result is b/v3/events?aid=A&device_id=D,
     * followed by each extra param.
     */
    public String resolveUrl(Context context, String path, boolean useTestEnv, RequestContext baseRequest) {
        String base = baseRequest != null && baseRequest.url != null ? baseRequest.url : baseUrl;
        Uri.Builder builder = Uri.parse(base).buildUpon();
        if (useTestEnv) {
            builder.appendPath("v3");
        }
        builder.appendPath(path).appendQueryParameter("aid", getAppId()).appendQueryParameter("device_id", getDid());
        // Extra params follow HashMap iteration order, which is not fixed.
        for (Map.Entry<String, Object> param : extraParams.entrySet()) {
            builder.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
        }
        return builder.build().toString();
    }

    /**
     * Copied, so later changes to the caller's map do not show.
     */
    public void setExtraParams(HashMap<String, Object> extraParams) { this.extraParams = new HashMap<>(extraParams); }

    public NetClient getNetClient() { return netClient; }

    public void addCustomHeaders(Map<String, String> customHeaders) { netClient.customHeaders.putAll(customHeaders); }

    public void setHeaderProvider(HeaderProvider headerProvider) { netClient.headerProvider = headerProvider; }

    public void setToken(String token) { this.token = token; }

    public String getSessionToken() { return token; }

    public String getCookie() { return netClient.getCookie(); }

    public String getUserAgent() {
        return "AppLog/" + SDK_VERSION + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public void setNetworkInterceptor(NetworkInterceptor customInterceptor) { networkInterceptor = customInterceptor; }

    public NetworkInterceptor getNetworkInterceptor() { return networkInterceptor; }

    public void setEncryptEnabled(boolean encryptEnabled) { runtimeConfig.encrypt = encryptEnabled; }

    /**
     * Needs both the encrypt flag and a non-empty key from setDeviceKey.
     */
    public boolean isEncryptedData() { return runtimeConfig.encrypt && !secretKey.isEmpty(); }

    public void setDeviceKey(String key) { secretKey = key; }

    public String getSecretKey() { return secretKey; }

    // ---- identity and header

    public void initDeviceInfo(Context context) {
        InitConfig config = initConfig;
        String store = config == null ? null : config.getDbName();
        // The store name includes the app id and the database name, so instances that differ in
        // either keep separate device info. A missing database name adds the text null.
        deviceInfoProvider = new DeviceInfoProvider(context.getApplicationContext(), "applog_" + getAppId() + "_" + store);
    }

    public DeviceInfoProvider getDeviceInfoProvider() { return deviceInfoProvider; }

    public String getDid() {
        DeviceInfoProvider provider = deviceInfoProvider;
        return provider == null ? "" : provider.getDeviceId();
    }

    /**
     * The device id is empty before init.
     */
    public String getDeviceIdHash() { return Utils.hash(getDid()); }

    public String getDeviceInfo() {
        DeviceInfoProvider provider = deviceInfoProvider;
        return provider == null ? null : provider.getDeviceInfo().toString();
    }

    /**
     * Null counts as empty. A real change after init ends the current session and starts a new
     * one, so a session never spans two users. Before init only the value is stored, and the first
     * session picks it up.
     */
    public void setUniqueId(String uniqueId) {
        String id = uniqueId == null ? "" : uniqueId;
        if (!id.equals(userUniqueId)) {
            userUniqueId = id;
            if (initialized) {
                endSession();
                newSession();
            }
        }
    }

    public String getUserUniqueId() { return userUniqueId; }

    public String getSessionUserId() { return sessionUserId; }

    /**
     * Null clears the user id to an empty string.
     */
    public void setLongUserId(Long uid) { userId = uid == null ? "" : uid.toString(); }

    public String getUserId() { return userId; }

    private void putHeader(Object... keysAndValues) {
        synchronized (header) {
            Utils.put(header, keysAndValues);
        }
    }

    public void setAccount(Account account) { putHeader("account", account == null ? null : account.name); }

    public void setAppName(String appName) { putHeader("app_name", appName); }

    public void setChannel(String channel) { this.channel = channel; }

    public void setChannelOverride(String channel) { channelOverride = channel; }

    public void setRegion(String region) { putHeader("region", region); }

    public void setRegionTag(String regionTag) { putHeader("region_tag", regionTag); }

    public void setNativeParams(String nativeAppId, String nativeLibId) {
        putHeader("native_app_id", nativeAppId, "native_lib_id", nativeLibId);
    }

    public void setLocation(float latitude, float longitude, String source) {
        putHeader("latitude", latitude, "longitude", longitude, "location_source", source);
    }

    public void setWebUrl(String webUrl) { putHeader("web_url", webUrl); }

    /**
     * Copied into a new object, which also discards anything appended earlier.
     */
    public void setHeaderInfo(JSONObject headerInfo) { customHeader = Utils.merge(new JSONObject(), headerInfo); }

    /**
     * Synchronized so two appends cannot both start from the same customHeader and lose one set of
     * keys.
     */
    public synchronized void appendHeaderInfo(JSONObject additionalHeader) {
        customHeader = Utils.merge(Utils.merge(new JSONObject(), customHeader), additionalHeader);
    }

    public void appendJson(JSONObject additionalHeader) { appendHeaderInfo(additionalHeader); }

    /**
     * abConfig maps each experiment to its version; the versions, joined by commas, go into the
     * header, and the AbTestListener hears of them when they change.
     */
    public void setAbHeader(JSONObject abConfig) {
        List<String> versions = new ArrayList<>();
        // Versions come in the order keys() yields them; for example, {e1: a, e2: b} gives a,b.
        for (Iterator<String> keys = abConfig.keys(); keys.hasNext(); ) {
            // optString turns a missing or non-string version into text rather than failing.
            versions.add(abConfig.optString(keys.next()));
        }
        String joined = String.join(",", versions);
        AbTestListener listener = abTestListener;
        // Only a different joined string notifies, so loading the same versions again is silent.
        if (!joined.equals(abVersions)) {
            abVersions = joined;
            if (listener != null) {
                listener.onAbVersionsChanged(joined);
            }
        }
    }

    public String getAbVersions() { return abVersions; }

    public void setAbTestListener(AbTestListener listener) { abTestListener = listener; }

    public AbTestListener getAbTestListener() { return abTestListener; }

    /**
     * Builds the header in layers: device info, the setter fields, the identity fields and then
     * customHeader. Before init there is no provider, so device_id is empty and install_id is
     * null.
     */
    public JSONObject getHeaderJson() {
        DeviceInfoProvider provider = deviceInfoProvider;
        JSONObject json = provider == null ? new JSONObject() : provider.getDeviceInfo();
        synchronized (header) {
            Utils.merge(json, header);
        }
        // channelOverride, when set, is used instead of channel.
        Utils.put(json, "app_id", getAppId(), "channel", channelOverride != null ? channelOverride : channel,
                "device_id", getDid(), "install_id", provider == null ? null : provider.getInstallId(),
                "user_unique_id", userUniqueId, "user_id", userId, "ab_versions", abVersions);
        return Utils.merge(json, customHeader);
    }

    /**
     * The result arrives in the activity's onRequestPermissionsResult with the same requestCode.
     */
    public void requestPermission(Activity activity, int requestCode) {
        activity.requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, requestCode);
    }

    // ---- remote config and values

    public void loadRemoteWithParams(Context context, Map<String, String> requestParams, boolean forceUpdate,
                                     RequestContext requestContext) {
        // Skips when settings are disabled, or when a config is already held and no forced update
        // is asked. While settings are enabled, the first load always runs.
        if (!settingEnabled || configJson != null && !forceUpdate) {
            return;
        }
        // Runs on the executor, so it waits behind any queued uploads.
        executor.execute(() -> {
            // A RequestContext url replaces the base URL. requestParams are appended after aid,
            // device_id and the extra params.
            Uri.Builder url = Uri.parse(resolveUrl(context, "config", true, requestContext)).buildUpon();
            if (requestParams != null) {
                for (Map.Entry<String, String> param : requestParams.entrySet()) {
                    url.appendQueryParameter(param.getKey(), param.getValue());
                }
            }
            try {
                JSONObject config = netClient.get(url.build().toString());
                // Taken before the swap so listeners get both the old and the new text. It is
                // empty when no config was held.
                String previous = configJson == null ? "" : configJson.toString();
                configJson = config;
                // An ab_config object in the response updates the AB versions and may notify the
                // AbTestListener on the executor thread.
                if (config.optJSONObject("ab_config") != null) {
                    setAbHeader(config.optJSONObject("ab_config"));
                }
                for (TrackListener listener : trackListeners) {
                    listener.onConfigUpdated(config.toString(), previous);
                }
            } catch (IOException e) {
                // On failure configJson keeps its old value.
                Logger.e("Config not loaded", e);
            }
        });
    }

    /**
     * Forces a load with the stored context and no extra params.
     */
    public void tryRefreshConfig() { loadRemoteWithParams(context, null, true, null); }

    public void setSettingEnabled(boolean enable, String tag) { settingEnabled = enable; }

    public JSONObject getConfigJson() { return configJson; }

    public void setCustomValue(String key, Object value) { customValues.put(key, value); }

    /**
     * Custom values are preferred over config values. The cast is unchecked, so a wrong T fails
     * with ClassCastException where the caller uses the result, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValueOrDefault(String key, T defaultVal) {
        JSONObject config = configJson;
        if (customValues.containsKey(key)) {
            return (T) customValues.get(key);
        }
        return config != null && config.has(key) ? (T) config.opt(key) : defaultVal;
    }

    /**
     * Checks the type before casting. A config value of 5 asked for as String returns defaultVal
     * because the value is an Integer. A stored null also returns defaultVal.
     */
    public <T> T getValueTyped(String key, T defaultVal, Class<T> outType) {
        Object value = getValueOrDefault(key, null);
        return outType.isInstance(value) ? outType.cast(value) : defaultVal;
    }

    /**
     * Looks the value up on each call, so later config loads and custom values show.
     */
    public DataProvider getDataProvider(String key) { return () -> getValueOrDefault(key, null); }

    public void putCustomParam(String key, String value) { customParams.put(key, value); }

    public Map<String, String> getCustomParams() { return customParams; }

    public void setDefaultParams(JSONObject defaultParams) { this.defaultParams = defaultParams; }

    /**
     * Only one provider is kept: a second call replaces the first.
     */
    public void addParamsProvider(ParamsProvider paramsProvider) { this.paramsProvider = paramsProvider; }

    public ParamsProvider getParamsProvider() { return paramsProvider; }

    /**
     * Values set on the old object, such as debug or the session timeout, are not carried over.
     */
    public void setRuntimeConfig(RuntimeConfig runtimeConfig) { this.runtimeConfig = runtimeConfig; }

    public RuntimeConfig getRuntimeConfig() { return runtimeConfig; }

    public void setDebugEnabled(boolean enable) { runtimeConfig.debug = enable; }

    public boolean isDebugMode() { return runtimeConfig.debug; }

    public void setLogLevel(int level) { Logger.setLogLevel(level); }

    // ---- sessions

    private void newSession() {
        // elapsedRealtime keeps durations unaffected by changes to the wall clock.
        sessionId = UUID.randomUUID().toString();
        sessionStart = SystemClock.elapsedRealtime();
        sessionUserId = userUniqueId;
        // Track listeners hear the start with the device id and the new session id.
        for (TrackListener listener : trackListeners) {
            listener.onSessionEvent("start", getDid(), sessionId);
        }
    }

    private void endSession() {
        // Duration in milliseconds from the session start to now; a start at 10000 and an end at
        // 70000 give 60000.
        JSONObject params = Utils.json("session_id", sessionId, "duration", SystemClock.elapsedRealtime() - sessionStart);
        for (SessionListener listener : sessionListeners()) {
            listener.onSessionEnd(params);
        }
    }

    /**
     * A fresh list that combines the setting callbacks with the observer, so either can change
     * while it is walked.
     */
    private List<SessionListener> sessionListeners() {
        List<SessionListener> listeners = new ArrayList<>(settingCallbacks.values());
        if (sessionListener != null) {
            listeners.add(sessionListener);
        }
        return listeners;
    }

    /**
     * A return after more than sessionTimeout in the background ends the session and starts a new
     * one. With a timeout of 30000, coming back after 45000 ms renews and after 20000 ms keeps the
     * session. The first foreground has backgroundAt -1 and never renews.
     */
    void onForeground() {
        if (backgroundAt >= 0 && SystemClock.elapsedRealtime() - backgroundAt > runtimeConfig.sessionTimeout) {
            for (SessionListener listener : sessionListeners()) {
                listener.onTimeout();
            }
            endSession();
            newSession();
        }
        backgroundAt = -1;
    }

    /**
     * Reports how long the session has run so far and schedules an upload of everything stored.
     */
    void onBackground() {
        backgroundAt = SystemClock.elapsedRealtime();
        for (SessionListener listener : sessionListeners()) {
            listener.onDurationChanged(backgroundAt - sessionStart);
        }
        flushAll();
    }

    public String getSessionId() { return sessionId; }

    public void setSessionTag(String sessionTag) { this.sessionTag = sessionTag; }

    public void setSessionTimeout(long sessionTimeoutMillis) { runtimeConfig.sessionTimeout = sessionTimeoutMillis; }

    public void setSessionListener(SessionObserver listener) { sessionListener = listener; }

    public void addSettingCallback(int settingType, SessionListener listener) {
        settingCallbacks.put(settingType, listener);
    }

    public void addTrackListener(TrackListener trackListener) { trackListeners.add(trackListener); }

    public void removeTrackListener(TrackListener trackListener) { trackListeners.remove(trackListener); }

    // ---- pages and views

    public synchronized void registerActivity(Activity activity) {
        // Installed only once per instance; later calls with other activities do nothing.
        if (activityLifecycle == null) {
            activityLifecycle = new ActivityLifecycle(this);
            activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycle);
        }
    }

    public ActivityLifecycle getActivityLifecycle() { return activityLifecycle; }

    public void setAutoTrack(boolean autoTrack) { runtimeConfig.autoTrack = autoTrack; }

    public boolean isAutoTracking() { return runtimeConfig.autoTrack; }

    public boolean isTrackerEnabled() { return isAutoTracking() && isCollectingData(); }

    /**
     * Uses the activity's class name and title, unless the class is ignored. The caller's
     * properties are merged last.
     */
    public void trackActivity(Activity activity, JSONObject properties) {
        if (isClassIgnored(activity.getClass())) {
            return;
        }
        JSONObject page = Utils.json("page", activity.getClass().getName(), "title", String.valueOf(activity.getTitle()));
        // An activity that implements PageData supplies its own path, title and extras.
        if (activity instanceof PageData) {
            PageData data = (PageData) activity;
            Utils.put(page, "path", data.path(), "title", data.title(), "extras", data.getExtras());
        }
        track("page_view", Utils.merge(page, properties), 0, 0);
    }

    /**
     * Replaces the ignored set, whereas ignoreClasses adds to it.
     */
    public void setIgnoreClasses(Class<?>... ignoredViews) {
        ignoredClasses.clear();
        ignoreClasses(ignoredViews);
    }

    public void ignoreClasses(Class<?>... ignoredClasses) { this.ignoredClasses.addAll(Arrays.asList(ignoredClasses)); }

    public boolean isClassIgnored(Class<?> cls) { return ignoredClasses.contains(cls); }

    /**
     * The first bind creates the target's JSON, and later binds add or replace one key. Weak keys
     * make the entry vanish once the target is collected.
     */
    private void bind(Object target, String key, Object value) {
        Utils.put(objectInfo.computeIfAbsent(target, object -> new JSONObject()), key, value);
    }

    public void bindViewLabel(View view, String label) { bind(view, "label", label); }

    public void tagView(View targetView, String tagName) { bind(targetView, "tag", tagName); }

    public void setViewName(View view, String name) { bind(view, "name", name); }

    public void setViewData(View view, JSONObject properties) { bind(view, "data", properties); }

    public void setObjectTag(Object bindObject, String value) { bind(bindObject, "tag", value); }

    public void bindObjectData(Object target, JSONObject properties) { bind(target, "data", properties); }

    public void bindDialog(Dialog dia, String path) { bind(dia, "page", path); }

    public void ignoreView(View view) { bind(view, "ignored", true); }

    public boolean isViewBound(View view) { return objectInfo.containsKey(view); }

    /**
     * Built fresh on each call from the class, page, resource entry name and text, with the bound
     * fields merged over them.
     */
    public JSONObject getViewInfo(View view) {
        JSONObject info = Utils.json("class", view.getClass().getName(), "page", pageOf(view));
        if (view.getId() != View.NO_ID) {
            try {
                Utils.put(info, "id", view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                // a generated id has no name
            }
        }
        if (view instanceof TextView) {
            Utils.put(info, "text", String.valueOf(((TextView) view).getText()));
        }
        return Utils.merge(info, objectInfo.get(view));
    }

    /**
     * The path bound to the dialog that shows the view, else the class of its activity.
     */
    private String pageOf(View view) {
        // Walking a synchronizedMap requires holding its lock, per the Collections contract.
        synchronized (objectInfo) {
            for (Map.Entry<Object, JSONObject> entry : objectInfo.entrySet()) {
                // A dialog matches when the view lies in that dialog's window, compared by root
                // view identity.
                if (entry.getKey() instanceof Dialog
                        && ((Dialog) entry.getKey()).getWindow().getDecorView() == view.getRootView()) {
                    return entry.getValue().optString("page");
                }
            }
        }
        // Falls back to the activity class only when the view's context is itself an Activity; a
        // wrapped context gives null.
        return view.getContext() instanceof Activity ? view.getContext().getClass().getName() : null;
    }

    public void trackViewExposure(View view) { trackView("view_exposure", view, null); }

    public void trackViewWithData(View view, JSONObject customViewData) {
        trackView("view_event", view, customViewData);
    }

    /**
     * Drops views marked by ignoreView and views whose exact class is ignored.
     */
    private void trackView(String event, View view, JSONObject data) {
        JSONObject info = getViewInfo(view);
        if (!info.optBoolean("ignored") && !isClassIgnored(view.getClass())) {
            track(event, Utils.merge(info, data), 0, 0);
        }
    }

    /**
     * Records the object's class together with any data bound to it.
     */
    public void setObjectTrace(Object traceObject) {
        track("object_trace", Utils.merge(Utils.json("class", traceObject.getClass().getName()), objectInfo.get(traceObject)), 0, 0);
    }
}
