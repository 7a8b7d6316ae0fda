package com.lanviza.capture;

/**
 * Gives the time between two frames, in milliseconds.
 */
public interface IntervalProvider {
    /**
     * ScreenshotManager uses this as the delay between two capture ticks.
     */
    long getInterval();
}
