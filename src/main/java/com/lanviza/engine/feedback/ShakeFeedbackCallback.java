/*
 * Finishes onShakeAutomatic. If a flow is pending, fresh data is stored in BundleRegistry and its
 * id and session time are kept on the manager; null data reuses the manager's stored values. The
 * screenshot is dropped unless keepScreenshot is set, and the form is opened. The pending flag is
 * cleared however opening ends.
 */
package com.lanviza.engine.feedback;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.util.helpers.BundleRegistry;
import com.lanviza.util.constants.BundleKeys;
import com.lanviza.util.keys.FeedbackLogMessages;

import java.util.HashMap;

/**
 * Opens feedback straight from collected data; the screenshot stays only with keepScreenshot.
 */
class ShakeFeedbackCallback implements FeedbackManager.FeedbackDataCallback {
    final FeedbackManager manager;
    final boolean keepScreenshot;

    ShakeFeedbackCallback(FeedbackManager manager, boolean keepScreenshot) {
        this.manager = manager;
        this.keepScreenshot = keepScreenshot;
    }

    public void onSessionData(HashMap<String, Object> data) {
        // With no flow pending the callback does nothing and leaves the flag as it is.
        if (manager.shakePending.get()) {
            try {
                if (data != null) {
                    manager.sessionTime = (Float) data.get(BundleKeys.SESSION_TIME);
                    manager.bundleId = BundleRegistry.getInstance().store(data);
                }

                // Only fresh data is trimmed; a reused bundle keeps whatever it was stored with.
                if (!keepScreenshot && data != null) {
                    data.remove(BundleKeys.SCREENSHOT);
                }

                Log.d(Constants.TAG, FeedbackLogMessages.OPENING_FEEDBACK + ", bundleId: " + manager.bundleId);

                manager.openProvideFeedback(manager.bundleId, manager.sessionTime);
            } catch (Throwable t) {
                Log.e(Constants.TAG, "Failed opening feedback dialog",t);
            } finally {
                // In finally, so an exception while opening still frees the manager for the next
                // shake.
                manager.shakePending.set(false);
            }
        }
    }
}
