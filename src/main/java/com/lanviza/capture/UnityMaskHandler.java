package com.lanviza.capture;

import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.View;

import com.lanviza.config.Config;
import com.lanviza.perf.PerfTracker;
import com.lanviza.view.util.ViewUtils;

import java.util.List;
import java.util.function.Consumer;

/**
 * Captures Unity apps below API 26, where the game's surface cannot be copied with the window:
 * while a shown Unity player's surface holds no frame the capture is reported as an error,
 * otherwise the view handler captures (its masking covers the game surface).
 */
class UnityMaskHandler implements MaskHandler {

    private final Class unityPlayerClass;
    private final MaskHandler viewHandler;
    private final CaptureSink sink;

    UnityMaskHandler(Class unityPlayerClass, Config config, MaskHandler viewHandler, CaptureSink sink) {
        this.unityPlayerClass = unityPlayerClass;
        this.viewHandler = viewHandler;
        this.sink = sink;
    }

    @Override
    public void onMaskViews(View[] views, PerfTracker perf) {
        long start = System.currentTimeMillis();
        for (View root : views) {
            List<View> players = ViewUtils.findViewsOfType(root, unityPlayerClass);
            for (View player : players) {
                // Hidden players are skipped, since their surfaces are not in the frame.
                if (!player.isShown()) {
                    continue;
                }
                for (SurfaceView surface : ViewUtils.findViewsOfType(player, SurfaceView.class)) {
                    // An invalid surface holds no frame yet. One such surface fails the whole
                    // capture.
                    if (!surface.getHolder().getSurface().isValid()) {
                        // The tracker is finished here because viewHandler, which would otherwise
                        // get it, is not called.
                        perf.finish();
                        sink.onError(CaptureError.SURFACE_NOT_READY, System.currentTimeMillis() - start);
                        return;
                    }
                }
            }
        }
        // Reached only when there is no shown player or every shown player's surfaces are valid.
        viewHandler.onMaskViews(views, perf);
    }

    @Override
    public void onMaskRects(Consumer<Consumer<Rect[]>> cb) {
        // The mask rects come from the view handler unchanged.
        viewHandler.onMaskRects(cb);
    }
}
