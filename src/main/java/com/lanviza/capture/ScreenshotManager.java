package com.lanviza.capture;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.core.Session;
import com.lanviza.events.EventQueue;
import com.lanviza.perf.PerfTracker;
import com.lanviza.perf.log.Level;
import com.lanviza.recorder.SessionRecorder;
import com.lanviza.view.util.ViewInfo;
import com.lanviza.view.util.ViewNode;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records the screen while a session runs. Every recorder interval (on the main thread) it takes
 * a frame through a MULTIPLE_USE CaptureController of which it is the sink, hands the frame to
 * ScreenshotTask on a worker thread and answers the task's listener; the next frame is only taken
 * once the previous one is done. A failed upload is sent once more with ScreenshotUploader.resend.
 * <p>
 * Create it once the backend has issued the session ({@link Session#start} has run), then call
 * {@link #start()}; {@link #stop()} ends it for good.
 */
public class ScreenshotManager implements CaptureSink, IntervalProvider, ScreenshotTask.ScreenshotListener {
    /**
     * The PerfTracker name shared by every frame of this recording.
     */
    private static final String SOURCE = "recording";

    private final Session session;
    private final SessionRecorder recorder;
    private final CaptureController controller;
    private final ScreenshotTask task;
    private final UploadStats uploadStats = new UploadStats();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so frames are processed and uploaded one at a time and in order. After
     * stop, execute throws.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            captureNext();
        }
    };

    /**
     * busy is set on the main thread and may be cleared from the worker's callbacks, so it is
     * volatile.
     */
    private volatile boolean busy;
    private volatile boolean stopped;
    /**
     * resent, captureTime and lastScreenshotTime belong to the one frame in flight, since busy
     * allows only one.
     */
    private boolean resent;
    private PerfTracker perfTracker;
    private long captureTime;
    private long lastScreenshotTime;
    private CaptureListener frameListener;

    /**
     * @param session    the started SDK context: backend session, recorder, encryptor, config
     *                   and current screen name
     * @param eventQueue where the view-tree, on-screen text and perf events go
     * @param filter     the views hidden from frames
     */
    public ScreenshotManager(Session session, EventQueue eventQueue, ViewFilter filter) {
        this.session = session;
        this.recorder = session.getOptions();
        // A MULTIPLE_USE controller with this manager as its sink. The CaptureSink callbacks below
        // come from it.
        this.controller = new CaptureController(CaptureController.CaptureMode.MULTIPLE_USE, recorder, session.getConfig(), filter, this);
        // A new Sequencer per recording, so frame numbers start again for each recording.
        this.task = new ScreenshotTask(session.getSession().getToken(), eventQueue, recorder, new Sequencer(), this);
        task.setNetworkClient(session.getSession().getNetworkClient());
        task.setEncryptor(session.getEncryptor());
        task.setCallbacks(this, uploadStats);
    }

    /** Hears each frame taken, on the worker thread before it is uploaded. */
    public void setFrameListener(CaptureListener frameListener) {
        this.frameListener = frameListener;
    }

    /** Takes the first frame one interval from now. */
    public void start() {
        // The first tick comes one interval from now. Each tick then schedules the next one.
        mainHandler.postDelayed(tick, getInterval());
    }

    public void stop() {
        // Set first, so that a tick already running and a failed upload both see the stop.
        stopped = true;
        mainHandler.removeCallbacks(tick);
        // shutdown lets the queued frame finish. Later process calls are rejected and clear busy.
        worker.shutdown();
        Log.d(Constants.TAG, "Screen recording stopped, " + uploadStats);
    }

    private void captureNext() {
        if (stopped) {
            return;
        }
        // While a frame is in flight the tick only reschedules. A slow upload therefore drops
        // ticks instead of queuing frames.
        if (!busy) {
            busy = true;
            // Each frame gets at most one resend.
            resent = false;
            // Kept so that a completed upload can record when its frame was taken.
            captureTime = System.currentTimeMillis();
            controller.captureAndDeliver(true);
        }
        // The tick is rescheduled even when busy, so recording continues after a slow frame.
        mainHandler.postDelayed(tick, getInterval());
    }

    private void process(final Bitmap bitmap, final ViewNode tree, final Set<String> texts, final List<ViewInfo> adViews) {
        // The tracker is read on the main thread, before the next createPerfTracker replaces the
        // field.
        final PerfTracker perf = perfTracker;
        try {
            // execute throws once stop has shut the worker down; the catch then clears busy so
            // nothing waits.
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    if (frameListener != null) {
                        frameListener.onScreenshot(new com.lanviza.util.view.ScreenshotResult(bitmap, tree));
                    }
                    task.setFrameData(session.getScreenName(), bitmap, null, tree, texts, adViews, lastScreenshotTime, perf);
                    task.run();
                }
            });
        } catch (Exception e) {
            // stopped meanwhile
            busy = false;
        }
    }

    private void frameDone() {
        // The task is reused for every frame, so its state is cleared before busy lets the next
        // frame start.
        task.reset();
        busy = false;
    }

    @Override
    public long getInterval() {
        // Read on every tick, so a changed recorder interval applies from the next frame.
        return recorder.getInterval();
    }

    @Override
    public PerfTracker createPerfTracker() {
        perfTracker = new PerfTracker(SOURCE);
        return perfTracker;
    }

    @Override
    public void report(Level kind, String message) {
        Log.d(Constants.TAG, kind + ": " + message);
    }

    @Override
    public void onMaskedBitmap(Bitmap bitmap, ViewNode rootViewNode, Set<String> textOnScreen, List<ViewInfo> viewInfo, long durationMillis) {
        process(bitmap, rootViewNode, textOnScreen, viewInfo);
    }

    @Override
    public void onError(CaptureError error, long durationMillis) {
        Log.d(Constants.TAG, "Frame capture failed: " + error);
        frameDone();
    }

    @Override
    public void onBitmap(Bitmap bm, long durationMillis) {
        // This bitmap comes without masking data, so the tree, texts and view infos are null.
        process(bm, null, null, null);
    }

    /**
     * This and the callbacks below end the frame without an upload, so the next tick can capture.
     */
    @Override
    public void onFrameError() {
        frameDone();
    }

    @Override
    public void onFrameMissing() {
        frameDone();
    }

    @Override
    public void onFrameUnchanged() {
        frameDone();
    }

    @Override
    public void onFrameSkipped() {
        frameDone();
    }

    @Override
    public void onBlankFrame() {
        frameDone();
    }

    @Override
    public void onRequestFailed(final ScreenshotUploader request) {
        // Null request, a resend already used, or a stopped recording each end the frame.
        if (request == null || resent || stopped) {
            frameDone();
            return;
        }
        resent = true;
        try {
            request.resend();
        } catch (GeneralSecurityException e) {
            // A resend that throws ends the frame like a failure.
            frameDone();
        }
    }

    @Override
    public void onUploadComplete() {
        // Only a completed upload moves lastScreenshotTime forward, to the time that frame was
        // taken.
        lastScreenshotTime = captureTime;
        frameDone();
    }

    @Override
    public boolean shouldSkipFrame() {
        // Frames are also skipped while the recorder is inactive; ticks go on but capture nothing.
        return stopped || !recorder.isActive();
    }

    /**
     * Counts the uploads of this recording.
     */
    public static class UploadStats {
        private int uploaded;
        private long bytes;
        private int failures;

        /**
         * The counters are updated from upload callbacks while toString may run on the thread
         * calling stop, so all three methods lock.
         */
        public synchronized void onSuccess(int byteCount) {
            uploaded++;
            bytes += byteCount;
        }

        public synchronized void onFailure() {
            failures++;
        }

        @Override
        public synchronized String toString() {
            return uploaded + " frames uploaded (" + bytes + " bytes), " + failures + " failed uploads";
        }
    }
}
