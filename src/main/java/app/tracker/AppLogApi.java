/*
 * Contract for one analytics instance: initialization, event tracking in several input forms (name
 * only, Bundle, or JSONObject with flags or priority), identity and session getters, header and
 * parameter customization, view and object tagging, listener registration, and upload control.
 * AppLog holds one implementation, an AppLogInstance, and forwards to it; InstanceFactory hands
 * out others by key from InstanceRegistry. Several methods here have no static wrapper in AppLog
 * and are reached through AppLog.getDelegate() or a separate instance. Annotations mark the
 * threading rules and nullable results.
 */
package app.tracker;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import abtest.AbTestListener;
import callback.ResultCallback;
import core.ActivityLifecycle;
import core.DataFilter;
import core.DeviceInfoProvider;
import core.SessionObserver;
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

/**
 * Analytics SDK API interface
 *
 */
public interface AppLogApi {
    void trackCustomEvent(@NonNull String eventName, @Nullable JSONObject params);

    void registerActivity(Activity activity);

    void setSettingEnabled(boolean enable, String tag);

    /**
     * Has no AppLog wrapper; call it on AppLog.getDelegate() or on another instance.
     */
    void tryRefreshConfig();

    void addEventCallback(EventCallback eventCallback);

    void setProfileData(JSONObject profileData);

    void setHeaderInfo(JSONObject headerInfo);

    void trackEventWithFlags(@NonNull String event, @Nullable JSONObject params, int flags);

    /**
     * Worker thread only, per its annotation; AppLog.syncEvents carries the same mark.
     */
    @WorkerThread
    void syncEvents();

    void addTrackListener(TrackListener trackListener);

    void bindOneId(Map<String, String> oneidMap, IDBindCallback callback);

    NetworkInterceptor getNetworkInterceptor();

    String getSessionToken();

    /**
     * Takes a SessionObserver, a different type from the SessionListener that addSettingCallback
     * accepts; AppLog exposes only the latter.
     */
    void setSessionListener(SessionObserver listener);

    void setDeviceKey(@NonNull String key);

    void setAbHeader(JSONObject abConfig);

    void setExtraParams(HashMap<String, Object> extraParams);

    void setAppName(@NonNull String appName);

    void setRegion(String region);

    void trackViewExposure(View view);

    void setToken(String token);

    void setDebugEnabled(boolean enable);

    /**
     * A setter separate from setAppContext, with no static wrapper in AppLog.
     */
    void setAppContextForLogs(@NonNull Context appContext);

    void tagView(@NonNull View targetView, @NonNull String tagName);

    void addCustomHeaders(Map<String, String> customHeaders);

    @NonNull
    String getSessionUserId();

    @Nullable
    ParamsProvider getParamsProvider();

    void setAppLogCallback(@Nullable InitCallback callback);

    String resolveUrl(Context context, String path, boolean useTestEnv, RequestContext baseRequest);

    void setChannelOverride(String channel);

    void appendHeaderInfo(JSONObject additionalHeader);

    void clearStorage();

    void setObjectTag(Object bindObject, String value);

    void bindViewLabel(View view, String label);

    void loadRemoteWithParams(Context context, Map<String, String> requestParams, boolean forceUpdate, RequestContext requestContext);

    void setBaseUrl(@NonNull String baseUrl);

    /**
     * Not wrapped by AppLog; reachable only through an instance.
     */
    void setAllowedKeys(String[] allowedKeys);

    void setWhitelist(List<String> tabHosts, boolean whitelistMode);

    @Deprecated
    boolean isLegacyMode();

    void addEventListenerWithCallback(EventListener listener, SendCallback sendCallback);

    void setNetworkInterceptor(NetworkInterceptor customInterceptor);

    @Nullable
    String getCookie();

    boolean isClassIgnored(Class<?> cls);

    void initDeviceInfo(@NonNull Context context);

    @Nullable
    DataFilter getDataFilter();

    DataProvider getDataProvider(@NonNull String key);

    @Nullable
    RuntimeConfig getRuntimeConfig();

    void setViewData(View view, JSONObject properties);

    void setSessionTag(@NonNull String sessionTag);

    @NonNull
    String getUserUniqueId();

    boolean isViewBound(View view);

    /**
     * Any thread may call this, and the callback may be null.
     */
    @AnyThread
    void addInitCallback(@Nullable InitCallback callback);

    void setDefaultParams(JSONObject defaultParams);

    @NonNull
    JSONObject getHeaderJson();

    boolean isDebugMode();

    /**
     * One of two trackEvent overloads; the other, which takes a Bundle, is declared at the end of
     * the interface.
     */
    void trackEvent(@NonNull String label);

    void registerEventListener(EventListener eventListener, SendCallback sendCallback);

    void setEncryptEnabled(boolean encryptEnabled);

    void addEventListener(EventListener listener);

    LegacyCallback getLegacyCallback();

    /**
     * Takes a numeric level with no wrapper in AppLog; AppLog.setLogEnabled toggles Logger
     * directly and does not call this.
     */
    void setLogLevel(int level);

    DeviceInfoProvider getDeviceInfoProvider();

    @NonNull
    String getDeviceIdHash();

    void removeTrackListener(TrackListener trackListener);

    void setUniqueId(@Nullable String uniqueId);

    void setNativeParams(@Nullable String nativeAppId, @Nullable String nativeLibId);

    /**
     * Returns a String, separate from getDeviceInfoProvider, which returns a provider object;
     * neither has an AppLog wrapper.
     */
    String getDeviceInfo();

    void initWithActivity(@NonNull Context context, @NonNull InitConfig config, Activity activity);

    void setLegacyListener(LegacyCallback legacyListener);

    @NonNull
    String getDid();

    @NonNull
    String getAbVersions();

    @NonNull
    String getSdkVersion();

    void bindObjectData(Object target, JSONObject properties);

    /**
     * Worker thread only. AppLog.flushData calls it, while flushAll is a separate method with no
     * thread annotation.
     */
    @WorkerThread
    void flush();

    void sendData(JSONObject data, ResultCallback callback);

    @NonNull
    String getSessionId();

    void setViewName(@NonNull View view, @NonNull String name);

    @Deprecated
    String getAid();

    @NonNull
    String getAppId();

    Context getContext();

    @NonNull
    NetClient getNetClient();

    void setRegionTag(String regionTag);

    boolean isCollectingData();

    void removeEventCallback(EventCallback eventCallback);

    void stopSdk();

    void putCustomParam(@NonNull String key, @NonNull String value);

    void setAccount(Account account);

    void setDataFilter(@NonNull DataFilter filter);

    @Nullable
    JSONObject getConfigJson();

    void setAutoTrack(boolean autoTrack);

    void setHeaderProvider(HeaderProvider headerProvider);

    @NonNull
    String getUserAgent();

    void ignoreView(View view);

    void setChannel(@NonNull String channel);

    void setObjectTrace(Object traceObject);

    void setAppContext(@NonNull Context appContext);

    /**
     * When called through AppLog.init, config already has a non-empty database name; a direct call
     * on an instance receives it unchanged.
     */
    void init(@NonNull Context context, @NonNull InitConfig config);

    void setIgnoreClasses(Class<?>... ignoredViews);

    @NonNull
    String getSecretKey();

    void setLongUserId(Long uid);

    void appendJson(JSONObject additionalHeader);

    @NonNull
    String getUserId();

    void trackEventOrigin(String label, JSONObject values);

    boolean isReady();

    TrackerApi getTracker();

    /**
     * AppLog exposes this as trackEventV3.
     */
    void onEventV3(@NonNull String event, @Nullable JSONObject params);

    void setLocation(float latitude, float longitude, String source);

    void trackEventWithPriority(@NonNull String event, @Nullable Bundle params, int priority);

    void sendWithCallback(JSONObject data, ResultCallback callback);

    Map<String, String> getCustomParams();

    /**
     * Result may be null; T comes from the default value.
     */
    @Nullable
    <T> T getValueOrDefault(String key, T defaultVal);

    JSONObject getViewInfo(View view);

    @Nullable
    ActivityLifecycle getActivityLifecycle();

    /**
     * No AppLog wrapper; reachable through getDelegate().
     */
    int getRetryCount();

    void flushAll();

    @Deprecated
    void setLegacyMode(boolean mode);

    void ignoreClasses(Class<?>... ignoredClasses);

    void setSessionTimeout(long sessionTimeoutMillis);

    /**
     * AppLog exposes this as startSdk.
     */
    void start();

    void requestPermission(@NonNull Activity activity, int requestCode);

    void removeEventListener(EventListener listener);

    void setCustomValue(String key, Object value);

    void addParamsProvider(ParamsProvider paramsProvider);

    <T> T getValueTyped(String key, T defaultVal, Class<T> outType);

    boolean isAutoTracking();

    /**
     * Only the setter is wrapped by AppLog; reading the listener back needs an instance.
     */
    AbTestListener getAbTestListener();

    void setAbTestListener(AbTestListener listener);

    boolean isEncryptedData();

    /**
     * A query separate from isTrackingEnabled below; only isTrackingEnabled is wrapped by AppLog.
     */
    boolean isTrackerEnabled();

    void setWebUrl(String webUrl);

    void trackViewWithData(View view, JSONObject customViewData);

    void setRuntimeConfig(RuntimeConfig runtimeConfig);

    /**
     * AppLog.isInitialized reads this, not the facade's own initialized flag.
     */
    boolean isInitialized();

    void bindDialog(Dialog dia, String path);

    @Nullable
    InitConfig getInitConfig();

    void trackActivity(Activity activity, JSONObject properties);

    void addSettingCallback(int settingType, SessionListener listener);

    /**
     * Declares reflection and JSON checked exceptions, which AppLog.handleDeepLink passes on to
     * its callers.
     */
    void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException, JSONException;

    boolean isTrackingEnabled();

    void trackEvent(@NonNull String label, @Nullable Bundle extras);
}
