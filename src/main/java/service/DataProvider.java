package service;

import androidx.annotation.Nullable;

/**
 * Reads the current value under the key it was made for.
 */
public interface DataProvider {
    @Nullable
    Object getValue();
}
