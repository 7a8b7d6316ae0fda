/*
 * Runs once, on the next resumed activity after a capture starts. It resets the owner's overlays,
 * then attaches a blinking dot when the owner wants one, or clears currentOverlay, and finally
 * unregisters itself from the tracker.
 */
package com.lanviza.engine;

class PendingCaptureRunnable implements Runnable {
    final ActivityCaptureCallback callback;
    final com.lanviza.internal.overlay.OverlayManager.OverlayListener listener;

    PendingCaptureRunnable(ActivityCaptureCallback callback, com.lanviza.internal.overlay.OverlayManager.OverlayListener listener) {
        this.callback = callback;
        this.listener = listener;
    }

    public void run() {
        callback.tracker.owner.resetOverlays();
        if (callback.tracker.owner.shouldShowBlinkingDot()) {
            // The dot goes on the activity where the capture was tapped, which is held by the
            // callback, not on the activity whose resume triggered this.
            callback.tracker.owner.currentOverlay = com.lanviza.internal.overlay.OverlayManager.attach(
                    callback.activity, com.lanviza.internal.overlay.OverlayManager.OverlayType.BLINKING_DOT, listener);
        } else {
            callback.tracker.owner.currentOverlay = null;
        }
        callback.tracker.pendingCaptureRunnable = null;
    }
}
