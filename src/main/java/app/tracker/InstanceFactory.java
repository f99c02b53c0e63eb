/*
 * Fetches an AppLogApi by app key from InstanceRegistry, or returns null when Utils.isEmpty
 * reports the key empty.
 */
package app.tracker;

import androidx.annotation.Nullable;

import core.InstanceRegistry;
import core.Utils;

public final class InstanceFactory {

    @Nullable
    public static AppLogApi createInstance(String appKey) {
        return Utils.isEmpty(appKey) ? null : InstanceRegistry.getInstance(appKey);
    }
}
