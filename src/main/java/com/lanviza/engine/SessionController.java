package com.lanviza.engine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.lanviza.Constants;
import com.lanviza.FeedbackVerifier;
import com.lanviza.capture.ScreenshotManager;
import com.lanviza.capture.CaptureListener;
import com.lanviza.capture.NodeBuilder;
import com.lanviza.capture.ViewFilter;
import com.lanviza.capture.WindowInterceptor;
import com.lanviza.config.Config;
import com.lanviza.core.ActivityProvider;
import com.lanviza.core.Feature;
import com.lanviza.crash.CrashReportSender;
import com.lanviza.crash.ScreenshotSender;
import com.lanviza.engine.feedback.FeedbackManager;
import com.lanviza.engine.update.UpdateHandler;
import com.lanviza.engine.update.UpdateListener;
import com.lanviza.engine.update.UpdateManager;
import com.lanviza.events.EventQueue;
import com.lanviza.internal.overlay.OverlayManager;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.RequestParams;
import com.lanviza.network.client.NetworkClient;
import com.lanviza.recorder.SessionRecorder;
import com.lanviza.util.view.ScreenshotResult;
import com.lanviza.utils.crypto.Encryptor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The engine: the app creates it with its Application and a Config; it follows the app's
 * activities, starts and stops sessions (events, frames, input, shake to feedback) and shows the
 * overlays and the update offer.
 */
public class SessionController implements UpdateListener {
    final Application application;
    final Config sessionConfig;
    /**
     * Holds the same Config object as sessionConfig.
     */
    final Config localOptions;
    final com.lanviza.core.Session session;
    final ActivityLifecycleTracker tracker;
    final ActivityProvider activityTracker = new ActivityProvider();
    final EventQueue eventQueue = new EventQueue();
    final UpdateHandler updateHandler = new UpdateManager(this);
    final FeedbackManager feedbackManager;
    final ViewFilter viewFilter = new ViewFilter();
    final List<Feature> features = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The backend's settings; defaults until a session brings its own. */
    SessionRecorder serverOptions = new SessionRecorder(new JSONObject());
    /** The running session's recorder; null before the first session. */
    SessionRecorder recorder;
    /** Set while a session records; follows the activities for it. */
    Recording lifecycleObserver;
    /** The overlay attached for the recording state, if any. */
    View currentOverlay;
    private boolean sessionLoading;

    public SessionController(Application application, Config config) {
        this.application = application;
        this.sessionConfig = config;
        this.localOptions = config;
        this.session = new com.lanviza.core.Session(application, config);
        this.feedbackManager = new FeedbackManager(activityTracker, session, application,
                (SensorManager) application.getSystemService(Context.SENSOR_SERVICE));
        feedbackManager.setOptions(config.getFeedbackOptions());
        // Gets every recorded frame through the features loop in onSessionStarted.
        features.add(new ScreenshotSender(session));
        eventQueue.setStoragePath(session.getStoragePath());
        this.tracker = new ActivityLifecycleTracker(this);
        // Nothing here unregisters it, so activities are followed whether or not a session runs.
        application.registerActivityLifecycleCallbacks(tracker);
    }

    static void log(String message) {
        Log.d(Constants.TAG, message);
    }

    public com.lanviza.core.Session getSession() {
        return session;
    }

    /**
     * The views, ids and web-element tags the app hides here are masked in the recorded frames.
     */
    public ViewFilter getViewFilter() {
        return viewFilter;
    }

    /**
     * The session's events; enableOfflineMode() before a session starts saves its batches instead.
     */
    public EventQueue getEventQueue() {
        return eventQueue;
    }

    /**
     * The app's own check of the feedback form, used instead of the default one.
     */
    public void setFeedbackVerifier(FeedbackVerifier verifier) {
        feedbackManager.setVerifier(verifier);
    }

    /**
     * Asks the backend for a session and starts recording once it is issued.
     *
     * @param recordScreen whether frames of the screen are recorded besides the events
     */
    public void startSession(final Context context, final Config config, final boolean recordScreen) {
        // One request at a time: a call while one is loading or a session records is ignored, not
        // queued.
        if (sessionLoading || isRecording()) {
            return;
        }
        sessionLoading = true;

        final NetworkClient backend = new NetworkClient(config.getBackendUrl());
        RequestParams params = new RequestParams();
        params.put("token", config.getAppToken());
        params.put("packageName", session.getPackageName());
        params.put("appVersion", session.getAppVersion());
        params.put("deviceData", session.getDeviceInfo());
        backend.startSession(params, new HttpCallback() {
            @Override
            public void onSuccess(final String response) {
                // Starting the session touches activities and overlays, so the reply is handled on
                // the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onSessionStarted(context, config, backend, new JSONObject(response), recordScreen);
                        } catch (JSONException e) {
                            // A reply that is not JSON or lacks sessionToken starts nothing; the
                            // flag is still cleared below, so startSession can be retried.
                            Log.e(Constants.TAG, "Bad session reply", e);
                        }
                        sessionLoading = false;
                    }
                });
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sessionLoading = false;
                    }
                });
            }
        });
    }

    /**
     * Starts the session the feedback form asked for (a screen recording).
     */
    public void startPendingSession(Context context, Config config, boolean recordScreen) {
        startSession(context, config, recordScreen);
    }

    private void onSessionStarted(Context context, Config config, NetworkClient backend, JSONObject reply,
                                  boolean recordScreen) throws JSONException {
        // The collector client is built on the backend URL; its collectorUrl is the reply's
        // collector, or the backend URL when that is absent.
        NetworkClient collector = new NetworkClient(config.getBackendUrl());
        String collectorUrl = reply.optString("collector", config.getBackendUrl());
        collector.collectorUrl = collectorUrl;
        // Backend timestamp minus device now, e.g. 1000500 - 1000000 = 500 ms; 0 without a
        // timestamp.
        long clockOffset = reply.has("timestamp") ? reply.getLong("timestamp") - System.currentTimeMillis() : 0;
        Session backendSession = new Session(reply.getString("sessionToken"), reply.optString("sessionUrl"),
                reply.optString("identifier"), new Session.Collector(collectorUrl), collector, clockOffset);

        JSONObject settings = reply.optJSONObject("settings");
        // Without settings the recorder runs on the defaults of an empty JSON object.
        recorder = new SessionRecorder(settings != null ? settings : new JSONObject());
        // This session's settings stay in serverOptions after it stops.
        serverOptions = recorder;
        // No encryptionKey means no Encryptor; the key arrives Base64-encoded.
        String key = settings != null ? settings.optString("encryptionKey", null) : null;
        Encryptor encryptor = key != null ? new Encryptor(Base64.decode(key, Base64.DEFAULT), true) : null;
        session.start(backendSession, recorder, encryptor);
        recorder.start();
        log("Session started: " + backendSession.getUrl());

        eventQueue.setRecorder(recorder);
        eventQueue.start(backendSession);
        eventQueue.startUploader();

        // Stays null without screen recording; the Recording then only intercepts windows.
        ScreenshotManager screenshots = null;
        if (recordScreen) {
            screenshots = new ScreenshotManager(session, eventQueue, viewFilter);
            screenshots.setFrameListener(new CaptureListener() {
                @Override
                public void onScreenshot(ScreenshotResult result) {
                    // Frames go to every feature with the application context, not an activity.
                    for (Feature feature : features) {
                        feature.onScreenshot(application, result);
                    }
                }
            });
            screenshots.start();
        }
        // The activity resumed before the reply gets no resume callback for this recording, so it
        // is intercepted here.
        lifecycleObserver = new Recording(screenshots);
        lifecycleObserver.onResumed();
        Activity resumed = activityTracker.getCurrentActivity();
        if (resumed != null) {
            // the activity resumed before the session was issued: it gets its overlay now
            tracker.showOverlay(resumed);
        }
        feedbackManager.startShakeListening();

        JSONObject update = reply.optJSONObject("update");
        if (update != null) {
            // The offer is shown at once only when an activity is resumed and parsing left it
            // pending.
            updateHandler.parseUpdate(update);
            Activity activity = activityTracker.getCurrentActivity();
            if (activity != null && updateHandler.hasPendingUpdate()) {
                updateHandler.showUpdate(activity, localOptions.isSilentUpdate());
            }
        }

        // Features start after recording and shake listening are running, with the caller's
        // context.
        for (Feature feature : features) {
            feature.onStart(context);
        }
        // Stored crash reports go out through the backend client, not the collector.
        new CrashReportSender(backend, session.getStoragePath()).sendStoredReports();
    }

    /**
     * Stops recording, input capture, shake listening and the event queue. When the feedback form
     * asked for this recording, the form comes back.
     */
    public void stopSession() {
        // A call before any session is tolerated: recorder and observer may still be null.
        if (recorder != null) {
            recorder.stop();
        }
        if (lifecycleObserver != null) {
            lifecycleObserver.stop();
            lifecycleObserver = null;
        }
        feedbackManager.stopShakeListening();
        eventQueue.shutdown();
        session.stop();
        resetOverlays();
        log("Session stopped");

        // Checked after the overlays are removed, so the form comes back over a screen without
        // them.
        if (feedbackManager.isVideoRequested()) {
            feedbackManager.onShakeAutomatic(false);
        }
    }

    /**
     * Takes the screenshot the feedback form asked for and brings the form back with it.
     */
    public void startCapture() {
        // the overlays must not be in the screenshot
        resetOverlays();
        feedbackManager.onShakeAutomatic(true);
    }

    boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    boolean isTakingScreenshot() {
        return feedbackManager.isScreenshotRequested();
    }

    boolean isSessionLoading() {
        // Reads the feedback form's video request, not sessionLoading: asked for, but no recording
        // yet.
        return feedbackManager.isVideoRequested() && !isRecording();
    }

    boolean shouldShowStopSession() {
        return feedbackManager.isVideoRequested() && isRecording();
    }

    /**
     * A dot was attached on an earlier activity, so this one gets its own.
     */
    boolean shouldForceBlinkingDot() {
        return isRecording() && currentOverlay != null;
    }

    boolean shouldShowBlinkingDot() {
        return isRecording();
    }

    void resetOverlays() {
        OverlayManager.removeAll();
        // Cleared with the views, so shouldForceBlinkingDot is false until an overlay is attached
        // again.
        currentOverlay = null;
    }

    void onAppForeground() {
        log("App in foreground");
    }

    void onAppBackground() {
        // what was recorded so far goes out before the app may be killed
        eventQueue.flush();
    }

    void handleMessage(String message) {
        log("Message from host: " + message);
    }

    @Override
    public void onUpdateResult(int result) {
        log("Update result " + result);
        // The app's listener is optional; the result is logged either way.
        if (localOptions.getUpdateListener() != null) {
            localOptions.getUpdateListener().onUpdateResult(result);
        }
    }

    /**
     * What one recording runs: the frame recorder and the interceptors of the resumed windows.
     */
    final class Recording {
        private final ScreenshotManager screenshots;
        // weak, so a destroyed activity's interceptor and window can go before the recording stops
        private final Set<WindowInterceptor> interceptors = Collections.newSetFromMap(new WeakHashMap<WindowInterceptor, Boolean>());
        private final NodeBuilder nodeBuilder = new NodeBuilder();
        /**
         * The interceptor of the resumed window; a pause suspends only this one.
         */
        private WindowInterceptor current;

        Recording(ScreenshotManager screenshots) {
            this.screenshots = screenshots;
        }

        void onStarted() {
            // nothing to record before the activity's window is resumed
        }

        void onResumed() {
            Activity activity = activityTracker.getCurrentActivity();
            if (activity == null) {
                return;
            }
            // The activity's simple class name, e.g. MainActivity.
            session.setScreenName(activity.getClass().getSimpleName());
            // install may return null; that window is then not recorded.
            current = WindowInterceptor.install(activity.getWindow().getDecorView(), eventQueue, recorder, nodeBuilder);
            if (current != null) {
                current.resume();
                interceptors.add(current);
            }
        }

        void onPaused() {
            if (current != null) {
                current.suspend();
            }
        }

        void onStopped() {
            // Events recorded so far are sent each time an activity stops.
            eventQueue.flush();
        }

        void stop() {
            // Null when the session records no screen.
            if (screenshots != null) {
                screenshots.stop();
            }
            for (WindowInterceptor interceptor : interceptors) {
                interceptor.stop();
            }
            interceptors.clear();
        }
    }
}
