/*
 * Turns the first capture outcome into a single listener callback. onMaskedBitmap or onBitmap with
 * a bitmap yields a ScreenshotResult; onError, a null bitmap, or the timeout armed by
 * scheduleTimeout yields null. All four paths lock the same monitor and set finished, so later
 * outcomes are dropped. Each path then runs the pending runnable, if one is set.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.lanviza.perf.PerfTracker;
import com.lanviza.perf.log.Level;
import com.lanviza.session.report.ReportSink;
import com.lanviza.util.view.ScreenshotResult;
import com.lanviza.view.util.ViewInfo;
import com.lanviza.view.util.ViewNode;

import java.util.List;
import java.util.Set;

// Notes:
// - onBitmap, onMaskedBitmap, and onError can be called from any thread
// - If an operation has timed out, a session is closed afterwards
// - They can be called more than once, only the first one is accepted
public class CaptureSession implements CaptureSink {
    /**
     * Delay used by scheduleTimeout, and also the value passed to TimeoutCallback.onTimeout.
     */
    private static final int TIMEOUT_MILLIS = 3000;
    private final ReportSink delegate;
    private final CaptureListener listener;
    /**
     * Timeout checks are posted here, so they run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScreenSource screenSource;
    /**
     * Guarded by this; once it is true, no further listener call is made.
     */
    private boolean finished = false;
    /**
     * Run and cleared by runPending: a runnable set before the outcome runs with the first
     * outcome, and one set afterwards runs with the next outcome call, if any.
     */
    private Runnable pendingRunnable;

    public CaptureSession(ScreenSource screenSource, ReportSink delegate, CaptureListener listener) {
        this.listener = listener;
        this.delegate = delegate;
        this.screenSource = screenSource;
    }

    /**
     * Callers hold the monitor, so the runnable runs under the lock, and clearing it afterwards
     * keeps it from running twice.
     */
    private void runPending() {
        if (pendingRunnable != null) {
            pendingRunnable.run();
            pendingRunnable = null;
        }
    }

    @Override
    public PerfTracker createPerfTracker() {
        return new PerfTracker(screenSource.getSource());
    }

    @Override
    public void report(Level kind, String message) {
        delegate.report(kind, message);
    }

    /**
     * Arms a one-shot check 3000 ms later. Each call posts another check, and a check that finds
     * finished already true only runs the pending runnable. Both timeout and listener may be null.
     */
    public void scheduleTimeout(final TimeoutCallback timeout) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This is the same monitor as the synchronized outcome methods, so a timeout and a
                // late bitmap can't both notify the listener.
                synchronized (CaptureSession.this) {
                    if (!finished) {
                        if(timeout != null)
                            timeout.onTimeout(TIMEOUT_MILLIS);

                        if(listener != null)
                            listener.onScreenshot(null);

                        finished = true;
                    }
                    runPending();
                }
            }
        }, TIMEOUT_MILLIS);
    }

    // Can be called from any thread
    @Override
    public synchronized void onMaskedBitmap(Bitmap bitmap, ViewNode rootViewNode, Set<String> textOnScreen, List<ViewInfo> viewInfo, long durationMillis) {
        if (!finished) {
            if (listener != null) {
                if (bitmap != null) {
                    // The listener gets the result of Bitmap.createBitmap along with rootViewNode;
                    // textOnScreen, viewInfo and durationMillis are not used here.
                    Bitmap copy = Bitmap.createBitmap(bitmap);
                    ScreenshotResult result = new ScreenshotResult(copy, rootViewNode);
                    listener.onScreenshot(result);
                } else {
                    listener.onScreenshot(null);
                }
            }
            finished = true;
        }
        runPending();
    }

    @Override
    public synchronized void onError(CaptureError error, long durationMillis) {
        if (!finished) {
            if (listener != null) {
                listener.onScreenshot(null);
            }
            finished = true;
        }
        runPending();
    }

    @Override
    public synchronized void onBitmap(Bitmap bm, long durationMillis) {
        if (!finished) {
            if (listener != null) {
                if (bm != null) {
                    Bitmap copy = Bitmap.createBitmap(bm);
                    // A raw bitmap comes with no view tree, so the result's root node is null.
                    ScreenshotResult result = new ScreenshotResult(copy, null);
                    listener.onScreenshot(result);
                } else {
                    listener.onScreenshot(null);
                }
            }
            finished = true;
        }
        runPending();
    }

    /**
     * Not synchronized; the runnable is picked up by whichever outcome call next reaches
     * runPending.
     */
    public void setPendingRunnable(Runnable runnable) {
        pendingRunnable = runnable;
    }
}
