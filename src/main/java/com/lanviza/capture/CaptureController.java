/*
 * Picks and drives the mask handler that captures the app's root views. The constructor configures
 * one CaptureHandler from the recorder's flags for the chosen mode. It makes that handler the
 * active callback, or wraps it in UnityMaskHandler when the class named by
 * ViewTypes.UNITY_PLAYER_CLASS loads and the SDK is below O. captureAndDeliver collects the root
 * views and hands them, with a fresh PerfTracker from the sink, to whichever callback is active.
 * setRunnableHandler can later swap in an ExternalCaptureHandler, which applyMasks and
 * deliverBitmap then reach.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lanviza.Constants;
import com.lanviza.config.Config;
import com.lanviza.recorder.SessionRecorder;
import com.lanviza.perf.PerfTracker;
import com.lanviza.util.constants.ViewTypes;
import com.lanviza.util.threading.ThreadUtils;
import com.lanviza.view.helpers.StatusBarHelper;

import java.util.function.Consumer;

public class CaptureController {
    public enum CaptureMode {
        SINGLE_USE,
        MULTIPLE_USE;

        /**
         * The name must match a constant exactly, e.g. "SINGLE_USE"; any other string makes
         * Enum.valueOf throw IllegalArgumentException, and null throws NullPointerException.
         */
        public static CaptureMode fromString(String name) {
            return Enum.valueOf(CaptureMode.class, name);
        }
    }

    /**
     * Starting value of callback; it ignores both calls, and each constructor branch replaces it.
     */
    private static MaskHandler noOpHandler = new MaskHandler() {
        @Override
        public void onMaskViews(View[] views, PerfTracker perf) { }

        @Override
        public void onMaskRects(Consumer<Consumer<Rect[]>> cb) {

        }
    };

    private MaskHandler callback = noOpHandler;
    /**
     * The configured CaptureHandler, kept so that setRunnableHandler can wrap the same instance
     * later.
     */
    private final MaskHandler screenshotHandler;
    private final CaptureSink sink;

    /**
     * Filled as a side effect of hasUnityPlayer and then handed to UnityMaskHandler.
     */
    private Class unityPlayerClass;
    private Class flutterPluginClass;

    public CaptureController(CaptureMode mode,
                             SessionRecorder recorder,
                             Config config,
                             ViewFilter filter,
                             CaptureSink sink) {

        CaptureHandler handler = new CaptureHandler(filter, sink);
        this.screenshotHandler = handler;

        // SINGLE_USE sets the secure-field, native-view, surface and text-field flags;
        // MULTIPLE_USE sets those plus the recorder rules, web view and image flags. Pixel copy is
        // on exactly when surfaces are not masked.
        switch (mode) {
            case SINGLE_USE:
                handler.setMaskText(recorder.isMaskSecureFields());
                handler.setMaskViews(recorder.isMaskNativeViews());
                handler.setUsePixelCopy(!recorder.isMaskSurfaces());
                handler.setMaskInputs(recorder.isMaskTextFields());
                break;

            case MULTIPLE_USE:
                handler.setMaskViews(recorder.getRules());
                handler.setMaskText(recorder.isMaskSecureFields());
                handler.setMaskViews(recorder.isMaskWebViews());
                handler.setMaskImages(recorder.isMaskImages());
                handler.setUsePixelCopy(!recorder.isMaskSurfaces());
                handler.setMaskViews(recorder.isMaskNativeViews());
                handler.setMaskInputs(recorder.isMaskTextFields());
                break;
        }

        // hasUnityPlayer must run before the UnityMaskHandler is built, because it is what fills
        // unityPlayerClass.
        if (hasUnityPlayer()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                callback = new UnityMaskHandler(unityPlayerClass, config, screenshotHandler, sink);
            } else {
                callback = handler;
            }
        } else {
            callback = handler;
        }
        this.sink = sink;
    }

    private boolean hasFlutterPlugin() {
        try {
            flutterPluginClass = Class.forName(ViewTypes.FLUTTER_PLUGIN_CLASS);
            Log.d(Constants.TAG, "lanvizaFlutterPluginClass was found.");
            return true;
        } catch (ClassNotFoundException ignored) { }
        return false;
    }

    /**
     * A ClassNotFoundException means the class is not on the classpath; the result is false and
     * unityPlayerClass keeps its earlier value.
     */
    private boolean hasUnityPlayer() {
        try {
            unityPlayerClass = Class.forName(ViewTypes.UNITY_PLAYER_CLASS);
            Log.d(Constants.TAG, "unityPlayerClass was found.");
            return true;
        } catch (ClassNotFoundException ignored) { }
        return false;
    }

    /**
     * With no root views the tracker is cleared and the sink still gets one onMaskedBitmap call
     * with nulls and a zero duration, so a sink waiting for an outcome gets one.
     */
    public void captureAndDeliver(boolean alreadyOnMainThread) {
        final PerfTracker perf = sink.createPerfTracker();
        final View[] views = StatusBarHelper.getRootViews();
        if (views == null || views.length == 0) {
            perf.clear();
            sink.onMaskedBitmap(null, null, null, null, 0L);
            return;
        }

        // When true, masking must run on the main thread: it runs inline if already there,
        // otherwise it is posted to the main looper and this method returns before it runs. When
        // false, it runs on the calling thread.
        if (alreadyOnMainThread) {
            if (ThreadUtils.isMainThread()) {
                callback.onMaskViews(views, perf);
            } else {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMaskViews(views, perf);
                    }
                });
            }
        } else {
            callback.onMaskViews(views, perf);
        }
    }

    /**
     * Replaces whichever handler was active, including UnityMaskHandler; only after this call does
     * deliverBitmap accept bitmaps.
     */
    public void setRunnableHandler(Runnable runnable) {
        this.callback = new ExternalCaptureHandler(runnable, screenshotHandler, sink);
    }

    /**
     * Goes to the handler active at call time, so the result differs before and after
     * setRunnableHandler.
     */
    public void applyMasks(Consumer<Consumer<Rect[]>> cb) {
        this.callback.onMaskRects(cb);
    }

    /**
     * Returns false, and drops the bitmap, unless setRunnableHandler has installed a
     * ExternalCaptureHandler.
     */
    public boolean deliverBitmap(Bitmap bitmap) {
        if (callback instanceof ExternalCaptureHandler) {
            ((ExternalCaptureHandler) callback).onBitmap(bitmap);
            return true;
        }
        return false;
    }
}
