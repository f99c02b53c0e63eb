package app.tracker;

import androidx.annotation.Nullable;

/**
 * One request. A url given here replaces the base URL for that request.
 */
public class RequestContext {
    @Nullable
    public final String url;

    public RequestContext(@Nullable String url) {
        this.url = url;
    }
}
