/*
 * Waits for one draw of a window view and then schedules the copy. start posts TimeoutTask, and
 * the first onDraw posts CopyTask after DRAW_DELAY_MS plus PostDrawTask at once. pending, guarded
 * by lock, lets only the first of draw and timeout act.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;

class WindowDrawListener extends PixelCopyCapture.DrawListener {

    /**
     * The listener itself is the monitor, shared with TimeoutTask.
     */
    final PixelCopyCapture.DrawListener lock = this;
    boolean pending = true;
    private Runnable timeoutTask = new TimeoutTask(this);
    private Runnable copyTask = new CopyTask(this);
    private Runnable postTask = new PostDrawTask(this);
    final View view;
    final Window window;
    final Bitmap bitmap;
    final ViewSnapshotList snapshots;
    final long startTime;
    final PixelCopyCapture capture;

    WindowDrawListener(PixelCopyCapture capture, View view, Window window, Bitmap bitmap, ViewSnapshotList snapshots, long startTime) {
        this.capture = capture;
        this.view = view;
        this.window = window;
        this.bitmap = bitmap;
        this.snapshots = snapshots;
        this.startTime = startTime;
    }

    @Override
    public void start() {
        view.postDelayed(timeoutTask, PixelCopyCapture.TIMEOUT_MS);
    }

    @Override
    public void onDraw() {
        synchronized (lock) {
            if (pending) {
                pending = false;
                // The timeout task stays posted; when it runs it finds pending false and does
                // nothing.
                view.postDelayed(copyTask, PixelCopyCapture.DRAW_DELAY_MS);
                view.post(postTask);
            }
        }
    }
}
