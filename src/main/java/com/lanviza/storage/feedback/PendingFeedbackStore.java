package com.lanviza.storage.feedback;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.utils.io.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/**
 * Feedback whose send failed, kept on disk until a retry succeeds: its fields in
 * "&lt;session&gt;.&lt;id&gt;.fields" and its PNG screenshot, if any, in "&lt;session&gt;.&lt;id&gt;.png", in the
 * "lanviza-pending-feedback" folder of the temporary directory (the app's cache on Android).
 */
public class PendingFeedbackStore {

    /**
     * count looks only for this suffix, so every stored feedback must have a fields file.
     */
    private static final String FIELDS = ".fields";
    private static final String SCREENSHOT = ".png";

    /**
     * One stored feedback.
     */
    public static class PendingUpload {
        private final File fieldsFile;
        private final File screenshotFile;

        PendingUpload(File fieldsFile, File screenshotFile) {
            this.fieldsFile = fieldsFile;
            this.screenshotFile = screenshotFile;
        }

        /**
         * Deletes the stored feedback, once it has been sent.
         */
        public void remove() {
            fieldsFile.delete();
            // delete just returns false for a missing file, so a feedback stored without a
            // screenshot is removed too.
            screenshotFile.delete();
        }
    }

    static File getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "lanviza-pending-feedback");
    }

    /**
     * Keeps a feedback whose send failed; screenshot may be null.
     */
    public static PendingUpload store(HashMap<String, String> fields, byte[] screenshot, String sessionId) {
        File dir = getDirectory();
        dir.mkdirs();
        // The random UUID keeps two feedbacks of one session apart, e.g. "s1.<uuid>.fields" and
        // "s1.<uuid2>.fields".
        String name = sessionId + "." + UUID.randomUUID();
        File fieldsFile = new File(dir, name + FIELDS);
        File screenshotFile = new File(dir, name + SCREENSHOT);
        if (screenshot != null) {
            // The screenshot is written before the fields, so it is already on disk by the time
            // its fields file can be counted.
            FileUtil.writeBytes(screenshotFile, screenshot);
        }
        // Copied into a plain HashMap, so a subclass passed in is not what gets serialized. Write
        // failures are only logged.
        FileUtil.writeObject(fieldsFile, new HashMap<String, String>(fields));
        Log.d(Constants.TAG, "Stored pending feedback " + fieldsFile);
        return new PendingUpload(fieldsFile, screenshotFile);
    }

    /**
     * The number of feedbacks of the session still waiting to be sent.
     */
    public static int count(String sessionId) {
        String[] names = getDirectory().list();
        // list gives null when the folder does not exist yet, e.g. before the first store.
        if (names == null) {
            return 0;
        }
        // The trailing dot keeps session "a1" from matching files of session "a10".
        String prefix = sessionId + ".";
        int count = 0;
        for (String name : names) {
            if (name.startsWith(prefix) && name.endsWith(FIELDS)) {
                count++;
            }
        }
        return count;
    }
}
