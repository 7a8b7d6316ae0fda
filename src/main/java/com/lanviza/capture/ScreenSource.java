package com.lanviza.capture;

/**
 * Names what a capture is taken for; the name goes into the capture's PerfTracker.
 */
public interface ScreenSource {
    /**
     * The returned name labels the PerfTracker of each capture taken for this source.
     */
    String getSource();
}
