/*
 * Strategy the capture controller calls, either to mask and capture given root views or to supply
 * mask rectangles.
 */
package com.lanviza.capture;

import android.graphics.Rect;
import android.view.View;

import com.lanviza.perf.PerfTracker;

import java.util.function.Consumer;

public interface MaskHandler {
    void onMaskViews(View[] views, PerfTracker perf);
    void onMaskRects(Consumer<Consumer<Rect[]>> cb);
}
