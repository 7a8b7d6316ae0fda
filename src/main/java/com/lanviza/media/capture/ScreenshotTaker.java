package com.lanviza.media.capture;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.capture.CaptureController;
import com.lanviza.capture.CaptureListener;
import com.lanviza.capture.CaptureSession;
import com.lanviza.capture.ViewFilter;
import com.lanviza.core.ActivityProvider;
import com.lanviza.core.Session;

/**
 * Takes the screenshot attached to a feedback: one masked capture of the current activity's
 * windows, handed to the listener (null when there is no activity or nothing came in time).
 */
public class ScreenshotTaker {

    private static final String SOURCE = "feedback";

    public static void takeScreenshot(Session session, ActivityProvider activityProvider, CaptureListener listener) {
        // Without an activity the listener hears null at once, and no capture is set up.
        if (activityProvider.getCurrentActivity() == null) {
            listener.onScreenshot(null);
            return;
        }

        // Every capture of this session reports "feedback" as its source; its messages are logged
        // at debug level.
        CaptureSession captureSession = new CaptureSession(() -> SOURCE,
                (kind, message) -> Log.d(Constants.TAG, message), listener);
        CaptureController controller = new CaptureController(CaptureController.CaptureMode.SINGLE_USE,
                session.getOptions(), session.getConfig(), new ViewFilter(), captureSession);
        // The timeout is armed before the capture starts, so the listener is answered even when no
        // image arrives.
        captureSession.scheduleTimeout(null);
        controller.captureAndDeliver(true);
    }
}
