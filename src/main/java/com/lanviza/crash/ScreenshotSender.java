/*
 * Saves the latest screenshot of the active session to the session's storage directory, and
 * uploads any such files it finds when the feature starts. Each save writes up to three files that
 * share one suffix of the form .token.millis: the JPEG bytes (encrypted when the encryptor's
 * config enables it), a serialized map of request params, and an optional JSON events document
 * holding the view node. Sending finds files by the screenshot prefix and derives the other two
 * names by swapping the prefix. Each file is handed to the network client named by the collector
 * entry stored in its params.
 */
package com.lanviza.crash;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.core.Feature;
import com.lanviza.core.Session;
import com.lanviza.recorder.SessionRecorder;
import com.lanviza.model.Event;
import com.lanviza.network.client.NetworkCallback;
import com.lanviza.network.client.NetworkClient;
import com.lanviza.utils.Sanitizer;
import com.lanviza.utils.crypto.Encryptor;
import com.lanviza.utils.io.FileUtil;
import com.lanviza.util.FileNameFilter;
import com.lanviza.util.view.ScreenshotResult;
import com.lanviza.view.util.ViewNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenshotSender extends Feature {
    private final Session session;
    /**
     * Fixed value that goes into the uploaded params and into the stored view node event, both
     * under seq; nothing shown here changes it.
     */
    private String sequence = "1000000";

    /**
     * Create an instance that stores and sends the last screenshot of a session.
     *
     * @param session a Session object
     */
    public ScreenshotSender(Session session) {
        this.session = session;
    }

    /**
     * Lists file names in the storage directory that pass a FileNameFilter built from the
     * screenshot prefix. Returns an empty array when the path is null, when File.list gives null
     * or no names, or when listing throws.
     */
    private String[] findLastScreenshots() {
        String storagePath = session.getStoragePath();
        String screenshotPrefix = "lanviza-last-screenshot";

        Log.v(Constants.TAG, "Absolute path: " + storagePath);

        String[] files = new String[]{};

        if (storagePath == null) {
            return files;
        }

        try {
            File dir = new File(storagePath + "/");
            files = dir.list(new FileNameFilter(screenshotPrefix));
            if (files != null && files.length > 0) {
                logVerbose("Found " + files.length + " screenshots");
                return files;
            } else {
                logVerbose("No previous screenshot found");
                return new String[]{};
            }
        } catch (Exception e) {
            logError("Can't send old screenshot", e);
            return files;
        }
    }

    private static void logVerbose(String msg) {
        Log.v(Constants.TAG, msg);
    }

    private static void logError(String msg, Throwable t) {
        Log.e(Constants.TAG, msg, t);

    }

    /**
     * On start, uploads whatever screenshots were left on disk earlier.
     */
    @Override
    public void onStart(Context context) {
        sendLastScreenshot();
    }

    @Override
    public void onScreenshot(Context context, ScreenshotResult snapshot) {
        saveLastScreenshot(snapshot);
    }

    /**
     * Each file is handled in its own try, so a file that fails to read is logged and the loop
     * moves on to the next one.
     */
    void sendLastScreenshot() {
        for (String cachedLastScreenshotFileName : findLastScreenshots()) {
            try {
                Log.v(Constants.TAG, "Sending " + cachedLastScreenshotFileName);

                File screenshotFile = new File(session.getStoragePath() + "/" + cachedLastScreenshotFileName);
                byte[] bytes = FileUtil.readBytes(screenshotFile);
                // Companion names keep the suffix, e.g. lanviza-last-screenshot.abc.5000 maps to
                // lanviza-screenshot-params.abc.5000 here and to lanviza-last-viewnode.abc.5000
                // below.
                String paramsFileName = cachedLastScreenshotFileName.replace("lanviza-last-screenshot", "lanviza-screenshot-params");
                String paramsFileFullPath = session.getStoragePath() + "/" + paramsFileName;
                Map<String, String> params = (Map<String, String>) FileUtil.readObject(paramsFileFullPath);

                // A params map without a collector entry ends the whole method with return, not
                // just this iteration, so the remaining files wait for a later call.
                if (!params.containsKey("collector")) {
                    return;
                }

                String collectorName = params.get("collector");
                // The collector name only selects the client; it is removed so it is not uploaded
                // as a parameter.
                params.remove("collector");
                NetworkClient client = session.getClients().getClient(collectorName);

                // lets attempt to send a view node..
                String viewNodeFileName = cachedLastScreenshotFileName.replace("lanviza-last-screenshot", "lanviza-last-viewnode");
                String viewNodeFileFullPath = session.getStoragePath() + "/" + viewNodeFileName;
                // The view node upload is optional: a missing or unreadable file is logged, and
                // the screenshot is still uploaded.
                try {
                    String serializedViewNode = FileUtil.readFile(new File(viewNodeFileFullPath));
                    client.sendViewNode("20200809-bcca6ed", params.get("sessionToken"), serializedViewNode, new NetworkCallback(true, viewNodeFileFullPath));
                } catch (Exception e) {
                    logError("Can't find a viewNode " + viewNodeFileFullPath, e);
                }

                params.put("seq", sequence);
                client.uploadScreenshot(params, bytes, new NetworkCallback(true, screenshotFile.getAbsolutePath(), paramsFileFullPath));
            } catch (Exception e) {
                logError("Could not send last screenshot data from " + cachedLastScreenshotFileName, e);
            }
        }
    }

    /**
     * Returns without writing anything for a null snapshot, an inactive session or disabled video.
     */
    void saveLastScreenshot(ScreenshotResult snapshot) {
        if (null == snapshot) {
            return;
        }

        if (!session.isSessionActive()) {
            logVerbose("SaveLastScreenshot can't work, no valid session");
            return;
        }

        if (!session.getOptions().isVideoEnabled()) {
            logVerbose("SaveLastScreenshot can't work, video is disabled");
            return;
        }


        // One timestamp is reused for all three file names so that they share a suffix.
        long timeForFileName = System.currentTimeMillis();

        // Only the last screenshot is kept: the one this session saved before goes.
        for (String name : findLastScreenshots()) {
            // Matching on .token. limits deletion to this session's files; other sessions' files
            // stay for sendLastScreenshot. The part after the prefix, e.g. .abc.5000, names the
            // params and view node files that are deleted with the screenshot.
            if (name.contains("." + session.getSession().getToken() + ".")) {
                String suffix = name.substring("lanviza-last-screenshot".length());
                new File(session.getStoragePath(), name).delete();
                new File(session.getStoragePath(), "lanviza-screenshot-params" + suffix).delete();
                new File(session.getStoragePath(), "lanviza-last-viewnode" + suffix).delete();
            }
        }

        Bitmap bitmap = snapshot.getBitmap();
        ViewNode viewNode = snapshot.getViewNode();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        stream.reset();

        final SessionRecorder settings = session.getOptions();
        final int jpegQuality = settings.getJpegQuality();

        // Both sides are scaled by the recorder's factor and truncated by the int cast, e.g. 1080
        // x 1920 at 0.5 gives 540 x 960.
        final int width = (int) (bitmap.getWidth() * settings.getScale());
        final int height = (int) (bitmap.getHeight() * settings.getScale());
        Bitmap bitmapToPost = Bitmap.createScaledBitmap(bitmap, width, height, true);
        bitmapToPost.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);
        byte[] data = stream.toByteArray();

        logVerbose("Saving last screenshot to disc, size = " + data.length);

        // If encryption throws a GeneralSecurityException or runs out of memory, the screenshot
        // bytes are not written, but the params and view node below are still saved.
        boolean encryptionFailed = false;
        Encryptor encryptor = session.getEncryptor();

        if (null != encryptor) {
            try {
                boolean enabled = encryptor.getConfig().isEnabled();
                if (enabled) {
                    data = encryptor.encrypt(data);
                }
            } catch (GeneralSecurityException exception) {
                Log.w(Constants.TAG, "Screenshot is not sent to server due to an encryption error", exception);
                encryptionFailed = true;
            } catch (OutOfMemoryError error) {
                Log.w(Constants.TAG, "Screenshot is not sent to server due to an encryption error", error);
                encryptionFailed = true;
            }
        }

        if (!encryptionFailed) {
            String storagePath = session.getStoragePath() + "/";
            FileUtil.writeBytes(new File(storagePath + "lanviza-last-screenshot" + "." + session.getSession().getToken() + "." + timeForFileName), data);
        }

        Map<String, String> params = new HashMap<String, String>(8);
        params.put("sessionToken", session.getSession().getToken());
        // Read separately from timeForFileName, so it can differ slightly from the time in the
        // file names.
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));

        String activity;
        if (session.getScreenName() != null) {
            activity = session.getScreenName();
        } else {
            activity = "NONE";
        }

        params.put(Sanitizer.Keys.ACTIVITY, activity);
        params.put("type", String.valueOf(0));
        // sendLastScreenshot uses this name to pick its client.
        params.put("collector", session.getSession().getCollectorInfo().getName());

        FileUtil.writeObject(new File(session.getStoragePath() + "/" + "lanviza-screenshot-params" + "." + session.getSession().getToken() + "." + timeForFileName), params);

        // check if there is a view node
        if (null != viewNode) {
            try {
                File f = new File(session.getStoragePath() + "/" + "lanviza-last-viewnode" + "." + session.getSession().getToken() + "." + timeForFileName);

                // store view node as an event
                HashMap<String, Object> eventData = new HashMap<String, Object>(2);
                eventData.put("seq", sequence);
                eventData.put("viewNode", viewNode);
                Event event = new Event(23, eventData);
                JSONArray arr = new JSONArray();
                arr.put(event.toJson());
                JSONObject obj = new JSONObject();
                obj.put("events", arr);
                // Any failure while building or writing the view node document is swallowed, which
                // leaves only the screenshot and params files.
                FileUtil.writeString(f, obj.toString());
            } catch (Throwable ignore) {
            }
        }
    }

}
