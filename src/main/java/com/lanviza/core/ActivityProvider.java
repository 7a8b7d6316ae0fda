package com.lanviza.core;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Tracks the resumed activity, so the SDK can show dialogs and take screenshots on it.
 */
public class ActivityProvider {
    private WeakReference<Activity> current = new WeakReference<>(null);

    public void onResumed(Activity activity) {
        current = new WeakReference<>(activity);
    }

    public void onPaused(Activity activity) {
        // Only the recorded activity clears it, so a pause arriving after the next activity's
        // resume leaves the newer one.
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    /**
     * The resumed activity, or null between a pause and the next resume.
     */
    public Activity getCurrentActivity() {
        return current.get();
    }
}
