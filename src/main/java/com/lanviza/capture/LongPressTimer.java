package com.lanviza.capture;

/**
 * Marks the current press as a long press unless cancelled first
 */
class LongPressTimer implements WindowInterceptor.CancelableRunnable {
    final GestureTracker tracker;
    private boolean cancelled;

    LongPressTimer(GestureTracker tracker) {
        this.tracker = tracker;
        this.cancelled = false;
    }


    @Override
    public void run() {
        if (!cancelled) {
            tracker.longPressed = true;
        }
    }

    @Override
    public void cancel() {
        this.cancelled = true;
    }
}
