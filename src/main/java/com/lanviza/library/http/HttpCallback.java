package com.lanviza.library.http;

import android.util.Log;

import com.lanviza.Constants;

/**
 * Hears one request: onStart, onUploadStarted, then onSuccess or onFailure, and onFinish.
 * Subclasses override what they need and call super.
 */
public abstract class HttpCallback {

    /**
     * Every default only logs under Constants.TAG. An override that skips super loses nothing but
     * that log line.
     */
    public void onStart() {
        Log.v(Constants.TAG, "Request started");
    }

    public void onUploadStarted() {
        Log.v(Constants.TAG, "Upload started");
    }

    public void onSuccess(String response) {
        Log.v(Constants.TAG, "Request succeeded");
    }

    public void onFailure(Throwable error, String content) {
        Log.w(Constants.TAG, "Request failed: " + content, error);
    }

    public void onFinish() {
        Log.v(Constants.TAG, "Request finished");
    }
}
