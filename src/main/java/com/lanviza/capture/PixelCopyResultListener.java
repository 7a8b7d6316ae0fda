/*
 * Handles the outcome of one PixelCopy request and decides whether the copied pixels can be used.
 * With a rect supplier it fetches rects a second time and compares them with those taken before
 * the copy. It then masks the bitmap and updates the shared completed count. For the last finished
 * view it either draws the bitmap onto the capture's canvas and reports success, or reports
 * failure.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.PixelCopy;

import com.lanviza.Constants;
import com.lanviza.perf.log.Level;
import com.lanviza.view.util.ViewUtils;

import java.util.function.Consumer;

class PixelCopyResultListener implements PixelCopy.OnPixelCopyFinishedListener {

    /**
     * Rects fetched before the copy; null when there is no supplier.
     */
    final Rect[] oldRects;
    final long startTime;
    final ViewSnapshotList snapshots;
    final Bitmap bitmap;
    final PixelCopyCapture.CopyTarget target;

    final PixelCopyCapture capture;

    PixelCopyResultListener(PixelCopyCapture capture, Rect[] oldRects, long time, ViewSnapshotList snapshots, Bitmap bitmap, PixelCopyCapture.CopyTarget target) {
        this.capture = capture;
        this.oldRects = oldRects;
        this.startTime = time;
        this.snapshots = snapshots;
        this.bitmap = bitmap;
        this.target = target;
    }

    final void handleResult(final int result, final Rect[] oldRects, final Rect[] newRects) {
        // Locks the capture, so results for different views update stillValid and masks one at a
        // time.
        synchronized (capture) {

            long now = System.currentTimeMillis();

            try {

                boolean areEqual = ViewUtils.rectsEqual(oldRects, newRects);

                // allVisible is evaluated on every result before the compare, but its value is
                // stored only while stillValid is true. For example, true with a moved hidden view
                // becomes false and masking is skipped, and every later result then finds false
                // and also skips masking.
                if (capture.stillValid.compareAndSet(true, snapshots.allVisible()) && capture.stillValid.get()) {
                    // Supplier rects are masked only when they are the same before and after the
                    // copy.
                    if (areEqual && newRects != null) {
                        capture.maskRects(bitmap, newRects);
                    }
                    capture.maskSnapshots(bitmap, snapshots);
                }

                // Only the result whose increment reaches views.size() reports; earlier results
                // only mask their own bitmap.
                if (capture.completed.incrementAndGet() >= capture.views.size()) {
                    if (result != PixelCopy.SUCCESS) {
                        Log.d(Constants.TAG, "PixelCopy Result Error " + (now - startTime));
                        capture.callback.log(Level.I, "PixelCopy result error " + result + ", time: " + (now - startTime));
                        capture.callback.onFailed();
                    } else {
                        // Success needs both unchanged rects and snapshots that stayed valid;
                        // otherwise the frame is dropped with onFailed.
                        if (areEqual && capture.stillValid.get()) {
                            String pixelCopySource = target == PixelCopyCapture.CopyTarget.WINDOW ? "window" : "window with surface(s)";
                            String message = "Took a screenshot with " + capture.views.size() + " " + pixelCopySource + ", " + snapshots.size() + " hidden views, time: " + (now - startTime);
                            capture.callback.log(Level.I, message);
                            // This is the only place a copied bitmap is drawn onto the shared
                            // canvas, at the origin, and it is this last result's bitmap.
                            capture.canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
                            capture.callback.onCaptured();
                        } else {
                            capture.callback.log(Level.I, "Skipping invalid screenshot, time: " + (now - startTime));
                            capture.callback.onFailed();
                        }
                    }
                }
            } catch (Throwable t) {

                // A throw while masking still counts the view, so the capture can finish.
                if (capture.completed.incrementAndGet() >= capture.views.size()) {
                    Log.d(Constants.TAG, "Draw error during pixel copy " + (now - startTime), t);
                    capture.callback.onFailed();
                }
            }
        }
    }

    public void onPixelCopyFinished(final int result) {

        // Without a supplier, or when the copy had no pre-copy rects, the result is handled with
        // no rects.
        if (capture.rectsConsumer == null || oldRects == null) {
            handleResult(result, null, null);
            return;
        }

        if (capture.rectsConsumer != null) {
            // Fetches rects again after the copy; handleResult then compares them with oldRects.
            capture.rectsConsumer.accept(new Consumer<Rect[]>() {
                @Override
                public void accept(Rect[] newRects) {
                    handleResult(result, oldRects, newRects);
                }
            });
        } else {
            if (capture.completed.incrementAndGet() >= capture.views.size()) {
                long now = System.currentTimeMillis();
                Log.d(Constants.TAG, "Draw error during external capture " + (now - startTime));
                capture.callback.onFailed();
            }
        }
    }
}
