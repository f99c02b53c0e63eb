/*
 * Gives an instance a device id and an install id. Each is a random UUID written to the named
 * preferences on first use and read back on every later construction, so the ids last as long as
 * that preferences file does. It also builds a JSON description of the device and app from Build,
 * the default locale and the package manager.
 */
package core;

import android.content.*;
import android.content.pm.PackageManager;
import android.os.Build;

import app.tracker.IdProvider;

import java.util.*;

import org.json.*;

/**
 * The device id and install id, made once and kept in the instance's SharedPreferences, and the
 * device's description.
 */
public class DeviceInfoProvider implements IdProvider {
    private final Context context;
    private final String deviceId;
    private final String installId;

    public DeviceInfoProvider(Context context, String prefsName) {
        this.context = context;
        // Each preferences name is its own file, so instances built on different names get
        // independent ids.
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        deviceId = idFrom(prefs, "device_id");
        installId = idFrom(prefs, "install_id");
    }

    private static String idFrom(SharedPreferences prefs, String key) {
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply() persists in the background, but the in-memory preferences already hold the
            // id for any later read.
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getInstallId() {
        return installId;
    }

    public JSONObject getDeviceInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("os_version", Build.VERSION.RELEASE).put("model", Build.MODEL)
                    .put("package", context.getPackageName()).put("locale", Locale.getDefault().toLanguageTag());
            // This is put after the other four fields, so an unknown package still leaves them in
            // info.
            info.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            // the version stays out when the package manager does not know the package
        }
        return info;
    }
}
