/*
 * Converts GestureDetector callbacks into tap records that it hands to the interceptor's
 * recordTouch. A down event stores the touched view and the time, then posts a LongPressTimer that
 * sets longPressed after the system long-press timeout. Scrolls, flings, double-tap events and
 * every recorded tap cancel that timer and clear the stored view. The tracker reads the
 * interceptor's suspended and stopped flags and records nothing while either is set.
 */
package com.lanviza.capture;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanviza.model.ViewEvent;

/**
 * Turns detected gestures into tap records for the interceptor
 */
class GestureTracker extends GestureDetector.SimpleOnGestureListener {
    final WindowInterceptor interceptor;
    /**
     * Read once at construction; the timer posted in startPress runs this many milliseconds after
     * the down.
     */
    private final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private WindowInterceptor.CancelableRunnable pendingTimer;
    private View downView;

    /**
     * Package-visible so LongPressTimer can set it; onSingleTapConfirmed reads it to choose LONG
     * over SHORT.
     */
    boolean longPressed = false;

    private long downTime;

    GestureTracker(WindowInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    private void startPress(MotionEvent event) {
        this.downView = interceptor.findTouchedView(event);
        this.downTime = System.currentTimeMillis();
        this.pendingTimer = new LongPressTimer(this);
        // The no-argument Handler binds to the calling thread's Looper, so onDown must run on a
        // looper thread.
        new Handler().postDelayed(pendingTimer, longPressTimeout);
    }

    private void cancelPress() {
        if (pendingTimer != null) {
            // The posted runnable stays queued in the handler; cancel only turns its later run
            // into a no-op.
            pendingTimer.cancel();
            pendingTimer = null;
        }

        longPressed = false;
        downView = null;
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (interceptor.suspended || interceptor.stopped) {
            cancelPress();
            return true;
        }

        cancelPress();

        return true;
    }

    @Override

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (interceptor.suspended || interceptor.stopped) {
            cancelPress();
            return true;
        }

        cancelPress();

        return true;
    }

    @Override

    public boolean onDown(MotionEvent e) {
        if (interceptor.suspended || interceptor.stopped) {
            cancelPress();
            return true;
        }

        // Clearing first drops any timer left over from an earlier press before the new one is
        // posted.
        cancelPress();

        startPress(e);

        return true;
    }


    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        cancelPress();
        return true;
    }

    @Override

    public boolean onDoubleTap(MotionEvent e) {
        if (interceptor.suspended || interceptor.stopped) {
            cancelPress();
            return true;
        }

        // The record carries the view and time stored by the latest onDown, not values taken from
        // this event.
        interceptor.recordTouch(e, new WindowInterceptor.TouchRecord(ViewEvent.TapType.DOUBLE, downView, downTime));
        cancelPress();
        return true;
    }

    @Override

    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (interceptor.suspended || interceptor.stopped) {
            cancelPress();
            return true;
        }

        // LONG only if the timer ran before the tap was confirmed and no scroll, fling or new down
        // had cancelled it.
        interceptor.recordTouch(e, new WindowInterceptor.TouchRecord(longPressed ? ViewEvent.TapType.LONG : ViewEvent.TapType.SHORT, downView, downTime));
        cancelPress();
        return true;
    }
}
