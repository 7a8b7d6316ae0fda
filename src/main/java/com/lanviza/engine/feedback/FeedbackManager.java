/*
 * Offers the user a feedback form when the device is shaken. An accelerometer ShakeDetector calls
 * onShake, which passes several guards, then collects session data and a screenshot, stores them
 * in BundleRegistry, and shows a Yes/No dialog. Yes leads to openProvideFeedback, which launches
 * either the app's feedback URL with query parameters or ProvideFeedbackActivity with the bundle
 * id. onShakeAutomatic skips the dialog and opens the form directly through ShakeFeedbackCallback.
 * The shakePending flag lets one flow run at a time, and bundleId lets a recreated dialog reuse
 * data already collected.
 */
package com.lanviza.engine.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.core.ActivityProvider;
import com.lanviza.core.Session;
import com.lanviza.network.client.NetworkClient;
import com.lanviza.text.TextProvider;
import com.lanviza.text.TextProviderFactory;
import com.lanviza.capture.CaptureListener;
import com.lanviza.media.capture.ScreenshotTaker;
import com.lanviza.view.helpers.DialogHelper;
import com.lanviza.util.helpers.BundleRegistry;
import com.lanviza.view.helpers.PackageNames;
import com.lanviza.util.view.ScreenshotResult;
import com.lanviza.util.constants.BundleKeys;
import com.lanviza.util.keys.FeedbackLogMessages;
import com.lanviza.util.keys.FeedbackTexts;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class FeedbackManager {
    /**
     * Set by compareAndSet when a flow begins and cleared on each exit path and after the data
     * callback; the callbacks ignore data that arrives while it is false.
     */
    AtomicBoolean shakePending = new AtomicBoolean(false);
    /**
     * Registry id of the collected data. Null means the next shake collects fresh data; No, cancel
     * and opening the form set it back to null.
     */
    Integer bundleId = null;
    /**
     * Seconds since session start; example: 12,500 ms elapsed gives 12.5.
     */
    float sessionTime;
    /**
     * Counts the dialogs requested, capped by the session option getMaxShakeCount.
     */
    private int shakeCount = 0;

    private ShakeDetector shakeDetector;
    private boolean listening;
    private final SensorManager sensorManager;

    private ActivityProvider activityProvider;
    private Session session;
    private AlertDialog feedbackDialog;
    private FeedbackOptions feedbackOptions;
    private FeedbackVerifier feedbackVerifier;
    /**
     * Shared with the form through the extras; openProvideFeedback resets it to DONT_CARE, and the
     * is*Requested methods read it.
     */
    private final ProvideFeedbackActivity.StateHolder feedbackState;
    private TextProvider localizer;

    private ShakeDetector.Listener shakeDetectedListener = new ShakeDetector.Listener() {
        @Override
        public void onShake() {
            Log.i(Constants.TAG, "Shake detected.");

            FeedbackManager.this.onShake();
        }
    };

    public FeedbackManager(ActivityProvider activityProvider, Session session, Context context,
                           SensorManager sensorManager) {
        this.activityProvider = activityProvider;
        this.sensorManager = sensorManager;

        // Assigned before the manifest check because the field is final and its readers work even
        // when feedback is unavailable.
        feedbackState = new ProvideFeedbackActivity.StateHolder(ProvideFeedbackActivity.FeedbackState.DONT_CARE);

        // Without the declared activity the constructor returns early, leaving shakeDetector,
        // session and localizer null; onShake then does nothing.
        if (!PackageNames.isActivityDeclared(context, ProvideFeedbackActivity.class)) {
            Log.w(Constants.TAG, "ProvideFeedbackActivity is not listed in your Manifest, Feedback will not be available." +
                    " Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
            return;
        }

        shakeDetector = new ShakeDetector();
        shakeDetector.setListener(shakeDetectedListener);
        this.session = session;
        localizer = TextProviderFactory.create(context);
        listening = false;
    }

    /**
     * No and cancel both forget the dialog and discard the stored bundle, so the next shake
     * collects new data and a new screenshot.
     */
    private DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            DialogHelper.dismissQuietly(feedbackDialog);
            feedbackDialog = null;
            BundleRegistry.getInstance().remove(bundleId);
            bundleId = null;
        }
    };

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            DialogHelper.dismissQuietly(feedbackDialog);
            feedbackDialog = null;
            BundleRegistry.getInstance().remove(bundleId);
            bundleId = null;
        }
    };

    private void onShake() {
        if (session == null) {
            return;
        }

        // Does nothing while the form is in front or a dialog is already on screen.
        if ((activityProvider.getCurrentActivity() instanceof ProvideFeedbackActivity) ||
                ((feedbackDialog != null && feedbackDialog.isShowing()))) {
            return;
        }

        // Only the first caller flips the flag; any shake arriving before it is cleared returns
        // here.
        if (!shakePending.compareAndSet(false, true)) {
            return;
        }

        int maxAllowedShakes = session.getOptions().getMaxShakeCount();

        // Example: with a maximum of 2, two dialogs have been requested, so a third shake clears
        // the flag and returns. shakeCount grows only further down, once a dialog is about to be
        // requested.
        if (shakeCount >= maxAllowedShakes) {
            shakePending.set(false);
            return;
        }

        final Activity activity = activityProvider.getCurrentActivity();

        if (activity == null) {
            Log.w(Constants.TAG, "onShake failed, can't find Activity");
            shakePending.set(false);
            return;
        }

        // A dialog reference that is kept but not showing, as left by onFeedbackDismissed, also
        // blocks a new one until resetFeedbackDialog clears it.
        if (feedbackDialog != null || ProvideFeedbackActivity.resumed) {
            shakePending.set(false);
            return;
        }

        shakeCount++;

        FeedbackDataCallback callback = new FeedbackDataCallback() {
            @Override
            public void onSessionData(HashMap<String, Object> data) {
                try {
                    if (shakePending.get()) {

                        // Null data means a bundle from an earlier shake is reused with its stored
                        // id and session time.
                        if (data != null) {
                            // collectSessionData stores a boxed float under this key, so the cast
                            // holds for fresh data.
                            sessionTime = (Float) data.get(BundleKeys.SESSION_TIME);
                            bundleId = BundleRegistry.getInstance().store(data);
                        }

                        Log.d(Constants.TAG, FeedbackLogMessages.SHOWING_FEEDBACK_DIALOG + ", bundleId: "+bundleId);

                        AlertDialog.Builder builder = DialogHelper.createAlertDialogBuilder(activity);
                        builder.setTitle(localizer.getText(FeedbackTexts.SHAKE_DIALOG_TITLE));
                        builder.setMessage(localizer.getText(FeedbackTexts.SHAKE_DIALOG_MESSAGE));
                        // Back and outside taps do not close the dialog; the user has to choose
                        // Yes or No.
                        builder.setCancelable(false);
                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        builder.setOnCancelListener(cancelListener);
                        // The listener captures the current id and time by value, so a later
                        // change to the fields does not affect this dialog.
                        builder.setPositiveButton(localizer.getText("Yes"), new FeedbackConfirmListener(bundleId, sessionTime));
                        builder.setNegativeButton(localizer.getText("No"), noClickListener);
                        feedbackDialog = builder.create();
                        feedbackDialog.show();
                        DialogHelper.applyDialogColors(feedbackDialog);
                    }
                } catch (Throwable t) {
                    Log.e(Constants.TAG, "Failed showing feedback dialog", t);
                }

                // Cleared whether the dialog showed, failed or was skipped, so the next shake can
                // start.
                shakePending.set(false);
            }
        };

        // With a stored bundle, no screenshot is taken; the dialog reuses the earlier data.
        if (bundleId == null) {
            collectSessionData(callback);
        } else {
            callback.onSessionData(null);
        }
    }

    final void openProvideFeedback(int bundleId, float sessionTime) {
        final Activity activity = activityProvider.getCurrentActivity();

        if (activity == null) {
            Log.w(Constants.TAG, "openProvideFeedback failed, can't find Activity");
            return;
        }

        Intent intent;

        // With an app URL, the form is a viewer opened with query parameters and the bundle id is
        // not passed; otherwise the built-in activity receives the id.
        if (feedbackOptions != null && feedbackOptions.getUrl() != null) {
            final Uri uri = buildFeedbackUri(activity, feedbackOptions.getUrl(), sessionTime);

            intent = new Intent(Intent.ACTION_VIEW, uri);

        } else {
            intent = new Intent(activity, ProvideFeedbackActivity.class);

            intent.putExtra(BundleKeys.BUNDLE_ID, bundleId);
        }

        feedbackState.setState(ProvideFeedbackActivity.FeedbackState.DONT_CARE);

        activity.startActivity(intent);

        // Forgetting the id makes the next shake collect new data instead of reopening this
        // bundle.
        this.bundleId = null;
    }

    private class FeedbackConfirmListener implements DialogInterface.OnClickListener {

        private final int bundleId;
        private final float sessionTime;

        FeedbackConfirmListener(int bundleId, float sessionTime) {
            this.bundleId = bundleId;
            this.sessionTime = sessionTime;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            DialogHelper.dismissQuietly(feedbackDialog);
            feedbackDialog = null;
            openProvideFeedback(bundleId, sessionTime);
        }
    }

    /**
     * Adds parameters to any query already on providedUrl and skips null values. Example: a
     * sessionTime of 12.5 adds timestamp=12.5, and a null user adds no user parameter.
     */
    private Uri buildFeedbackUri(Context context, String providedUrl, float sessionTime) {
        String sessionUrl = null;
        try {
            // If session or URL lookup fails, sessionUrl stays null and the parameter is left out.
            // not encoded here: appendQueryParameter encodes it
            sessionUrl = session.getSession().getUrl();
        } catch (RuntimeException ignored) {
        }

        final Uri.Builder uriBuilder = appendParam(Uri.parse(providedUrl).buildUpon(), "sessionUrl", sessionUrl);

        appendParam(uriBuilder, "timestamp", String.valueOf(sessionTime));
        appendParam(uriBuilder, "user", session.getUser());
        appendParam(uriBuilder, "platform", "android");

        appendParam(uriBuilder, "packageName", PackageNames.getPackageName(context));
        appendParam(uriBuilder, "versionName", PackageNames.getVersionName(context));
        appendParam(uriBuilder, "versionCode", String.valueOf(PackageNames.getVersionCode(context)));

        appendParam(uriBuilder, "screenName", session.getScreenName());

        return uriBuilder.build();
    }

    private Uri.Builder appendParam(Uri.Builder uriBuilder, String key, String value) {
        if (value != null) {
            uriBuilder.appendQueryParameter(key, value);
        }
        return uriBuilder;
    }

    public void collectSessionData(final FeedbackDataCallback callback) {

        // Example: a session started at 1,000,000 ms and now at 1,012,500 ms gives 12.5 seconds;
        // the timestamp is epoch seconds.
        final float sessionTime = (System.currentTimeMillis() - session.getStartTime()) / 1000f;
        final float timestamp = System.currentTimeMillis() / 1000f;

        // Runs when ScreenshotTaker delivers; if the result is null, the map still gets a
        // SCREENSHOT key with a null value.
        final CaptureListener screenshotCallback = new CaptureListener() {
            @Override
            public void onScreenshot(ScreenshotResult data) {
                HashMap<String, Object> extras = new HashMap<String, Object>(32);

                extras.put(BundleKeys.SESSION_TOKEN, session.getSession().getToken());
                extras.put(BundleKeys.TOKEN, session.getConfig().getAppToken());
                // the feedback belongs to the session when the session's screen is (or was asked to be) recorded
                extras.put(BundleKeys.HAS_SESSION_TOKEN, session.getOptions().isActive() || isVideoRequested());
                extras.put(BundleKeys.SESSION_ID, session.getSession().getIdentifier());
                extras.put(BundleKeys.BUNDLE_VERSION, session.getBuildId());
                extras.put(BundleKeys.USER_EMAIL, session.getUser());
                extras.put(BundleKeys.SESSION_TIME, sessionTime);
                extras.put(BundleKeys.UTC_TIMESTAMP, timestamp);
                extras.put(BundleKeys.FEEDBACK_OPTIONS, formOptions());
                extras.put(BundleKeys.FEEDBACK_VERIFIER, feedbackVerifier);
                extras.put(BundleKeys.STATE_HOLDER, feedbackState);
                extras.put(BundleKeys.VIDEO_ENABLED, session.getOptions().isFeedbackVideoEnabled());

                extras.put(BundleKeys.HTTP_CLIENT, new NetworkClient(session.getEndpoint()));

                extras.put(BundleKeys.SCREEN_NAME, session.getScreenName());
                extras.put(BundleKeys.SCREENSHOT, (data == null) ? null : data.getBitmap());

                extras.put(BundleKeys.SESSION_ATTRIBUTES, session.getAttributes());

                extras.put(BundleKeys.PLATFORM, session.getPlatformInfo().toString());
                extras.put(BundleKeys.SDK_VERSION, session.getSdkVersion());
                extras.put(BundleKeys.DEVICE_DATA, session.getDeviceInfo());
                extras.put(BundleKeys.LOCALE, session.getLocale());
                extras.put(BundleKeys.BUNDLE_DISPLAY_NAME, session.getAppName());
                extras.put(BundleKeys.BUNDLE_IDENTIFIER, session.getPackageName());
                extras.put(BundleKeys.ENVIRONMENT, session.getEnvironment());
                extras.put(BundleKeys.BUNDLE_SHORT_VERSION, session.getAppVersion());

                // A null callback is allowed; the map is then built and dropped.
                if (callback != null) {
                    callback.onSessionData(extras);
                }
            }
        };

        ScreenshotTaker.takeScreenshot(session, activityProvider, screenshotCallback);
    }

    public void triggerShake() {
        // Goes through the same listener as a real shake, including its log line.
        shakeDetectedListener.onShake();
    }

    /**
     * Called on activity pause. The dialog reference is kept on purpose, so resetFeedbackDialog on
     * resume knows to recreate it.
     */
    public void onFeedbackDismissed() {
        if (feedbackDialog != null) {
            // onShake() counts the dialog again when it is recreated
            shakeCount--;
            DialogHelper.dismissQuietly(feedbackDialog);
        }
    }

    /**
     * On resume, clears the reference and reruns onShake, which reuses the stored bundleId and
     * shows the dialog again on the new activity; after No or cancel the reference is null and
     * nothing happens.
     */
    public void resetFeedbackDialog() {
        if (feedbackDialog != null) {
            feedbackDialog = null;
            onShake();
        }
    }

    public boolean isVideoRequested() {
        return feedbackState.getState() == ProvideFeedbackActivity.FeedbackState.REQUESTING_VIDEO;
    }

    public boolean isScreenshotRequested() {
        return feedbackState.getState() == ProvideFeedbackActivity.FeedbackState.REQUESTING_SCREENSHOT;
    }

    /**
     * Copies only the feedback state; counters, dialog and bundle stay as they are.
     */
    public void copyStateFrom(FeedbackManager other) {
        if (other == null) {
            return;
        }

        feedbackState.setState(other.feedbackState.getState());
    }

    /**
     * Unlike onShake, this path has no session check, no shakeCount cap and no dialog: once its
     * guards pass, the form opens directly.
     */
    public void onShakeAutomatic(final boolean keepScreenshot) {
        if ((activityProvider.getCurrentActivity() instanceof ProvideFeedbackActivity) || !shakePending.compareAndSet(false, true)) {
            return;
        }

        if (activityProvider.getCurrentActivity() == null) {
            Log.w(Constants.TAG, "onShake failed, can't find Activity");
            shakePending.set(false);
            return;
        }

        if (feedbackDialog != null || ProvideFeedbackActivity.resumed) {
            shakePending.set(false);
            return;
        }

        FeedbackDataCallback callback = new ShakeFeedbackCallback(this, keepScreenshot);

        if (bundleId == null) {
            collectSessionData(callback);
        } else {
            callback.onSessionData(null);
        }
    }

    public void startShakeListening() {
        listening = true;
        // The listening flag is set before registering, and the return value of registerListener
        // is not checked.
        sensorManager.registerListener(shakeDetector,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopShakeListening() {
        listening = false;
        sensorManager.unregisterListener(shakeDetector,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }

    public boolean isShakeListening() {
        return listening;
    }

    public void setOptions(FeedbackOptions options) {
        this.feedbackOptions = options;
    }

    public void setVerifier(FeedbackVerifier verifier) {
        this.feedbackVerifier = verifier;
    }

    /**
     * The form needs options with a callback: without the app's, defaults whose callback logs.
     */
    private FeedbackOptions formOptions() {
        FeedbackOptions options = (feedbackOptions != null) ? feedbackOptions : new FeedbackOptions();
        // When the app's own options lack a callback, the logging callback is set on that same
        // object, so it stays for later calls.
        if (options.getCallback() == null) {
            options.setCallback(new FeedbackOptions.Callback() {
                public void onFeedbackSent(FeedbackContent content) {
                    Log.d(Constants.TAG, "Feedback sent");
                }

                public void onFeedbackCancelled() {
                    Log.d(Constants.TAG, "Feedback cancelled");
                }

                public void onFeedbackFailed(int reason, FeedbackContent content) {
                    Log.d(Constants.TAG, "Feedback failed: " + reason);
                }
            });
        }
        return options;
    }

    /**
     * The callers pass null extras to mean that the already stored bundle should be reused.
     */
    public interface FeedbackDataCallback {
        public void onSessionData(HashMap<String, Object> extras);
    }

}
