package app.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What an instance starts with. A null database name keeps the events in memory.
 */
public class InitConfig {
    private final String appId;
    private final String channel;
    private String dbName;

    public InitConfig(@NonNull String appId, @NonNull String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @NonNull
    public String getChannel() {
        return channel;
    }

    @Nullable
    public String getDbName() {
        return dbName;
    }

    public void setDbName(@Nullable String dbName) {
        this.dbName = dbName;
    }
}
