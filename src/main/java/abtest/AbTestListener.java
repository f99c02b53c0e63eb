package abtest;

import androidx.annotation.NonNull;

/**
 * Told the new AB versions string when it changes.
 */
public interface AbTestListener {
    void onAbVersionsChanged(@NonNull String abVersions);
}
