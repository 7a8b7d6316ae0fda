/*
 * Captures window views with PixelCopy on API 26+ and masks hidden views in the copied pixels.
 * captureAll runs captureView for each view, which snapshots hidden subviews, allocates a bitmap
 * the size of the shared canvas and registers a WindowDrawListener. After the next draw, CopyTask
 * calls requestWindowCopy or requestSurfaceCopy, and PixelCopyResultListener masks the result and
 * draws it onto the canvas. Every path that finishes a view increments the shared completed
 * counter, and only the increment that reaches views.size() reports to the callback. stillValid
 * starts true and stays false once any snapshot has changed.
 */
package com.lanviza.capture;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.lanviza.Constants;
import com.lanviza.view.util.ImageLoader;
import com.lanviza.view.util.ViewInfo;
import com.lanviza.view.util.ViewUtils;
import com.lanviza.view.helpers.StatusBarHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class PixelCopyCapture {

    /**
     * How long WindowDrawListener waits for a draw before TimeoutTask counts the view as finished
     * and failed.
     */
    static final long TIMEOUT_MS = 1000;

    /**
     * Delay between the first observed draw and CopyTask starting the copy.
     */
    static final long DRAW_DELAY_MS = 64;

    /**
     * CopyTask switches to a surface copy only above this fraction of the screen area.
     */
    static final float SURFACE_AREA_RATIO = 0.8f;

    @SuppressLint("NewApi")
    abstract static class DrawListener implements ViewTreeObserver.OnDrawListener {
        public abstract void start();
    }

    enum CopyTarget {
        WINDOW, SURFACE;

        /**
         * Enum.valueOf throws IllegalArgumentException for any name other than WINDOW or SURFACE.
         */
        public static CopyTarget parse(String name) {
            return Enum.valueOf(CopyTarget.class, name);
        }
    }

    private final boolean forceLayout;
    private final ViewFilter filter;

    /**
     * When non-null, rects are fetched before each copy and again after it, and they are applied
     * only if both sets match.
     */
    final Consumer<Consumer<Rect[]>> rectsConsumer;

    private final List<ViewInfo> infos;
    /**
     * One list shared by every view of this capture, so each view's result listener masks and
     * validates the hidden views of all views, not only its own.
     */
    private final ViewSnapshotList snapshots = new ViewSnapshotList();
    final Canvas canvas;
    final List<View> views;
    /**
     * Counts finished views across timeouts, copy errors and results; compared against
     * views.size() to find the last one.
     */
    AtomicInteger completed = new AtomicInteger(0);
    /**
     * Updated by PixelCopyResultListener; once false it never turns true again, because
     * compareAndSet expects true.
     */
    AtomicBoolean stillValid = new AtomicBoolean(true);
    final CaptureCallback callback;

    public PixelCopyCapture(Canvas canvas, List<View> views, boolean forceLayout, List<ViewInfo> infos, ViewFilter viewFilter, Consumer<Consumer<Rect[]>> rectsConsumer, CaptureCallback callback) {
        this.canvas = canvas;
        this.views = views;
        this.forceLayout = forceLayout;
        this.infos = infos;
        this.filter = viewFilter;
        this.rectsConsumer = rectsConsumer;
        this.callback = callback;
    }

    private void captureView(final Canvas canvas, final ViewFilter filter, final View view) {

        final Window window = StatusBarHelper.getWindow(view);
        if (window != null) {
            final View windowDecorView = window.peekDecorView();
            if (windowDecorView != null) {

                // Each hidden subview is snapshotted and invalidated so its bounds and ancestors
                // can be checked against the copy; layout is forced only when every window view
                // was shown.
                for (Integer hiddenViewId : filter.getHiddenIds()) {
                    List<View> hiddenSubViews = ViewUtils.findViewsByIdOrdered(view, hiddenViewId);
                    for (View hiddenView : hiddenSubViews) {
                        snapshots.add(new ViewSnapshot(hiddenView));
                        if (forceLayout) {
                            hiddenView.forceLayout();
                        }
                        hiddenView.invalidate();
                    }
                }

                final long time = System.currentTimeMillis();
                // Each view gets its own bitmap the size of the canvas, because each PixelCopy
                // request writes into a separate bitmap.
                final Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The view is invalidated so that a draw follows. The listener catches that
                    // draw, and start() arms the timeout in case no draw comes.
                    DrawListener listener = createDrawListener(window, view, bitmap, snapshots, time);
                    if (forceLayout) {
                        view.forceLayout();
                    }
                    view.invalidate();
                    view.getViewTreeObserver().addOnDrawListener(listener);
                    listener.start();
                } else if (completed.incrementAndGet() >= views.size()) {
                    Log.d(Constants.TAG, "Api level error for pixel copy");
                    callback.onFailed();
                }
            } else if (completed.incrementAndGet() >= views.size()) {
                Log.d(Constants.TAG, "Window is not ready for pixel copy");
                callback.onFailed();
            }
        } else if (completed.incrementAndGet() >= views.size()) {
            Log.d(Constants.TAG, "Window is not ready for pixel copy");
            callback.onFailed();
        }
    }

    @SuppressLint("NewApi")
    private DrawListener createDrawListener(Window window, View view, Bitmap bitmap, ViewSnapshotList snapshots, long time) {
        return new WindowDrawListener(this, view, window, bitmap, snapshots, time);
    }

    @SuppressLint("NewApi")
    synchronized void requestWindowCopy(final Window window, final Bitmap bitmap, final ViewSnapshotList snapshots, final long time) {
        // Without a rect supplier the copy starts at once with no rects; the result listener runs
        // on the main looper.
        if (this.rectsConsumer == null) {
            PixelCopy.request(window, bitmap, createCopyListener(bitmap, snapshots, null, time, CopyTarget.WINDOW), new Handler(Looper.getMainLooper()));
        } else {
            // With a rect supplier the copy waits for the rects and passes them on as oldRects, so
            // the result listener can compare them with the rects fetched after the copy.
            this.rectsConsumer.accept(new Consumer<Rect[]>() {
                @Override
                public void accept(Rect[] rects) {
                    PixelCopy.request(window, bitmap, createCopyListener(bitmap, snapshots, rects, time, CopyTarget.WINDOW), new Handler(Looper.getMainLooper()));
                }
            });
        }
    }

    @SuppressLint("NewApi")
    synchronized void requestSurfaceCopy(final SurfaceView surface, final Bitmap bitmap, final ViewSnapshotList snapshots, final long time) {
        if (this.rectsConsumer == null) {
            PixelCopy.request(surface, bitmap, createCopyListener(bitmap, snapshots, null, time, CopyTarget.SURFACE), new Handler(Looper.getMainLooper()));
        } else {
            this.rectsConsumer.accept(new Consumer<Rect[]>() {
                @Override
                public void accept(Rect[] rects) {
                    PixelCopy.request(surface, bitmap, createCopyListener(bitmap, snapshots, rects, time, CopyTarget.SURFACE), new Handler(Looper.getMainLooper()));
                }
            });
        }
    }

    /**
     * Paints over the bounds recorded when each snapshot was taken, not the view's current
     * position.
     */
    void maskSnapshots(Bitmap bitmap, ViewSnapshotList snapshots) {
        for (ViewSnapshot snapshot : snapshots) {
            ImageLoader.maskRect(bitmap, snapshot.bounds);
        }
    }

    void maskRects(Bitmap bitmap, Rect[] rects) {
        for (Rect rect : rects) {
            ImageLoader.maskRect(bitmap, rect);
        }
    }

    @SuppressLint("NewApi")
    private PixelCopy.OnPixelCopyFinishedListener createCopyListener(Bitmap bitmap, ViewSnapshotList snapshots, Rect[] oldRects, long time, CopyTarget target) {
        return new PixelCopyResultListener(this, oldRects, time, snapshots, bitmap, target);
    }

    /**
     * infos is filled synchronously here, independent of when each copy finishes.
     */
    public void captureAll() {
        for (View view : views) {
            captureView(canvas, filter, view);
            infos.addAll(ViewUtils.getViewInfos(view));
        }
    }
}
