/*
 * Carries the app id and channel, both fixed at construction, and an optional database name. init
 * reads all three, and it takes the channel only when setChannel has not already set one.
 */
package app.tracker;

/**
 * What an instance starts with. A null database name keeps the events in memory.
 */
public class InitConfig {
    private final String appId;
    private final String channel;
    private String dbName;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }
}
