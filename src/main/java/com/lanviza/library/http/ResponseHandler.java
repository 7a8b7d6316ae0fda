package com.lanviza.library.http;

import android.os.Handler;
import android.os.Looper;

/**
 * Passes a request's events on to the caller's callback: back on the main thread when the request
 * was made there (the callbacks may touch the UI), otherwise on the request's own thread. The start
 * of a request is also the start of its upload.
 */
class ResponseHandler extends HttpCallback {
    private final HttpCallback callback;
    private final Handler mainHandler;

    ResponseHandler(HttpCallback callback) {
        this.callback = callback;
        // The thread is checked once, here. The handler must be built on the thread that makes the
        // request.
        this.mainHandler = Looper.myLooper() == Looper.getMainLooper() ? new Handler(Looper.getMainLooper()) : null;
    }

    private void deliver(Runnable call) {
        if (mainHandler != null) {
            // Posted calls run on the main looper in the order they were posted, so start, result
            // and finish keep their order.
            mainHandler.post(call);
        } else {
            call.run();
        }
    }

    @Override
    public void onStart() {
        deliver(() -> {
            // onUploadStarted always follows onStart within the same delivery.
            callback.onStart();
            callback.onUploadStarted();
        });
    }

    @Override
    public void onSuccess(final String response) {
        deliver(() -> callback.onSuccess(response));
    }

    @Override
    public void onFailure(final Throwable error, final String content) {
        deliver(() -> callback.onFailure(error, content));
    }

    @Override
    public void onFinish() {
        deliver(callback::onFinish);
    }
}
