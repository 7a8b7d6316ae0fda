/*
 * Turns overlay taps into session actions: the primary action stops the owner's session while its
 * recorder is recording and otherwise starts one with the stored config.
 */
package com.lanviza.engine;

import android.app.Activity;

class ActivityCaptureCallback implements com.lanviza.internal.overlay.OverlayManager.OverlayListener {
    final Activity activity;
    final ActivityLifecycleTracker tracker;

    ActivityCaptureCallback(ActivityLifecycleTracker tracker, Activity activity) {
        this.tracker = tracker;
        this.activity = activity;
    }

    public void onPrimaryAction() {
        if (tracker.owner.recorder != null && tracker.owner.recorder.isRecording()) {
            tracker.owner.stopSession();
        } else {
            tracker.owner.startSession(activity.getApplicationContext(), tracker.owner.sessionConfig, true);
        }
    }

    public void onSecondaryAction() {
        tracker.owner.startCapture();
        // Passes itself as both the holder of activity and tracker and as the overlay listener;
        // the tracker runs this once, on its next onActivityResumed.
        tracker.pendingCaptureRunnable = new PendingCaptureRunnable(this, this);
    }
}
