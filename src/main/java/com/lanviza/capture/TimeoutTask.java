/*
 * Runs TIMEOUT_MS after a WindowDrawListener starts. If no draw has started a copy by then, it
 * claims the listener so that a later draw won't copy, counts the view as finished, and fails the
 * capture if this was the last view.
 */
package com.lanviza.capture;

import android.util.Log;

import com.lanviza.Constants;

class TimeoutTask implements Runnable {

    final WindowDrawListener listener;

    TimeoutTask(WindowDrawListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        synchronized (listener.lock) {
            if (listener.pending) {
                listener.pending = false;
                if (listener.capture.completed.incrementAndGet() >= listener.capture.views.size()) {
                    Log.d(Constants.TAG, "Pixel copy timeout");
                    listener.capture.callback.onFailed();
                }
            }
        }
    }
}
