package com.lanviza.capture;

import com.lanviza.util.view.ScreenshotResult;

/**
 * Gets the one result of a capture session, or null when nothing was captured in time.
 */
public interface CaptureListener {
    /**
     * Called once per capture session. The null result must be handled.
     */
    void onScreenshot(ScreenshotResult result);
}
