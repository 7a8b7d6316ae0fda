package com.lanviza.screenshots.capture.masks;

import android.view.SurfaceView;

/**
 * Sets a surface that was made to draw for a capture back to not drawing.
 */
public class SurfaceViewRestorer implements Restorable {
    private final SurfaceView surfaceView;

    public SurfaceViewRestorer(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    @Override
    public void restore() {
        // Always sets true rather than a saved value, so use it only for surfaces that were not
        // drawing before.
        surfaceView.setWillNotDraw(true);
    }
}
