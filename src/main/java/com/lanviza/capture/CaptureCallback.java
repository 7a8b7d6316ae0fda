package com.lanviza.capture;

import android.graphics.Canvas;

import com.lanviza.perf.log.Level;

/**
 * Completion of one capture: onCaptured or onFailed ends it.
 */
interface CaptureCallback {
    void log(Level level, String msg);

    /**
     * A canvas on a fresh copy of the capture so far; the copy is what onCaptured reports.
     */
    Canvas newCanvas();

    /**
     * Called once the drawing on newCanvas's copy is done; that copy is what gets reported.
     */
    void onCaptured();

    void onFailed();
}
