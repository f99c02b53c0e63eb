/*
 * Reads and writes a session id; reads may return null, writes require non-null.
 */
package app.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface SessionStore {

    @Nullable
    String getSessionId();

    void setSessionId(@NonNull String sessionId);
}
