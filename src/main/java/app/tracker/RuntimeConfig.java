/*
 * Fields are volatile so writes from any thread are seen. AppLogInstance edits fields of the
 * current object or swaps the whole object.
 */
package app.tracker;

/**
 * The settings of one instance that may change while it runs.
 */
public class RuntimeConfig {
    /** Milliseconds in the background after which a new session starts. */
    public volatile long sessionTimeout = 30000;
    public volatile boolean autoTrack = true;
    public volatile boolean encrypt;
    public volatile boolean debug;
}
