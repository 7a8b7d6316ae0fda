/*
 * Starts the PixelCopy for one window view once its WindowDrawListener has seen a draw and the
 * delay has passed. It copies a single large SurfaceView instead of the window when one exists,
 * and it counts the view as finished when the copy cannot be started.
 */
package com.lanviza.capture;

import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.lanviza.Constants;
import com.lanviza.view.util.ViewUtils;

import java.util.List;

class CopyTask implements Runnable {

    final WindowDrawListener listener;

    CopyTask(WindowDrawListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        // The decor view can be gone by the time the delayed task runs. The view then counts as
        // completed, and only the completion that reaches views.size() reports failure.
        if (listener.window.peekDecorView() == null) {
            if (listener.capture.completed.incrementAndGet() >= listener.capture.views.size()) {
                Log.d(Constants.TAG, "Window is not ready for pixel copy");
                listener.capture.callback.onFailed();
            }
            return;
        }

        try {

            List<SurfaceView> surfaceViewList = ViewUtils.findViewsOfType(listener.view, SurfaceView.class);
            // A surface copy is chosen only for exactly one SurfaceView covering more than
            // SURFACE_AREA_RATIO (0.8) of the screen; two surfaces, or one small surface, use the
            // window copy.
            if (surfaceViewList.size() == 1 && ViewUtils.getScreenAreaRatio(surfaceViewList.get(0)) > PixelCopyCapture.SURFACE_AREA_RATIO) {
                listener.capture.requestSurfaceCopy(surfaceViewList.get(0), listener.bitmap, listener.snapshots, listener.startTime);
            } else {
                listener.capture.requestWindowCopy(listener.window, listener.bitmap, listener.snapshots, listener.startTime);
            }

        } catch (IllegalArgumentException ex) {

            // PixelCopy.request throws IllegalArgumentException for an unusable source or bitmap;
            // that view is counted like any other finished view.
            if (listener.capture.completed.incrementAndGet() >= listener.capture.views.size()) {
                Log.d(Constants.TAG, "Illegal pixel copy request", ex);
                listener.capture.callback.onFailed();
            }
        }
    }
}
