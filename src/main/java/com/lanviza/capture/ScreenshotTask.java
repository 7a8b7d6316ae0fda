/*
 * Processes one screenshot frame and uploads it. setFrameData loads the frame and its view data.
 * run turns a raw frame into a bitmap when one is given, and drops frames that are missing or
 * similar to the last snapshot. uploadFrame then scales and JPEG-encodes the frame, queues
 * view-tree and text events, and sends the image through a ScreenshotUploader. Results go to the
 * ScreenshotListener, so setCallbacks, setNetworkClient and setFrameData must come before run. The
 * buffer, the sequencer and the last snapshot carry over between runs.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.lanviza.Constants;
import com.lanviza.recorder.SessionRecorder;
import com.lanviza.events.EventQueue;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.model.Event;
import com.lanviza.perf.PerfTracker;
import com.lanviza.network.client.NetworkClient;
import com.lanviza.utils.Sanitizer.Keys;
import com.lanviza.utils.Sanitizer.Messages;
import com.lanviza.utils.crypto.Encryptor;
import com.lanviza.view.util.FrameSnapshot;
import com.lanviza.view.util.ImageLoader;
import com.lanviza.view.util.ViewInfo;
import com.lanviza.view.util.ViewNode;
import com.lanviza.view.util.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenshotTask implements Runnable {

    private final IntervalProvider intervalProvider;
    /**
     * Reused for every frame; uploadFrame resets it before compressing, so it holds only the
     * current JPEG.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final String sessionToken;
    private final EventQueue eventQueue;
    private final SessionRecorder settings;
    private final Sequencer sequencer;
    /**
     * addAdExtras looks up the first ad's WebView here; weak keys do not keep a WebView alive.
     */
    private final WeakHashMap<WebView, String> webViewUrls = new WeakHashMap<>(2);

    private String screenName;
    private Bitmap screenshot;
    private ViewNode viewTree;
    private Set<String> textOnScreen;
    /**
     * Snapshot of the last frame that passed the similarity check; each new frame in run is
     * compared against it.
     */
    private FrameSnapshot lastFrame;
    private ScreenshotManager.UploadStats uploadStats;
    private ScreenshotListener listener;
    /**
     * Forwarded unchanged as the lastScreenshotTime upload parameter.
     */
    private long lastScreenshotTime;
    private PerfTracker perfTracker;
    private NetworkClient networkClient;
    private Encryptor encryptor;
    private List<ViewInfo> adViews;
    /**
     * When set, run decodes its pixels into screenshot, replacing any bitmap given to
     * setFrameData.
     */
    private RawFrame rawFrame;

    public ScreenshotTask(String sessionToken, EventQueue eventQueue, SessionRecorder settings, Sequencer sequencer, IntervalProvider intervalProvider) {
        this.sessionToken = sessionToken;
        this.eventQueue = eventQueue;
        this.settings = settings;
        this.sequencer = sequencer;
        this.intervalProvider = intervalProvider;
    }


    private void uploadFrame(String screenName, Bitmap screenshot, ViewNode viewTree, Set<String> textOnScreen) {

        // A blank frame clears the per-frame references and is reported before any encoding, so
        // the sequence number is not advanced.
        if (ImageLoader.isBlank(screenshot)) {
            Log.d(Constants.TAG, Messages.NO_BITMAP);
            this.screenshot = null;
            this.viewTree = null;
            this.textOnScreen = null;
            listener.onBlankFrame();
            return;
        }

        // The listener can veto a frame; as with a blank frame, no sequence number is used.
        if (listener.shouldSkipFrame()) {
            this.screenshot = null;
            this.viewTree = null;
            this.textOnScreen = null;
            listener.onFrameSkipped();
            return;
        }

        try {
            // Taken before scaling and encoding, so it marks when upload work began rather than
            // when the request left.
            long timestamp = System.currentTimeMillis();

            buffer.reset();

            // Both sides are multiplied by the same scale and truncated; for example, scale 0.5 on
            // 1080x2340 gives 540x1170. A side that truncates to 0 makes createScaledBitmap throw,
            // which ends in the Throwable catch.
            Bitmap scaledScreenShot = Bitmap.createScaledBitmap(screenshot,
                    (int) (screenshot.getWidth() * settings.getScale()),
                    (int) (screenshot.getHeight() * settings.getScale()), true);

            perfTracker.markEncodeStart();

            int jpegQuality = settings.getJpegQuality();

            scaledScreenShot.compress(Bitmap.CompressFormat.JPEG, jpegQuality, buffer);

            perfTracker.markEncodeEnd();

            perfTracker.markUploadStart();

            // Advanced once per encoded frame; the queued events and the upload parameters all
            // read the same current value, so they share one seq.
            sequencer.advance();

            // The view tree and on-screen text are only queued when encryptor is null. When a key is
            // set, only the upload receives frame data.
            if (encryptor == null && viewTree != null) {
                Map<String, Object> payload = new HashMap<>(2);
                payload.put("seq", sequencer.current());
                payload.put("viewNode", viewTree);
                Event event = new Event(23, payload);
                eventQueue.addEvent(event);
            }

            // An empty text set is not queued; the set is copied into a list for the payload.
            if (encryptor == null && textOnScreen != null && textOnScreen.size() > 0) {
                Map<String, Object> payload = new HashMap<>(2);
                payload.put("seq", sequencer.current());
                payload.put("textOnScreen", new ArrayList<>(textOnScreen));
                Event event = new Event(28, payload);
                eventQueue.addEvent(event);
            }

            // Every parameter is a string, so numbers are converted with String.valueOf.
            Map<String, String> parameters = new HashMap<>(8);
            parameters.put("sessionToken", sessionToken);
            parameters.put("seq", String.valueOf(sequencer.current()));
            parameters.put("timestamp", String.valueOf(timestamp));
            parameters.put(Keys.SCREEN_NAME, screenName);
            parameters.put("type", String.valueOf(0));
            parameters.put("lastScreenshotTime", String.valueOf(lastScreenshotTime));
            // The interval is read from the provider at upload time, not when the frame was
            // captured.
            parameters.put("interval", String.valueOf(intervalProvider.getInterval()));

            if (adViews != null && adViews.size() > 0) {
                addAdExtras(adViews, parameters);
            }

            // The length of the plain JPEG is what onSuccess later reports to uploadStats.
            byte[] imageData = buffer.toByteArray();
            UploadCallback callback = new UploadCallback(imageData.length, perfTracker);
            ScreenshotUploader uploader = new ScreenshotUploader(networkClient, parameters, imageData, encryptor, perfTracker, callback);
            // The callback needs the uploader so that onFailure can pass it to onRequestFailed; it
            // is set before send so any response sees it.
            callback.setRequest(uploader);
            uploader.send();

        } catch (GeneralSecurityException g) {
            // A crypto failure is reported as a failed request with no uploader attached.
            Log.e(Constants.TAG, Messages.CRYPTO_ERROR, g);
            listener.onRequestFailed(null);
        } catch (Throwable e) {
            // Any other error, including a JSONException from addAdExtras, is reported as a
            // completed upload rather than a failed one.
            Log.e(Constants.TAG, Messages.UNKNOWN_ERROR, e);
            listener.onUploadComplete();
        }

    }

    /**
     * Builds {"ads":[{"network", "rect":[left,top,right,bottom], "destinationUrl"?}]} from the
     * first ad view only; for example, a rect of 0,1800,1080,1968 becomes
     * "rect":[0,1800,1080,1968].
     */
    private void addAdExtras(List<ViewInfo> adViews, Map<String, String> parameters) throws JSONException {
        String destinationUrl = null;
        List<WebView> webViews;

        // Only the first WebView found inside the first ad view is checked for a stored URL.
        if ((webViews = ViewUtils.findViewsOfType(adViews.get(0).getView(), WebView.class)) != null && webViews.size() > 0) {
            WebView webView = webViews.get(0);
            if (webViewUrls.containsKey(webView)) {
                destinationUrl = webViewUrls.get(webView);
            }

        }

        JSONObject extras = new JSONObject();
        JSONArray ads = new JSONArray();
        JSONObject ad = new JSONObject();

        ad.put("network", adViews.get(0).getNetwork());
        JSONArray rect = new JSONArray();
        rect.put(adViews.get(0).getRect().left);
        rect.put(adViews.get(0).getRect().top);
        rect.put(adViews.get(0).getRect().right);
        rect.put(adViews.get(0).getRect().bottom);
        ad.put("rect", rect);
        if (destinationUrl != null) {
            ad.put("destinationUrl", destinationUrl);
        }
        ads.put(ad);

        extras.put("ads", ads);
        // Uri.encode percent-escapes the JSON text so it can travel as a single parameter value.
        parameters.put("extra", Uri.encode(extras.toString()));
    }


    public void setEncryptor(Encryptor encryptor) {
        this.encryptor = encryptor;
    }


    public void setNetworkClient(NetworkClient networkClient) {
        this.networkClient = networkClient;
    }


    /**
     * Needed before run, since every early exit and every upload result calls the listener, and
     * the upload callback reports to uploadStats.
     */
    public void setCallbacks(ScreenshotListener listener, ScreenshotManager.UploadStats uploadStats) {
        this.listener = listener;
        this.uploadStats = uploadStats;
    }


    /**
     * Replaces all per-frame inputs, including the PerfTracker that times this frame.
     */
    public void setFrameData(String screenName, Bitmap screenshot, RawFrame rawFrame, ViewNode viewTree, Set<String> textOnScreen, List<ViewInfo> adViews, long lastScreenshotTime, PerfTracker perfTracker) {
        this.screenName = screenName;
        this.screenshot = screenshot;
        this.rawFrame = rawFrame;
        this.viewTree = viewTree;
        this.textOnScreen = textOnScreen;
        this.adViews = adViews;
        this.lastScreenshotTime = lastScreenshotTime;
        this.perfTracker = perfTracker;
    }

    /**
     * Clears only the frame inputs; lastFrame, the callbacks and the sequencer are kept, so the
     * similarity check carries across frames.
     */
    public void reset() {
        this.screenName = null;
        this.screenshot = null;
        this.rawFrame = null;
        this.adViews = null;
        this.viewTree = null;
        this.textOnScreen = null;
    }

    @Override
    public synchronized void run() {

        if (rawFrame != null) {
            // A null conversion result counts as a frame error, and nothing is uploaded.
            int[] pixels = ImageLoader.rawToArgb(rawFrame.getPixels(), rawFrame.getWidth(), rawFrame.getHeight());

            if (pixels == null) {
                listener.onFrameError();
                return;
            }

            rawFrame.pixels = pixels;

            // A bitmap built from the converted pixels overrides any bitmap passed to
            // setFrameData.
            screenshot = Bitmap.createBitmap(rawFrame.pixels, rawFrame.getWidth(), rawFrame.getHeight(), Bitmap.Config.ARGB_8888);
        }

        if (screenshot == null) {
            listener.onFrameMissing();
            return;
        }

        // The frame is rejected when it is similar to the last snapshot. The first frame
        // always passes because lastFrame starts out null.
        if (lastFrame != null && lastFrame.isSimilar(screenshot)) {
            this.screenshot = null;
            this.viewTree = null;
            this.textOnScreen = null;
            listener.onFrameUnchanged();
            return;
        }

        // Frame timing starts only for frames that passed the missing and similarity checks.
        perfTracker.markFrameStart();

        // The baseline is updated before the upload, so a frame that later fails to send still
        // counts as the last frame.
        lastFrame = new FrameSnapshot(screenshot);

        if (screenName == null)
            screenName = "NONE";

        uploadFrame(screenName, screenshot, viewTree, textOnScreen);
    }


    /**
     * Created once per upload; it keeps that upload's byte count and PerfTracker so the results
     * are reported against the right frame.
     */
    private class UploadCallback extends HttpCallback {
        private final int byteCount;
        private final PerfTracker timer;
        private ScreenshotUploader request;

        private UploadCallback(int byteCount, PerfTracker timer) {
            this.byteCount = byteCount;
            this.timer = timer;
        }

        public void setRequest(ScreenshotUploader request) {
            this.request = request;
        }

        @Override
        public void onFailure(Throwable t, String method) {
            super.onFailure(t, method);
            Log.d(Constants.TAG, "Failed to send screenshot # " + sequencer.current() + ", Message: " + t.getMessage());
            uploadStats.onFailure();
            listener.onRequestFailed(request);
        }

        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);

            // Once stopped, the tracker is queued as an event only when the upload succeeds.
            timer.stop();
            eventQueue.addEvent(timer);

            uploadStats.onSuccess(byteCount);
            listener.onUploadComplete();
        }
    }

    /**
     * Each method names the point where a frame left the pipeline; shouldSkipFrame is asked once
     * for each non-blank frame.
     */
    public interface ScreenshotListener {

        void onFrameError();

        void onFrameMissing();

        void onFrameUnchanged();

        void onFrameSkipped();

        void onBlankFrame();

        void onRequestFailed(ScreenshotUploader request);

        void onUploadComplete();

        boolean shouldSkipFrame();
    }
}
