package com.lanviza.crash;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.network.client.NetworkCallback;
import com.lanviza.network.client.NetworkClient;
import com.lanviza.utils.Sanitizer;
import com.lanviza.utils.io.CrashStore;
import com.lanviza.utils.io.FileUtil;
import com.lanviza.library.http.RequestParams;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReportSender {

    private final NetworkClient sender;
    private CrashStore crashStore;

    /**
     * Create an instance with a {@link NetworkClient} to send a report to a server.
     *
     * @param httpClient  a network client
     * @param storagePath the path on disc where the report is stored
     */
    public CrashReportSender(NetworkClient httpClient, String storagePath) {
        this.sender = httpClient;
        this.crashStore = new CrashStore(storagePath);
    }

    /**
     * Returns the text after the first line that starts with "CrashReporter Key:", trimmed. If no
     * line has that prefix, a random UUID is returned, so each call for such a trace gives a
     * different key.
     */
    private String extractCrashKey(String stacktrace) {
        for (String line : stacktrace.split("\n")) {
            if (line.startsWith("CrashReporter Key:")) {
                return line.replace("CrashReporter Key:", "").trim();
            }
        }
        return UUID.randomUUID().toString();
    }

    /**
     * Sends all stored crash reports to a server.
     */
    public void sendStoredReports() {
        // A null array means the store listed nothing, so there is nothing to send.
        File[] reports = crashStore.getStoredReports();
        if (reports == null) {
            return;
        }

        for (File report : reports) {
            try {
                Log.v(Constants.TAG, "Sending " + report.getName());

                String reportContents = FileUtil.readFile(report);
                Log.d(Constants.TAG, "Read this from file: '" + reportContents + "'");
                // Stored reports come in two shapes: with a "sessionToken" field, "data" is read
                // as a string; without one, "data" is read as an object whose values become
                // request parameters.
                JSONObject json = new JSONObject(reportContents);
                if (json.has("sessionToken")) {
                    Log.d(Constants.TAG, "Sending crash report with sessionToken " + json.getString("sessionToken"));
                    sender.sendReport(json.getString("data"), json.getString("sessionToken"), new NetworkCallback(true, report.getAbsolutePath()));

                } else {
                    Log.d(Constants.TAG, "Sending anonymous crash report from " + Sanitizer.sanitize(report.getName()));

                    // crash without a session token
                    JSONObject data = json.getJSONObject("data");
                    @SuppressWarnings("unchecked")
                    Iterator<String> iterator = data.keys();
                    RequestParams params = new RequestParams();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        params.add(key, data.getString(key));
                    }
                    // Each NetworkCallback gets the report's path, so the callback can act on that
                    // file once the send finishes.
                    sender.sendRequest(params, new NetworkCallback(true, report.getAbsolutePath()));
                }

            } catch (Throwable t) {
                Log.e(Constants.TAG, "Could not read stack trace data from " + report, t);
            }
        }
    }

    /**
     * Report a crash with a Map of data that will be serialized into JSON object and sent to the server,
     * using a session token.
     *
     * @param sessionToken   the session token
     * @param serializedData the data object
     */
    public void reportCrash(String sessionToken, Map<String, String> serializedData) {

        JSONObject json = new JSONObject(serializedData);
        // The report is saved before the guid is added, so the stored copy has no "guid" field.
        File reportFile = crashStore.saveReport(sessionToken, json);

        try {
            // A missing "stackTrace" becomes an empty string, which yields a random UUID.
            final String guid = extractCrashKey(json.optString("stackTrace", ""));
            json.put("guid", guid);

        } catch (JSONException e) {
            Log.e(Constants.TAG, "Cannot generate guid during crash", e);
        }

        Log.i(Constants.TAG, "Sending crash " + json.toString());

        if (sessionToken != null) {
            sender.sendReport(json.toString(), sessionToken, new NetworkCallback(true, reportFile.getAbsolutePath()));
        } else {
            // Without a session token the original map is sent, so the added "guid" goes only with
            // token-based sends.
            RequestParams params = new RequestParams(serializedData);
            sender.sendRequest(params, new NetworkCallback(true, reportFile.getAbsolutePath()));
        }
    }
}
