/*
 * Static facade over one shared analytics instance. The delegate is built once when the class
 * loads, and almost every static method here forwards its arguments and result to the matching
 * delegate method unchanged. The only other state is the initialized flag, which init and
 * initWithActivity share under the class lock so that only the first of them reaches the delegate.
 * setLogEnabled is the one method that bypasses the delegate and goes to Logger instead. Calls
 * made before init still go straight to the delegate, and how it treats them is up to that
 * implementation.
 */
package app.tracker;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import abtest.AbTestListener;
import callback.ResultCallback;
import core.AppLogInstance;
import core.DataFilter;
import core.Utils;
import log.Logger;
import net.NetClient;
import service.DataProvider;
import service.NetworkInterceptor;
import tracking.TrackerApi;

import com.bytedance.applog.oneid.IDBindCallback;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppLog {
    /**
     * Final and assigned at class load, so every static call shares this one instance; code that
     * needs a separate instance must create its own rather than replace this one.
     */
    public static final AppLogApi delegate = createDefaultImpl();

    /**
     * init and initWithActivity set it inside the AppLog.class lock; volatile lets unsynchronized
     * readers see the latest value. It is separate from the delegate's own state, which
     * isInitialized reports.
     */
    public static volatile boolean initialized = false;

    /**
     * The delegate field's initializer calls this. Each call returns a new AppLogInstance, so
     * calling it directly yields an instance unrelated to the static facade.
     */
    public static AppLogApi createDefaultImpl() {
        return new AppLogInstance();
    }

    /**
     * Asks the delegate rather than reading the static flag. The flag turns true on entry to init,
     * before the delegate has done anything, so the two can disagree during or after
     * initialization.
     */
    public static boolean isInitialized() {
        return delegate.isInitialized();
    }

    /**
     * Gives access to the shared instance for AppLogApi methods that have no static wrapper here,
     * such as tryRefreshConfig or getRetryCount.
     */
    public static AppLogApi getDelegate() {
        return delegate;
    }

    public static void requestPermission(@NonNull Activity activity, int requestCode) {
        delegate.requestPermission(activity, requestCode);
    }

    public static TrackerApi getTracker() {
        return delegate.getTracker();
    }

    public static void trackEventOrigin(String eventName, JSONObject params) {
        delegate.trackEventOrigin(eventName, params);
    }

    @Deprecated
    public static boolean isLegacyMode() {
        return delegate.isLegacyMode();
    }

    /**
     * Same guard and database-name default as init, but passes the Activity on to the delegate.
     * Both entry points share one flag: whichever runs first initializes, and the other only
     * warns.
     */
    public static void initWithActivity(@NonNull Context context, @NonNull InitConfig config, Activity activity) {
        // Locking the class makes the check and set of the flag one step, so two threads calling
        // init together cannot both reach the delegate.
        synchronized (AppLog.class) {
            // warnIf receives the flag and a message. When it returns true the call ends here, and
            // the config is neither changed nor used.
            if (Utils.warnIf(initialized, "Default AppLog is initialized, please create another instance by `new AppLogInstance()`")) {
                return;
            }
            // Set before the delegate runs, so if delegate.init throws, the flag stays true and
            // later init calls still return early.
            initialized = true;
            // A null or empty database name is replaced with a default, and this changes the
            // caller's own config object; a non-empty name is kept as given.
            if (TextUtils.isEmpty(config.getDbName())) {
                config.setDbName("applog_stats");
            }
            delegate.initWithActivity(context, config, activity);
        }
    }

    /**
     * At most one call of init or initWithActivity reaches the delegate. For example, a second
     * init with a different config only warns, and its config is ignored, database name included.
     */
    public static void init(@NonNull Context context, @NonNull InitConfig config) {
        synchronized (AppLog.class) {
            if (Utils.warnIf(initialized, "Default AppLog is initialized, please create another instance by `AppLog.newInstance()`")) {
                return;
            }
            initialized = true;
            if (TextUtils.isEmpty(config.getDbName())) {
                config.setDbName("applog_stats");
            }
            // Runs while the class lock is still held, so a concurrent init or initWithActivity
            // waits until this returns and then sees the flag already set.
            delegate.init(context, config);
        }
    }

    /**
     * Goes to the delegate's flushAll, a separate method from the flush reached by flushData; only
     * flushData carries the worker-thread annotation.
     */
    public static void flushAll() {
        delegate.flushAll();
    }


    public static void setAppContext(@NonNull Context context) {
        delegate.setAppContext(context);
    }

    @NonNull
    public static String getDeviceIdHash() {
        return delegate.getDeviceIdHash();
    }

    /**
     * Its annotation allows any thread. A null callback is passed through as is, and the delegate
     * decides what to do with it.
     */
    @AnyThread
    public static void addInitCallback(@Nullable InitCallback callback) {
        delegate.addInitCallback(callback);
    }

    public static void trackEvent(@NonNull String eventName) {
        delegate.trackEvent(eventName);
    }

    /**
     * Both trackEvent overloads map to the delegate's overloads of the same name; this one accepts
     * null params.
     */
    public static void trackEvent(@NonNull String eventName, @Nullable Bundle params) {
        delegate.trackEvent(eventName, params);
    }

    public static void setToken(String token) {
        delegate.setToken(token);
    }

    /**
     * Marked for worker threads, so keep it off the main thread; the delegate's syncEvents carries
     * the same mark.
     */
    @WorkerThread
    public static void syncEvents() {
        delegate.syncEvents();
    }

    public static void trackCustomEvent(@NonNull String event, @Nullable JSONObject properties) {
        delegate.trackCustomEvent(event, properties);
    }

    @Deprecated
    public static String getAid() {
        return delegate.getAid();
    }

    public static void clearStorage() {
        delegate.clearStorage();
    }


    /**
     * priority is passed through unchecked, and nothing here gives it a meaning or a range.
     */
    public static void trackEventWithPriority(@NonNull String eventName, @Nullable Bundle params, int priority) {
        delegate.trackEventWithPriority(eventName, params, priority);
    }

    @NonNull
    public static String getUserId() {
        return delegate.getUserId();
    }

    /**
     * Forwards to onEventV3. It is the only tracking call in this class whose delegate method has
     * a different name.
     */
    public static void trackEventV3(@NonNull String eventName, @Nullable JSONObject params) {
        delegate.onEventV3(eventName, params);
    }

    public static void setDataFilter(@NonNull DataFilter dataFilter) {
        delegate.setDataFilter(dataFilter);
    }

    @Nullable
    public static DataFilter getDataFilter() {
        return delegate.getDataFilter();
    }

    @NonNull
    public static String getSessionId() {
        return delegate.getSessionId();
    }

    /**
     * Takes the same InitCallback type as addInitCallback but reaches a different delegate method;
     * whether it replaces or adds a callback is up to the delegate.
     */
    public static void setAppLogCallback(@Nullable InitCallback initCallback) {
        delegate.setAppLogCallback(initCallback);
    }

    public static void setUniqueId(@Nullable String uniqueId) {
        delegate.setUniqueId(uniqueId);
    }

    @Nullable
    public static String getSessionToken() {
        return delegate.getSessionToken();
    }

    @Nullable
    public static String getCookie() {
        return delegate.getCookie();
    }

    public static void setExtraParams(HashMap<String, Object> params) {
        delegate.setExtraParams(params);
    }

    @NonNull
    public static String getUserUniqueId() {
        return delegate.getUserUniqueId();
    }

    public static void initDeviceInfo(@NonNull Context context) {
        delegate.initDeviceInfo(context);
    }

    public static void sendWithCallback(JSONObject params, ResultCallback callback) {
        delegate.sendWithCallback(params, callback);
    }

    @NonNull
    public static String getSessionUserId() {
        return delegate.getSessionUserId();
    }

    /**
     * flags is forwarded unchanged, the same way priority is in trackEventWithPriority.
     */
    public static void trackEventWithFlags(@NonNull String event, @Nullable JSONObject params, int flags) {
        delegate.trackEventWithFlags(event, params, flags);
    }

    public static void addCustomHeaders(Map<String, String> headerParams) {
        delegate.addCustomHeaders(headerParams);
    }

    /**
     * Pairs with removeTrackListener; both pass the same listener object to the delegate.
     */
    public static void addTrackListener(TrackListener trackListener) {
        delegate.addTrackListener(trackListener);
    }

    public static void bindViewLabel(View view, String name) {
        delegate.bindViewLabel(view, name);
    }

    public static void bindDialog(Dialog dialog, String name) {
        delegate.bindDialog(dialog, name);
    }

    /**
     * Unlike setLogEnabled, this switch goes to the delegate instance.
     */
    public static void setDebugEnabled(boolean enable) {
        delegate.setDebugEnabled(enable);
    }

    /**
     * The only setter here that skips the delegate: it flips the Logger switch directly, so it
     * does not depend on the delegate being initialized.
     */
    public static void setLogEnabled(boolean enableLog) {
        Logger.setEnabled(enableLog);
    }

    /**
     * Pairs with removeEventListener. registerEventListener and addEventListenerWithCallback take
     * a listener plus a SendCallback and reach two different delegate methods.
     */
    public static void addEventListener(EventListener eventListener) {
        delegate.addEventListener(eventListener);
    }

    public static boolean isViewBound(View view) {
        return delegate.isViewBound(view);
    }

    public static void appendJson(JSONObject header) {
        delegate.appendJson(header);
    }

    public static void setAccount(Account account) {
        delegate.setAccount(account);
    }

    public static void ignoreView(View view) {
        delegate.ignoreView(view);
    }

    public static void setNativeParams(@Nullable String appId, @Nullable String libId) {
        delegate.setNativeParams(appId, libId);
    }

    public static void addSettingCallback(int type, SessionListener listener) {
        delegate.addSettingCallback(type, listener);
    }

    public static void removeTrackListener(TrackListener trackListener) {
        delegate.removeTrackListener(trackListener);
    }

    public static void putCustomParam(@NonNull String key, @NonNull String value) {
        delegate.putCustomParam(key, value);
    }

    public static void setAutoTrack(boolean enable) {
        delegate.setAutoTrack(enable);
    }

    public static void appendHeaderInfo(JSONObject headerParams) {
        delegate.appendHeaderInfo(headerParams);
    }

    public static void bindObjectData(Object bindTarget, JSONObject objectData) {
        delegate.bindObjectData(bindTarget, objectData);
    }

    public static void setCustomValue(String key, Object value) {
        delegate.setCustomValue(key, value);
    }

    public static LegacyCallback getLegacyCallback() {
        return delegate.getLegacyCallback();
    }

    /**
     * Re-declares the reflection and JSON checked exceptions of the delegate method. Nothing is
     * caught here, so callers must handle them.
     */
    public static void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        delegate.handleDeepLink(uri);
    }

    public static void registerEventListener(EventListener eventListener, SendCallback sendCallback) {
        delegate.registerEventListener(eventListener, sendCallback);
    }

    public static void setAbHeader(JSONObject params) {
        delegate.setAbHeader(params);
    }

    @NonNull
    public static String getSecretKey() {
        return delegate.getSecretKey();
    }

    public static void tagView(@NonNull View view, @NonNull String tag) {
        delegate.tagView(view, tag);
    }

    public static void trackViewWithData(View view, JSONObject viewData) {
        delegate.trackViewWithData(view, viewData);
    }

    public static void setEncryptEnabled(boolean encrypt) {
        delegate.setEncryptEnabled(encrypt);
    }

    public static void setDeviceKey(@NonNull String key) {
        delegate.setDeviceKey(key);
    }

    public static void setChannel(@NonNull String channel) {
        delegate.setChannel(channel);
    }

    public static void setObjectTrace(Object bindTarget) {
        delegate.setObjectTrace(bindTarget);
    }

    public static void setHeaderInfo(JSONObject headerInfo) {
        delegate.setHeaderInfo(headerInfo);
    }

    public static boolean isReady() {
        return delegate.isReady();
    }

    public static JSONObject getViewInfo(View view) {
        return delegate.getViewInfo(view);
    }


    /**
     * Takes a boxed Long, so a null user id reaches the delegate unchanged.
     */
    public static void setLongUserId(Long uuid) {
        delegate.setLongUserId(uuid);
    }

    public static void setObjectTag(Object bindTarget, String tag) {
        delegate.setObjectTag(bindTarget, tag);
    }

    /**
     * Same argument types as registerEventListener, yet a different delegate method; pick the one
     * whose delegate behavior you need.
     */
    public static void addEventListenerWithCallback(EventListener eventListener, SendCallback sendCallback) {
        delegate.addEventListenerWithCallback(eventListener, sendCallback);
    }

    public static void trackViewExposure(View view) {
        delegate.trackViewExposure(view);
    }

    @NonNull
    public static String getUserAgent() {
        return delegate.getUserAgent();
    }

    public static void setHeaderProvider(HeaderProvider headerProvider) {
        delegate.setHeaderProvider(headerProvider);
    }

    public static void setSessionTag(@NonNull String tag) {
        delegate.setSessionTag(tag);
    }

    public static String resolveUrl(Context context, String scriptName, boolean v3, RequestContext requestContext) {
        return delegate.resolveUrl(context, scriptName, v3, requestContext);
    }

    public static void setWebUrl(String url) {
        delegate.setWebUrl(url);
    }

    @NonNull
    public static JSONObject getHeaderJson() {
        return delegate.getHeaderJson();
    }

    /**
     * Named startSdk here but calls the delegate's start; stopSdk keeps the same name on both
     * sides.
     */
    public static void startSdk() {
        delegate.start();
    }

    public static void removeEventListener(EventListener eventListener) {
        delegate.removeEventListener(eventListener);
    }

    public static void trackActivity(Activity activity, JSONObject pageData) {
        delegate.trackActivity(activity, pageData);
    }

    public static void setBaseUrl(@NonNull String baseUrl) {
        delegate.setBaseUrl(baseUrl);
    }

    /**
     * Deprecated setter paired with isLegacyMode; both still forward to the delegate.
     */
    @Deprecated
    public static void setLegacyMode(boolean legacyMode) {
        delegate.setLegacyMode(legacyMode);
    }

    @Nullable
    public static JSONObject getConfigJson() {
        return delegate.getConfigJson();
    }

    public static void bindOneId(Map<String, String> oneIds, IDBindCallback callback) {
        delegate.bindOneId(oneIds, callback);
    }

    /**
     * setIgnoreClasses and ignoreClasses are separate delegate methods with the same class-varargs
     * argument, and each forwards the array as given.
     */
    public static void setIgnoreClasses(Class<?>... classes) {
        delegate.setIgnoreClasses(classes);
    }

    public static boolean isEncryptedData() {
        return delegate.isEncryptedData();
    }

    @Nullable
    public static InitConfig getInitConfig() {
        return delegate.getInitConfig();
    }

    public static void setRegion(String region) {
        delegate.setRegion(region);
    }

    public static DataProvider getDataProvider(@NonNull String key) {
        return delegate.getDataProvider(key);
    }

    public static void setRegionTag(String regionTag) {
        delegate.setRegionTag(regionTag);
    }

    public static void setViewData(View view, JSONObject properties) {
        delegate.setViewData(view, properties);
    }

    public static Map<String, String> getCustomParams() {
        return delegate.getCustomParams();
    }

    public static void setLocation(float latitude, float longitude, String source) {
        delegate.setLocation(latitude, longitude, source);
    }

    public static void setNetworkInterceptor(NetworkInterceptor interceptor) {
        delegate.setNetworkInterceptor(interceptor);
    }

    public static void ignoreClasses(Class<?>... classes) {
        delegate.ignoreClasses(classes);
    }

    public static void setSettingEnabled(boolean enable, String tag) {
        delegate.setSettingEnabled(enable, tag);
    }

    public static boolean isClassIgnored(Class<?> cls) {
        return delegate.isClassIgnored(cls);
    }

    public static void removeEventCallback(EventCallback eventCallback) {
        delegate.removeEventCallback(eventCallback);
    }

    public static boolean isAutoTracking() {
        return delegate.isAutoTracking();
    }

    /**
     * T is inferred from defaultValue alone, and the result may be null according to its
     * annotation.
     */
    @Nullable
    public static <T> T getValueOrDefault(String key, T defaultValue) {
        return delegate.getValueOrDefault(key, defaultValue);
    }

    public static void addEventCallback(EventCallback eventCallback) {
        delegate.addEventCallback(eventCallback);
    }

    public static boolean isTrackingEnabled() {
        return delegate.isTrackingEnabled();
    }

    public static void setDefaultParams(JSONObject params) {
        delegate.setDefaultParams(params);
    }

    @Nullable
    public static ParamsProvider getParamsProvider() {
        return delegate.getParamsProvider();
    }

    @NonNull
    public static String getAbVersions() {
        return delegate.getAbVersions();
    }

    public static void addParamsProvider(ParamsProvider paramsProvider) {
        delegate.addParamsProvider(paramsProvider);
    }

    public static void setLegacyListener(LegacyCallback legacyCallback) {
        delegate.setLegacyListener(legacyCallback);
    }

    public static void setSessionTimeout(long sessionTimeout) {
        delegate.setSessionTimeout(sessionTimeout);
    }

    public static boolean isDebugMode() {
        return delegate.isDebugMode();
    }

    /**
     * Calls the delegate's flush, not flushAll. The worker-thread annotation asks callers to keep
     * it off the main thread.
     */
    @WorkerThread
    public static void flushData() {
        delegate.flush();
    }

    public static void setAppName(@NonNull String app) {
        delegate.setAppName(app);
    }

    /**
     * Passes an explicit Class token along with the default, which getValueOrDefault does not
     * have.
     */
    public static <T> T getValueTyped(String key, T defaultValue, Class<T> cls) {
        return delegate.getValueTyped(key, defaultValue, cls);
    }

    public static void loadRemoteWithParams(Context context, Map<String, String> params, boolean forceLoad, RequestContext requestContext) {
        delegate.loadRemoteWithParams(context, params, forceLoad, requestContext);
    }

    @NonNull
    public static String getDid() {
        return delegate.getDid();
    }

    public static void setProfileData(JSONObject profileData) {
        delegate.setProfileData(profileData);
    }

    @NonNull
    public static String getAppId() {
        return delegate.getAppId();
    }

    @NonNull
    public static String getSdkVersion() {
        return delegate.getSdkVersion();
    }

    public static void stopSdk() {
        delegate.stopSdk();
    }

    public static void setAbTestListener(AbTestListener abTestListener) {
        delegate.setAbTestListener(abTestListener);
    }

    public static void setChannelOverride(String channelOverride) {
        delegate.setChannelOverride(channelOverride);
    }

    public static void registerActivity(Activity activity) {
        delegate.registerActivity(activity);
    }

    public static void setViewName(@NonNull View view, @NonNull String name) {
        delegate.setViewName(view, name);
    }

    public static void sendData(JSONObject params, ResultCallback callback) {
        delegate.sendData(params, callback);
    }

    public static boolean isCollectingData() {
        return delegate.isCollectingData();
    }

    /**
     * Getters marked NonNull, like this one, rely on the delegate never returning null.
     */
    @NonNull
    public static NetClient getNetClient() {
        return delegate.getNetClient();
    }

    @Nullable
    public static RuntimeConfig getRuntimeConfig() {
        return delegate.getRuntimeConfig();
    }

    public static void setRuntimeConfig(RuntimeConfig runtimeConfig) {
        delegate.setRuntimeConfig(runtimeConfig);
    }

    public static void setWhitelist(List<String> list, boolean whitelistMode) {
        delegate.setWhitelist(list, whitelistMode);
    }

    /**
     * Has no nullability annotation, unlike most getters here, so callers should not assume a
     * Context is always returned.
     */
    public static Context getContext() {
        return delegate.getContext();
    }
}
