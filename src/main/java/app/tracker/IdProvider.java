/*
 * Supplies device and install identifiers; either getter may return null.
 */
package app.tracker;

import androidx.annotation.Nullable;

public interface IdProvider {
    @Nullable
    String getDeviceId();

    @Nullable
    String getInstallId();
}
