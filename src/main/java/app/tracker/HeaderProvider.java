package app.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * Provide custom params to request header
 *
 */
public interface HeaderProvider {
    /**
     * May return null, so callers must check before merging headers.
     */
    @Nullable
    HashMap<String, String> getHeaders(@NonNull RequestContext requestContext);
}
