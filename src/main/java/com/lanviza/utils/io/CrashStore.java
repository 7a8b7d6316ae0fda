package com.lanviza.utils.io;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.util.FileNameFilter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Crash reports saved under the storage path until the backend has them. A report of a session is
 * saved as {"sessionToken", "data": the report as a string}; one without a session as
 * {"data": the report object}.
 */
public class CrashStore {
    private static final String PREFIX = "lanviza-crash";
    private final String storagePath;

    public CrashStore(String storagePath) {
        this.storagePath = storagePath;
    }

    public File saveReport(String sessionToken, JSONObject report) {
        // The prefix marks the files getStoredReports lists; the UUID keeps names unique.
        File file = new File(storagePath, PREFIX + "." + UUID.randomUUID());
        JSONObject stored = new JSONObject();
        try {
            if (sessionToken != null) {
                stored.put("sessionToken", sessionToken);
                // With a session, the report is stored as a JSON string, not as a nested object.
                stored.put("data", report.toString());
            } else {
                stored.put("data", report);
            }
        } catch (JSONException e) {
            // Turned into an unchecked error, so nothing is written.
            throw new IllegalArgumentException(e);
        }
        try {
            FileUtil.writeString(file, stored.toString());
        } catch (IOException e) {
            // A failed write is only logged, so the returned file may not exist.
            Log.e(Constants.TAG, "Could not save crash report " + file, e);
        }
        return file;
    }

    /**
     * Null when the storage path cannot be listed.
     */
    public File[] getStoredReports() {
        return new File(storagePath).listFiles(new FileNameFilter(PREFIX));
    }
}
