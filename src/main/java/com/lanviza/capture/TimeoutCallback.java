package com.lanviza.capture;

/**
 * Hears that a capture produced nothing within the given time.
 */
public interface TimeoutCallback {
    /**
     * millis is the time the capture was given, in milliseconds.
     */
    void onTimeout(int millis);
}
