/*
 * Delegates screenshots to an outside provider. onMaskViews records the start time and tracker and
 * fires the trigger, and the provider later hands the image back through onBitmap, which forwards
 * it to the sink with the elapsed time. onBitmap depends on a preceding onMaskViews having set the
 * tracker. If the trigger throws, the fallback handler takes the screenshot instead.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.lanviza.Constants;
import com.lanviza.perf.PerfTracker;

import java.util.function.Consumer;

public class ExternalCaptureHandler implements MaskHandler {

    private final Runnable trigger;
    private final MaskHandler fallback;
    private final CaptureSink sink;
    /**
     * Only one capture is tracked at a time; a second onMaskViews before onBitmap overwrites this
     * value and the tracker.
     */
    private long startTime = 0;
    private PerfTracker currentTracker;

    public ExternalCaptureHandler(Runnable trigger, MaskHandler fallback, CaptureSink sink) {
        this.trigger = trigger;
        this.fallback = fallback;
        this.sink = sink;
    }

    @Override
    public void onMaskViews(View[] windowViews, PerfTracker perf) {
        try {
            startTime = System.currentTimeMillis();
            this.currentTracker = perf;
            currentTracker.setMethod(PerfTracker.Method.EXTERNAL);
            trigger.run();
        } catch (Throwable t) {
            Log.e(Constants.TAG, "Error during taking screenshots by external provider.", t);
            fallback.onMaskViews(windowViews, perf);
        }
    }

    @Override
    public void onMaskRects(Consumer<Consumer<Rect[]>> rectsConsumer) {}

    public void onBitmap(Bitmap bitmap) {

        currentTracker.finish();
        sink.onBitmap(bitmap, System.currentTimeMillis() - startTime);
    }

}
