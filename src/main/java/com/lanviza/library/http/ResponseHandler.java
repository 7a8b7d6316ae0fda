package com.lanviza.library.http;

/**
 * Passes a request's events on to the caller's callback; the start of a request is also the start
 * of its upload.
 */
class ResponseHandler extends HttpCallback {
    private final HttpCallback callback;

    ResponseHandler(HttpCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onStart() {
        callback.onStart();
        callback.onUploadStarted();
    }

    @Override
    public void onSuccess(String response) {
        callback.onSuccess(response);
    }

    @Override
    public void onFailure(Throwable error, String content) {
        callback.onFailure(error, content);
    }

    @Override
    public void onFinish() {
        callback.onFinish();
    }
}
