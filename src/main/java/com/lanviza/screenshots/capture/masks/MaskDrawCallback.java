package com.lanviza.screenshots.capture.masks;

import android.graphics.Canvas;

/**
 * Draws onto the capture canvas; callback, when given, draws the views and is called from here.
 */
public interface MaskDrawCallback {
    /**
     * callback may be null. The implementation decides whether its own drawing goes before or
     * after the callback's.
     */
    void draw(Canvas canvas, MaskDrawCallback callback);
}
