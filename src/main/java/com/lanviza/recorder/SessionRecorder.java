package com.lanviza.recorder;

import com.lanviza.capture.MaskOptions;

import org.json.JSONObject;

/**
 * The recording settings the backend sent with the session (missing keys take the defaults
 * below), and whether the session is being recorded.
 */
public class SessionRecorder {
    private final float scale;
    private final int jpegQuality;
    private final long interval;
    private final int batchSize;
    private final boolean videoEnabled;
    private final boolean capturingTouches;
    private final boolean maskSecureFields;
    private final boolean maskTextFields;
    private final boolean maskNativeViews;
    private final boolean maskSurfaces;
    private final boolean maskWebViews;
    private final boolean maskImages;
    private final boolean rules;
    private final int maxShakeCount;
    private final MaskOptions maskOptions = new MaskOptions();
    private final boolean reportForeground;
    private final boolean feedbackVideo;
    /**
     * volatile, so a stop on one thread is seen by other threads calling isRecording or isActive.
     */
    private volatile boolean recording;

    public SessionRecorder(JSONObject settings) {
        // A missing key, or one that can't be read as this type, takes the default. A scale of 0.5
        // turns a 1080×1920 screen into 540×960.
        scale = (float) settings.optDouble("scale", 0.5);
        jpegQuality = settings.optInt("jpegQuality", 60);
        // 1000 ms gives one frame per second.
        interval = settings.optLong("interval", 1000);
        batchSize = settings.optInt("batchSize", 100);
        videoEnabled = settings.optBoolean("video", true);
        capturingTouches = settings.optBoolean("touches", true);
        // By default only secure fields are masked, not every text field.
        maskSecureFields = settings.optBoolean("maskSecureFields", true);
        maskTextFields = settings.optBoolean("maskTextFields", false);
        maskNativeViews = settings.optBoolean("maskNativeViews", false);
        maskSurfaces = settings.optBoolean("maskSurfaces", true);
        maskWebViews = settings.optBoolean("maskWebViews", false);
        maskImages = settings.optBoolean("maskImages", false);
        rules = settings.optBoolean("rules", true);
        reportForeground = settings.optBoolean("reportForeground", true);
        feedbackVideo = settings.optBoolean("feedbackVideo", true);
        maxShakeCount = settings.optInt("maxShakeCount", 5);
        // Only maskTextFields is copied into the mask options here. The other mask flags are read
        // through their getters.
        maskOptions.maskAllEditTexts = maskTextFields;
    }

    public void start() {
        recording = true;
    }

    public void stop() {
        recording = false;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Recording with video, so frames are being uploaded alongside the events.
     */
    public boolean isActive() {
        // Both must hold: a session recording without video is recording but not active.
        return recording && videoEnabled;
    }

    /** Factor applied to both sides of a frame, and to touch coordinates, before upload. */
    public float getScale() {
        return scale;
    }

    public int getJpegQuality() {
        return jpegQuality;
    }

    /** Milliseconds between two frames. */
    public long getInterval() {
        return interval;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isCapturingTouches() {
        return capturingTouches;
    }

    /** How many shake-to-feedback dialogs one session may show. */
    public int getMaxShakeCount() {
        return maxShakeCount;
    }

    public MaskOptions getMaskOptions() {
        return maskOptions;
    }

    public boolean isMaskSecureFields() {
        return maskSecureFields;
    }

    public boolean isMaskTextFields() {
        return maskTextFields;
    }

    public boolean isMaskNativeViews() {
        return maskNativeViews;
    }

    public boolean isMaskSurfaces() {
        return maskSurfaces;
    }

    public boolean isMaskWebViews() {
        return maskWebViews;
    }

    public boolean isMaskImages() {
        return maskImages;
    }

    /** Whether the app's hiding rules (its hidden views) apply to recorded frames. */
    public boolean getRules() {
        return rules;
    }

    /** Whether the app coming to the foreground is sent as an event (type 4). */
    public boolean shouldReportForeground() {
        return reportForeground;
    }

    /** Whether the feedback form offers a screen recording. */
    public Boolean isFeedbackVideoEnabled() {
        // A boxed primitive, so it is never null.
        return feedbackVideo;
    }
}
