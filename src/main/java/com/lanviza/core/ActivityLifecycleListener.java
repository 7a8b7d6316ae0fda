package com.lanviza.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Activity callbacks plus app-level ones: the app comes to the foreground when its first activity
 * starts and goes to the background when its last one stops.
 */
public abstract class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    /**
     * Activities started but not yet stopped. Lifecycle callbacks arrive on the main thread, so
     * there is no lock.
     */
    private int startedActivities = 0;

    public abstract void onForeground();

    public abstract void onBackground(Context context);

    /**
     * A message to the SDK from its host (for example a game engine's bridge).
     */
    public abstract void onMessage(String message);

    // The post-callbacks keep the count even where subclasses override onActivityStarted/Stopped.
    @Override
    public void onActivityPostStarted(Activity activity) {
        // The post callbacks are only delivered from API 29 on. Post-increment makes only the step
        // from 0 to 1 count as the foreground.
        if (startedActivities++ == 0) {
            onForeground();
        }
    }

    @Override
    public void onActivityPostStopped(Activity activity) {
        // The check keeps a stop without a counted start from driving the count below 0 or firing
        // onBackground.
        if (startedActivities > 0 && --startedActivities == 0) {
            onBackground(activity.getApplicationContext());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
