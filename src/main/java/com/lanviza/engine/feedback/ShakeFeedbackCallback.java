package com.lanviza.engine.feedback;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.util.helpers.BundleRegistry;
import com.lanviza.util.constants.BundleKeys;
import com.lanviza.util.keys.FeedbackLogMessages;

import java.util.HashMap;

/**
 * Opens feedback straight from collected data; "automatic" decides whether the screenshot is kept.
 */
class ShakeFeedbackCallback implements FeedbackManager.FeedbackDataCallback {
    final FeedbackManager manager;
    final boolean automatic;

    ShakeFeedbackCallback(FeedbackManager manager, boolean automatic) {
        this.manager = manager;
        this.automatic = automatic;
    }

    public void onSessionData(HashMap<String, Object> data) {
        // Does nothing if the pending shake was cleared while data was collected.
        if (manager.shakePending.get()) {
            try {
                if (data != null) {
                    manager.shakeForce = (Float) data.get(BundleKeys.SCREEN_SCALE);
                    manager.bundleId = BundleRegistry.getInstance().store(data);
                }

                // Removes the screenshot after the map is stored, so the removal applies if the
                // bundle store keeps this same map.
                if (!automatic && data != null) {
                    data.remove(BundleKeys.SCREENSHOT);
                }

                Log.d(Constants.TAG, FeedbackLogMessages.OPENING_FEEDBACK + ", bundleId: " + manager.bundleId);

                manager.openProvideFeedback(manager.bundleId, manager.shakeForce);
            } catch (Throwable t) {
                Log.e(Constants.TAG, "Failed opening feedback dialog",t);
            } finally {
                // Always cleared, even if opening fails, so later shakes are not blocked.
                manager.shakePending.set(false);
            }
        }
    }
}
