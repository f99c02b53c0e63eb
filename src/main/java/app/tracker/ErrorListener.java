/*
 * Callback receiving an error message and, when present, the throwable behind it.
 */
package app.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ErrorListener {
    void onError(@NonNull String errorMsg, @Nullable Throwable throwable);
}
