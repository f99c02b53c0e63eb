/*
 * Counts resumed activities so AppLogInstance hears exactly one onForeground per foreground
 * stretch and one onBackground when the app leaves it. It also asks the instance for a page view
 * on every resume while tracking is on.
 */
package core;

import android.app.*;
import android.os.Bundle;

/**
 * Installed by registerActivity. A page event for each resumed activity while the instance
 * tracks automatically; the app comes to the foreground with the first resumed activity and goes
 * to the background when an activity stops with none resumed.
 */
public class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {
    private final AppLogInstance instance;
    /**
     * Goes up on each resume and down on each pause, so between transitions it holds the number of
     * resumed activities.
     */
    private int resumed;
    private boolean foreground;

    public ActivityLifecycle(AppLogInstance instance) {
        this.instance = instance;
    }

    public void onActivityResumed(Activity activity) {
        resumed++;
        // The flag makes the first resume report the foreground, so later resumes in the same
        // stretch stay silent.
        if (!foreground) {
            foreground = true;
            instance.onForeground();
        }
        if (instance.isTrackerEnabled()) {
            instance.trackActivity(activity, null);
        }
    }

    public void onActivityPaused(Activity activity) {
        resumed--;
    }

    public void onActivityStopped(Activity activity) {
        // On a switch the old activity pauses, the new one resumes and then the old one stops. The
        // count is back to 1 here, so no background is reported.
        if (resumed <= 0 && foreground) {
            // Brings a count that went below zero back to zero, for example after an activity that
            // resumed before registration has paused.
            resumed = 0;
            foreground = false;
            instance.onBackground();
        }
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}
