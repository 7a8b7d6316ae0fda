package com.lanviza.network.client;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.library.http.HttpCallback;

import java.io.File;

/**
 * Hears the send of saved data; once the backend took it, the files it was saved in are deleted
 * when deleteOnSuccess is set. A failed send keeps them for the next try.
 */
public class NetworkCallback extends HttpCallback {
    private final boolean deleteOnSuccess;
    private final String[] files;

    public NetworkCallback(boolean deleteOnSuccess, String... files) {
        this.deleteOnSuccess = deleteOnSuccess;
        this.files = files;
    }

    @Override
    public void onSuccess(String response) {
        super.onSuccess(response);
        // Files are deleted only on success and only when asked. A failure reaches the inherited
        // onFailure and leaves them in place.
        if (deleteOnSuccess) {
            for (String file : files) {
                // A file that is already gone also returns false and is logged. The loop goes on
                // with the rest.
                if (!new File(file).delete()) {
                    Log.w(Constants.TAG, "Could not delete " + file);
                }
            }
        }
    }
}
