/*
 * A process-wide log that can be switched on and off. The setters change volatile static state
 * that every call reads, and w and e go through one gate that prints only when logging is enabled
 * and the priority is at least the level, appending the stack trace when one is given.
 */
package log;

import android.util.Log;

/**
 * The library's log, through android.util.Log. Off until setEnabled(true); messages below the
 * level are left out.
 */
public final class Logger {
    private static volatile boolean enabled;
    /**
     * The DEBUG default lets both WARN and ERROR through once logging is enabled.
     */
    private static volatile int level = Log.DEBUG;
    private static volatile String tag = "AppLog";

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    public static void setTag(String logTag) {
        tag = logTag;
    }

    public static void w(String message) {
        log(Log.WARN, message, null);
    }

    public static void e(String message, Throwable throwable) {
        log(Log.ERROR, message, throwable);
    }

    private static void log(int priority, String message, Throwable throwable) {
        if (enabled && priority >= level) {
            Log.println(priority, tag, throwable == null ? message : message + "\n" + Log.getStackTraceString(throwable));
        }
    }
}
