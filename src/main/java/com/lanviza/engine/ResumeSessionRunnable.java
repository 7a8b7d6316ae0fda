/*
 * Completes a session load deferred by showOverlay: it is created on a regular activity and run
 * when ProvideFeedbackActivity resumes. It resets the owner's overlays, then attaches a blinking
 * dot to the stored earlier activity if the owner wants one, or clears currentOverlay.
 */
package com.lanviza.engine;

import android.app.Activity;

class ResumeSessionRunnable implements Runnable {
    final ActivityLifecycleTracker tracker;
    final Activity activity;
    final com.lanviza.internal.overlay.OverlayManager.OverlayListener listener;

    ResumeSessionRunnable(ActivityLifecycleTracker tracker, Activity activity, com.lanviza.internal.overlay.OverlayManager.OverlayListener listener) {
        this.tracker = tracker;
        this.activity = activity;
        this.listener = listener;
    }

    public void run() {
        tracker.owner.resetOverlays();
        if (tracker.owner.shouldShowBlinkingDot()) {
            tracker.owner.currentOverlay = com.lanviza.internal.overlay.OverlayManager.attach(
                    activity, com.lanviza.internal.overlay.OverlayManager.OverlayType.BLINKING_DOT, listener);
        } else {
            tracker.owner.currentOverlay = null;
        }
        // Clearing the tracker's field makes later ProvideFeedbackActivity resumes do nothing.
        tracker.sessionLoadingRunnable = null;
    }
}
