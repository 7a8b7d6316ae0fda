/*
 * Relays app and activity lifecycle callbacks to the SessionController owner, which holds the
 * state they act on: the activity tracker, the optional lifecycle observer, the feedback and
 * update dialogs, and the current overlay. Two one-shot runnables are kept here.
 * pendingCaptureRunnable is set by ActivityCaptureCallback.onSecondaryAction and run on the next
 * resume. sessionLoadingRunnable is set by showOverlay while a session is loading and run when
 * ProvideFeedbackActivity resumes. Each runnable clears its own field after running, so it fires
 * once.
 */
package com.lanviza.engine;

import android.app.Activity;
import android.content.Context;

import com.lanviza.activities.ProvideFeedbackActivity;

class ActivityLifecycleTracker extends com.lanviza.core.ActivityLifecycleListener {
    final SessionController owner;
    // run on the next resumed activity
    Runnable pendingCaptureRunnable = null;
    // run when ProvideFeedbackActivity is resumed
    Runnable sessionLoadingRunnable = null;

    ActivityLifecycleTracker(SessionController owner) {
        this.owner = owner;
    }

    @Override
    public void onForeground() {
        // Only when the server options ask for it is an event of type 4 queued and flushed at
        // once, ahead of the owner's own foreground handling.
        if (owner.serverOptions.shouldReportForeground()) {
            owner.eventQueue.addTypeEvent(4);
            owner.eventQueue.flush();
        }

        owner.onAppForeground();
    }

    @Override
    public void onBackground(Context context) {
        owner.onAppBackground();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The lifecycle observer is optional, so every hook checks it for null first.
        if (owner.lifecycleObserver != null) {
            owner.lifecycleObserver.onStopped();
        }

        // Overlays are tied to the stopped activity's window, so all are dropped here and rebuilt
        // on resume; unless the next activity already resumed (it does before this one stops)
        // and shows its own.
        if (owner.activityTracker.getCurrentActivity() != null) {
            return;
        }
        com.lanviza.internal.overlay.OverlayManager.removeAll();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        owner.activityTracker.onPaused(activity);

        if (owner.lifecycleObserver != null) {
            owner.lifecycleObserver.onPaused();
        }

        // Feedback and update dialogs are dropped on pause; onActivityResumed rebuilds them on
        // whichever activity resumes next, through resetFeedbackDialog and showUpdate.
        if (owner.feedbackManager != null) {
            owner.feedbackManager.onFeedbackDismissed();
        }

        if (owner.updateHandler.hasPendingUpdate()) {
            owner.updateHandler.dismissDialog();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (owner.lifecycleObserver != null) {
            owner.lifecycleObserver.onStarted();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Recorded first, so that when the previous activity stops afterwards, onActivityStopped
        // finds a current activity and leaves the overlays in place.
        owner.activityTracker.onResumed(activity);

        if (owner.lifecycleObserver != null) {
            owner.lifecycleObserver.onResumed();
        }

        // Read into a local because running it sets pendingCaptureRunnable back to null.
        Runnable r = pendingCaptureRunnable;

        if (r != null) {
            r.run();
        }

        if (owner.feedbackManager != null) {
            owner.feedbackManager.resetFeedbackDialog();
        }

        // While an update is pending, the dialog dismissed on pause is shown again here; with a
        // silent update, showDialog returns without showing anything.
        if (owner.updateHandler.hasPendingUpdate()) {
            SessionController.log("Recreating NewVersionDialog onActivityResumed");
            owner.updateHandler.showUpdate(activity, owner.localOptions.isSilentUpdate());
        }

        showOverlay(activity);
    }

    /**
     * Shows the overlay of the SDK's state on a resumed activity.
     */
    void showOverlay(Activity activity) {
        // The first matching branch wins, in this order: screenshot, session loading, stop
        // session, forced dot, then dot. The last branch attaches only while currentOverlay is
        // null, so a resume does not add a second dot.
        if (!(activity instanceof ProvideFeedbackActivity)) {
            ActivityCaptureCallback callback =
                    new ActivityCaptureCallback(this, activity);

            if (owner.isTakingScreenshot()) {
                com.lanviza.internal.overlay.OverlayManager.show(activity, com.lanviza.internal.overlay.OverlayManager.OverlayType.TAKE_SCREENSHOT, callback);
            } else if (owner.isSessionLoading()) {
                // show session loading view
                com.lanviza.internal.overlay.OverlayManager.show(activity, com.lanviza.internal.overlay.OverlayManager.OverlayType.SESSION_LOADING, callback);
                // While loading, the visible view is the loading overlay, and STOP_SESSION is
                // attached and kept as currentOverlay; the pending session is then started with
                // the stored config.
                owner.currentOverlay = com.lanviza.internal.overlay.OverlayManager.attach(activity, com.lanviza.internal.overlay.OverlayManager.OverlayType.STOP_SESSION, callback);
                owner.startPendingSession(activity.getApplicationContext(), owner.sessionConfig, true);

                // run once ProvideFeedbackActivity is resumed
                sessionLoadingRunnable = new ResumeSessionRunnable(this, activity, callback);
            } else if (owner.shouldShowStopSession()) {
                com.lanviza.internal.overlay.OverlayManager.show(activity, com.lanviza.internal.overlay.OverlayManager.OverlayType.STOP_SESSION, callback);
            } else if (owner.shouldForceBlinkingDot()) {
                com.lanviza.internal.overlay.OverlayManager.show(activity, com.lanviza.internal.overlay.OverlayManager.OverlayType.BLINKING_DOT, callback);
            } else if ((owner.currentOverlay == null) && owner.shouldShowBlinkingDot()) {
                owner.currentOverlay = com.lanviza.internal.overlay.OverlayManager.attach(activity, com.lanviza.internal.overlay.OverlayManager.OverlayType.BLINKING_DOT, callback);
            }
        } else {
            // ProvideFeedbackActivity itself gets no overlay; its resume only completes a deferred
            // session load, if one is queued.
            Runnable r = sessionLoadingRunnable;
            if (r != null) {
                r.run();
            }
        }
    }

    @Override
    public void onMessage(String message) {
        owner.handleMessage(message);
    }
}
