/*
 * Produces a masked screenshot of the shown window views and hands it, with optional layout and
 * text data, to a CaptureSink. onMaskViews sizes the capture from the shown views and calls
 * captureScreenshot, which allocates one ARGB_8888 bitmap and picks one of three drawing paths.
 * The paths are a web-view pass when visible web views and hidden tags exist, PixelCopyCapture on
 * API 26+ when there are no web views and pixel copy is enabled, or a synchronous ViewMasker draw.
 * Each path reports through the shared CaptureCallback, which passes a result to the sink at most
 * once. The setters change the CaptureOptions that later captures and still-running ones read.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.Constants;
import com.lanviza.perf.PerfTracker;
import com.lanviza.perf.log.Level;
import com.lanviza.utils.Sanitizer;
import com.lanviza.view.util.ViewInfo;
import com.lanviza.view.util.ViewNode;
import com.lanviza.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class CaptureHandler implements MaskHandler {

    private final ViewFilter filter;
    private final CaptureSink sink;
    /**
     * Rect supplier set by onMaskRects; while it is null, PixelCopyCapture copies without extra
     * rect masks.
     */
    private Consumer<Consumer<Rect[]>> rectsConsumer = null;
    /**
     * Read when a masker is built and again in onCaptured, so changing the include flags while a
     * pixel copy is pending changes what that capture reports.
     */
    private CaptureOptions options = new CaptureOptions();

    public CaptureHandler(ViewFilter filter, CaptureSink sink) {
        this.filter = filter;
        this.sink = sink;
    }

    private void captureScreenshot(final int width, final int height, final ViewFilter filter, final List<View> views, final boolean forceLayout, final PerfTracker perf, final CaptureSink sink) {
        try {
            // Early exits report a null bitmap, null data and 0 ms, so the sink still hears back
            // for this call.
            if (views.isEmpty()) {
                sink.onMaskedBitmap(null, null, null, null, 0);
                return;
            }

            // Bitmap.createBitmap throws IllegalArgumentException for a zero or negative size, so
            // such sizes end here instead.
            if (width <= 0 || height <= 0) {
                sink.onMaskedBitmap(null, null, null, null, 0);
                return;
            }

            Bitmap screen;
            try {

                screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            } catch (OutOfMemoryError ex) {

                Log.e(Constants.TAG, Sanitizer.Messages.OUT_OF_MEMORY, ex);

                sink.onMaskedBitmap(null, null, null, null, 0);
                return;
            }

            // Only whether the count is above zero matters: a positive count enables the web pass
            // and rules out pixel copy below.
            final int webViewCount = ViewUtils.countVisibleViewsOfType(views, WebView.class);

            // Tags of web elements that must be hidden
            Set<String> webViewTags = filter.getHiddenTags();

            // Filled by whichever capture path runs and passed to the sink as is.
            ArrayList<ViewInfo> infos = new ArrayList<>();

            // Shared by all three paths. The synchronized methods and the finished flag make
            // onCaptured and onFailed mutually exclusive and one-shot, so late or duplicate
            // completions from asynchronous copies are ignored.
            CaptureCallback callback = new CaptureCallback() {
                private boolean finished = false;
                private Bitmap bitmap = screen;
                // The duration reported to the sink is measured from here, after the bitmap was
                // allocated.
                private long startTime = System.currentTimeMillis();

                @Override
                public void log(Level level, String msg) {
                    sink.report(level, msg);
                }

                @Override
                public synchronized Canvas newCanvas() {
                    Bitmap previous = bitmap;
                    bitmap = bitmap.copy(screen.getConfig(), true);
                    previous.recycle();
                    return new Canvas(bitmap);
                }

                @Override
                public synchronized void onCaptured() {
                    if (finished) {
                        return;
                    }
                    perf.finish();
                    finished = true;
                    // The layout tree and text set are built at completion time, so they reflect
                    // the views when the last copy finishes. They are computed even when the
                    // options then drop them.
                    Set<String> textOnScreen = new HashSet<>();
                    ViewNode layout = ViewUtils.buildTreeSnapshot(views, filter, width, height, textOnScreen);
                    sink.onMaskedBitmap(
                        bitmap,
                        options.includeLayout ? layout : null,
                        options.includeViewInfos ? textOnScreen : null,
                        infos,
                        System.currentTimeMillis() - startTime
                    );
                }

                @Override
                public synchronized void onFailed() {
                    if (finished) {
                        return;
                    }
                    perf.finish();
                    finished = true;
                    sink.onMaskedBitmap(null, null, null, null, 0);
                }
            };

            // This canvas draws into screen; PixelCopyResultListener draws its copied bitmap onto
            // it before reporting success.
            Canvas canvas = new Canvas(screen);

            // Web views with hidden tags are masked through a separate pass
            if (webViewCount > 0 && webViewTags.size() > 0) {
                perf.setMethod(PerfTracker.Method.LEGACY);
                ViewMasker masker = new ViewMasker(canvas, views, infos, filter, options.maskOptions());
                WebViewInfoGetter webviewInfoGetter = new WebViewInfoGetter(webViewTags, views, masker, callback);
                webviewInfoGetter.execute();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && webViewCount <= 0 && options.usePixelCopy) {
                perf.setMethod(PerfTracker.Method.PIXEL_COPY);
                PixelCopyCapture capture = new PixelCopyCapture(canvas, views, forceLayout, infos, filter, rectsConsumer, callback);
                capture.captureAll();
            } else {
                perf.setMethod(PerfTracker.Method.LEGACY);
                ViewMasker viewMasker = new ViewMasker(canvas, views, infos, filter, options.maskOptions());
                // The legacy draw is synchronous, so completion can be reported right away.
                viewMasker.draw(null);
                callback.onCaptured();
                callback.log(Level.I, "Took a screenshot with 0 hidden web elements");
            }

        } catch (Throwable e) {
            Log.e(Constants.TAG, Sanitizer.Messages.SCREENSHOT_FAILED, e);
            sink.onMaskedBitmap(null, null, null, null, 0);
        }
    }

    @Override
    public void onMaskViews(View[] windowViews, PerfTracker perf) {
        List<View> views = ViewUtils.getShownViews(windowViews);
        int width = ViewUtils.maxWidth(views);
        int height = ViewUtils.maxHeight(views);
        // forceLayout is true only when every window view was shown; PixelCopyCapture uses it to
        // force a layout before copying.
        captureScreenshot(width, height, filter, views, views.size() == windowViews.length, perf, sink);
    }

    @Override
    public void onMaskRects(Consumer<Consumer<Rect[]>> rectsConsumer) {
        // Only stored here; each PixelCopyCapture receives the value current at its creation, so a
        // change applies to later captures.
        this.rectsConsumer = rectsConsumer;
    }

    public void setMaskViews(boolean value) {
        this.options.maskViews = value;
    }
    public void setMaskText(boolean value) { this.options.maskText = value; }
    public void setMaskImages(boolean value) { this.options.maskImages = value; }
    public void setMaskInputs(boolean value) { this.options.maskInputs = value; }
    public void setIncludeViewInfos(boolean value) { this.options.includeViewInfos = value; }
    public void setIncludeLayout(boolean value) { this.options.includeLayout = value; }
    public void setUsePixelCopy(boolean value) { this.options.usePixelCopy = value; }



}
