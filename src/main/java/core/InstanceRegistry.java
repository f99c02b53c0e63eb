/*
 * Maps keys to instances in a concurrent map. getInstance makes an instance on the first ask for a
 * key and returns that same one afterwards, while register overwrites the entry for an app id.
 */
package core;

import app.tracker.AppLogApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The instances by app id. Each instance registers itself at init.
 */
public final class InstanceRegistry {
    private static final Map<String, AppLogApi> instances = new ConcurrentHashMap<>();

    public static AppLogApi getInstance(String appKey) {
        return instances.computeIfAbsent(appKey, key -> new AppLogInstance());
    }

    static void register(String appId, AppLogApi instance) {
        instances.put(appId, instance);
    }
}
