/*
 * Shows the feedback form and sends what the user enters. onCreate takes a map from BundleRegistry
 * using the id in the intent extras and removes that entry. It copies the map's values into
 * fields, restores the saved email, message and session token through LocalizedStrings, and builds
 * a FeedbackView that calls back through ScreenshotCallback. On send, submitFeedback verifies the
 * form, builds the request fields and posts them through NetworkClient with a SendRequestCallback,
 * which stores failed sends in PendingFeedbackStore and retries them. The StateHolder from the
 * bundle is shared with the launching code and carries the outcome: CANCELED, SENT,
 * REQUESTING_SCREENSHOT or REQUESTING_VIDEO.
 */
package com.lanviza.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.lanviza.Constants;
import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.feedback.ui.FeedbackView;
import com.lanviza.feedback.ui.ScreenshotCallback;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.RequestParams;
import com.lanviza.network.client.NetworkClient;
import com.lanviza.storage.feedback.PendingFeedbackStore;
import com.lanviza.text.TextProvider;
import com.lanviza.text.TextProviderFactory;
import com.lanviza.util.constants.BundleKeys;
import com.lanviza.util.constants.LogMessages;
import com.lanviza.util.constants.RequestFields;
import com.lanviza.util.constants.TextKeys;
import com.lanviza.util.helpers.ActivityUtils;
import com.lanviza.util.helpers.BundleRegistry;
import com.lanviza.view.helpers.DialogHelper;
import com.lanviza.view.helpers.LocalizedStrings;
import com.lanviza.view.util.ImageLoader;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ProvideFeedbackActivity extends Activity implements ScreenshotCallback {

    /**
     * Static, so it is shared by all instances; it is true only between onResume and onPause.
     */
    public static boolean resumed = false;

    private static final String thankYouMessage = "Thank you for your feedback";
    private static final String sessionRecordingTitle = "Session recording";
    private static final String recordingConsentMessage = "By clicking \"start now\" you will start the recording of your usage for quality assurance purposes." +
            " If you do not wish to record, please click cancel.";
    private static final String startNowLabel = "Start Now";
    private static final String cancelLabel = "Cancel";
    /**
     * A failed send is retried 5000 ms (5 s) after the failure is reported.
     */
    private static final long RETRY_DELAY_MS = 5000;

    /**
     * A private copy of the registry map, read again in submitFeedback for the platform, bundle,
     * tester and device fields.
     */
    private Map<String, Object> bundleInfo;

    /**
     * Chooses the endpoint in submitFeedback; onCreate sets it from the bundle flag ORed with the
     * stored-token check.
     */
    private boolean hasSessionToken = false;

    private String token;
    private String sessionId;

    /**
     * the content of the feedback being sent
     */
    private FeedbackContent feedbackContent;
    /**
     * Passed into FeedbackContent; the content's timestamp is what goes out as "timestamp".
     */
    private float sessionTime;

    private float utcTimestamp;

    /**
     * Sent as "userId", and used as the email fallback in loadEmail when it contains '@'.
     */
    private String userEmail;

    /**
     * optional session attributes, may be null
     */
    private JSONObject sessionAttributes;

    /**
     * the UI
     */
    private FeedbackView contentView;

    /**
     * Comes from the bundle at first and is replaced by the view's image at submit time; null
     * makes onScreenshotClick do nothing.
     */
    private Bitmap screenshot;

    /**
     * whether the screenshot is in portrait (or square) orientation
     */
    private boolean portrait = true;

    private FeedbackOptions options;

    /**
     * holds reference to sdk http client
     */
    private NetworkClient httpHandler;

    /**
     * Non-null only from submit until the first completion; onSendFinished sets it to null, so the
     * thank-you dialog appears once even when retries finish later.
     */
    private ProgressDialog progressDialog;

    /**
     * text source for localisable strings
     */
    private TextProvider textProvider;

    /**
     * Taken from the options; told about cancel, success and every failed attempt.
     */
    private FeedbackOptions.Callback feedbackCallback;

    /**
     * current screen name
     */
    private String screenName = "";

    /**
     * the state holder object, handed over through the bundle
     */
    private StateHolder stateHolder;

    /**
     * a custom verifier, if assigned by the client app/developer
     */
    private FeedbackVerifier verifier;

    private Boolean videoEnabled = false;

    /**
     * the window flags saved on creation, restored when the activity is destroyed
     */
    private int savedWindowFlags = 0;

    /**
     * Attached to the progress dialog, so dismissing the spinner marks the state CANCELED and
     * closes the form.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            stateHolder.setState(FeedbackState.CANCELED);
            cancelAndFinish();
        }
    };
    /**
     * Comes from the bundle or from storage; it is sent as "sessionToken" only when
     * hasSessionToken is also true.
     */
    private String sessionToken;

    /**
     * Also used when leaving for a screenshot or a video, so the callback gets onFeedbackCancelled
     * in those cases too, and StateHolder is what tells them apart.
     */
    private void cancelAndFinish() {
        Log.d(Constants.TAG, LogMessages.FEEDBACK_CANCELLED);
        feedbackCallback.onFeedbackCancelled();
        finish();
    }

    /**
     * The current flags are saved before any change so restoreWindowFlags can put them back.
     * KitKat and later get no-limits layout; Lollipop and later also get translucent status and
     * navigation bars, with system bar backgrounds cleared.
     */
    private void applyWindowFlags() {
        // let the window extend under the system bars
        savedWindowFlags = getWindow().getAttributes().flags;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * Restores under the same KitKat guard under which applyWindowFlags changed the flags.
     */
    private void restoreWindowFlags() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final WindowManager.LayoutParams winParams = getWindow().getAttributes();
            winParams.flags = savedWindowFlags;
            getWindow().setAttributes(winParams);
        }
    }

    /**
     * Returns -1 when there is no intent, no extras, or no BUNDLE_ID entry.
     */
    private int getBundleId(Intent intent) {
        if (null == intent) {
            Log.d(Constants.TAG, "PFA no intent");
            return -1;
        }

        Bundle extras = intent.getExtras();
        if (null == extras) {
            Log.d(Constants.TAG, "PFA no extras");
            return -1;
        }

        return extras.getInt(BundleKeys.BUNDLE_ID, -1);
    }

    @SuppressWarnings("unchecked")
    private void submitFeedback() {
        // close the keyboard
        hideKeyboard();

        // Trimmed, so a comment of only spaces counts as empty for the default verifier.
        final String feedbackText = contentView.getCommentField().getText().toString().trim();
        final String email = contentView.getEmailField().getText().toString().trim();
        feedbackContent = new FeedbackContent(feedbackText, email, sessionTime);

        // A fresh default verifier is built on each submit; a verifier handed in through the
        // bundle takes its place.
        FeedbackVerifier verifier = new DefaultFeedbackVerifier(options);
        if (null != this.verifier) {
            Log.v(Constants.TAG, "Using custom feedbackVerifier: " + this.verifier);
            verifier = this.verifier;
        }

        boolean verified = verifier.verifyFeedback(feedbackContent);
        if (!verified) {

            String verificationMessage = verifier.getVerificationFailedMessage();

            // A verifier that gives no message, such as a custom one, gets the localized "Please
            // fill in the form" text.
            if (null == verificationMessage) {
                verificationMessage = LocalizedStrings.getString(this, TextKeys.FILL_FORM_MESSAGE, textProvider.getText("Please fill in the form"));
            }

            Log.v(Constants.TAG, "Will display error message: " + verificationMessage);

            AlertDialog.Builder builder = DialogHelper.createAlertDialogBuilder(this);
            builder.setMessage(verificationMessage);
            builder.setCancelable(true);
            AlertDialog alert = builder.create();

            // No dialog is shown on a window that is already finishing.
            if (!isFinishing()) {
                alert.show();
            }

            // The form stays open, and the method returns before anything is saved or sent.
            contentView.onVerificationFailed();
            return;
        } else {
            // remember the email for the next feedback
            saveEmail(email);

            // forget the previously saved message
            clearSavedMessage();

            // since the feedback is finished, the stored session token can be cleared
            clearSessionToken();
        }

        // The style is set twice and horizontal, the last one, wins; a null number format hides
        // the count text.
        progressDialog = DialogHelper.createProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(LocalizedStrings.getString(this, TextKeys.SENDING_FEEDBACK_TITLE, textProvider.getText("Sending feedback...")));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat(null);
        // Cancelable, so back or an outside touch runs cancelListener.
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.setCancelable(true);
        progressDialog.show();

        // This map is kept apart from RequestParams because the callback stores it in
        // PendingFeedbackStore on failure; the session token is added to both at 334, so the
        // stored copy includes it.
        final HashMap<String, String> fields = new HashMap<String, String>();

        fields.put("timestamp", String.valueOf(feedbackContent.getTimestamp()));
        fields.put("utcTimestamp", String.valueOf(utcTimestamp));
        fields.put("text", feedbackContent.getText());
        fields.put("reporterEmail", feedbackContent.getEmail());
        fields.put("screenName", screenName);
        // Sent as the text "true" or "false".
        fields.put("screenshotDisabledByUser", contentView.isScreenshotDisabled() ? "true" : "false");
        fields.put("token", token);
        fields.put("userId", userEmail);
        // Left empty when the bundle has no SESSION_ATTRIBUTES entry.
        fields.put("sessionAttributes", sessionAttributes == null ? null : sessionAttributes.toString());
        // Each bundle value is cast to String, so a value of another type throws
        // ClassCastException here.
        fields.put("platform", (String) bundleInfo.get(BundleKeys.PLATFORM));
        fields.put("bundleVersion", (String) bundleInfo.get(BundleKeys.BUNDLE_VERSION));
        fields.put("bundleShortVersion", (String) bundleInfo.get(BundleKeys.BUNDLE_SHORT_VERSION));
        fields.put("bundleDisplayName", (String) bundleInfo.get(BundleKeys.BUNDLE_DISPLAY_NAME));
        fields.put("bundleIdentifier", (String) bundleInfo.get(BundleKeys.BUNDLE_IDENTIFIER));
        fields.put("testerId", (String) bundleInfo.get(BundleKeys.TESTER_ID));
        fields.put("deviceData", (String) bundleInfo.get(BundleKeys.DEVICE_DATA));
        fields.put(RequestFields.SDK_VERSION, "20200809-bcca6ed-1.11.10");

        final RequestParams params = new RequestParams(fields);

        // convert screenshot from Bitmap to InputStream in order to upload it to the network
        this.screenshot = contentView.getScreenshot();
        // Stays null when the user disabled the screenshot, there is none, or conversion fails;
        // the null is still handed to the callback for storage.
        byte [] bitmapAsPNG = null;
        if (!contentView.isScreenshotDisabled() && screenshot != null) {
            bitmapAsPNG = ImageLoader.toByteArray(screenshot);
            if (bitmapAsPNG != null) {
                params.putStream("screenshot", new ByteArrayInputStream(bitmapAsPNG));
            }
        }

        // Both the flag and a non-null token are needed; otherwise the plain endpoint is used with
        // "token".
        if (hasSessionToken && (null != sessionToken)) {
            params.put("sessionToken", sessionToken);
            fields.put("sessionToken", sessionToken);
            // The handler captures the same params, so a retry repeats this exact call through
            // resend.
            ResultHandler handler = new ResultHandler() {
                @Override
                public void handle(SendRequestCallback callback) {
                    httpHandler.sendSessionFeedback(params, callback);
                }
            };
            // The first attempt is made directly here; later attempts go through handler.handle.
            httpHandler.sendSessionFeedback(params, newSendRequest(fields, bitmapAsPNG, handler));
        } else {
            params.put("token", token);
            ResultHandler handler = new ResultHandler() {
                @Override
                public void handle(SendRequestCallback callback) {
                    httpHandler.sendFeedback(params, callback);
                }
            };
            httpHandler.sendFeedback(params, newSendRequest(fields, bitmapAsPNG, handler));
        }
    }

    /**
     * One instance per submit. It keeps the fields and PNG bytes so a failure can be stored and
     * sent again; each subclass supplies resend.
     */
    abstract class SendRequestCallback extends HttpCallback {
        private final HashMap<String, String> fields;
        private final byte[] screenshotPng;
        /**
         * Set on the first failure only, so repeated failures do not store duplicates; it is
         * removed after a success.
         */
        private PendingFeedbackStore.PendingUpload pendingUpload;
        /**
         * True from onUploadStarted until onSendFinished.
         */
        private boolean sending = false;
        final ProvideFeedbackActivity activity;

        SendRequestCallback(HashMap<String, String> fields, final byte[] bitmapPNG) {
            this.activity = ProvideFeedbackActivity.this;
            this.fields = fields;
            this.screenshotPng = bitmapPNG;
        }

        /**
         * Example: the first attempt fails, so the upload is stored, the thank-you dialog shows,
         * progressDialog becomes null and a retry is set for 5 s later. If the retry succeeds, no
         * second dialog appears and the stored copy is removed.
         */
        private void onSendFinished(boolean success) {
            // Turns off the title-bar spinner turned on in onUploadStarted.
            getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
            if (!success && pendingUpload == null) {
                pendingUpload = PendingFeedbackStore.store(fields, screenshotPng, activity.sessionId);
            }
            // Runs on the first completion whether it succeeded or not, so a failed first send
            // still thanks the user and closes the form while retries go on.
            if (progressDialog != null) {
                DialogHelper.dismissQuietly(progressDialog);
                progressDialog = null;

                final AlertDialog.Builder builder = DialogHelper.createAlertDialogBuilder(activity);

                String message = LocalizedStrings.getString(activity, TextKeys.THANK_YOU_MESSAGE, activity.textProvider.getText(thankYouMessage));
                builder.setMessage(message);

                final AlertDialog alert = builder.create();

                if (!isFinishing()) {
                    alert.show();
                }

                Log.d(Constants.TAG, LogMessages.FEEDBACK_SENT);

                // After 2500 ms (2.5 s) the Timer thread dismisses the dialog, marks the state
                // SENT and finishes, unless the activity is already finishing.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            DialogHelper.dismissQuietly(alert);
                            stateHolder.setState(FeedbackState.SENT);
                            finish();
                        }
                        // Stops the Timer thread after its one run, in either branch.
                        timer.cancel();
                    }
                }, 2500);
            }

            sending = false;

            // A failure is sent again RETRY_DELAY_MS later, also after the form has closed, until
            // one send succeeds.
            if (!success) {
                Log.d(Constants.TAG, "Retrying sending feedback");
                // Posting to the main looper runs resend on the main thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resend();
                    }
                }, RETRY_DELAY_MS);
            } else if (pendingUpload != null) {
                // A success after a stored failure deletes the persisted copy.
                pendingUpload.remove();
                pendingUpload = null;
            }
        }

        public abstract void resend();

        public boolean isSending() {
            return sending;
        }

        /**
         * True while no failed upload has been stored for this callback.
         */
        public boolean isNotUploading() {
            return pendingUpload == null;
        }

        @Override
        public void onUploadStarted() {
            super.onUploadStarted();

            getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

            sending = true;
        }

        @Override
        public void onSuccess(String body) {
            super.onSuccess(body);
            onSendFinished(true);
            // Reads the activity's feedbackContent field at call time, after onSendFinished.
            activity.feedbackCallback.onFeedbackSent(feedbackContent);
        }

        @Override
        public void onFailure(Throwable exception, String body) {
            super.onFailure(exception, body);
            onSendFinished(false);
            // Reports code 1 for every failure, including each failed retry.
            activity.feedbackCallback.onFeedbackFailed(1, feedbackContent);
        }
    }

    /**
     * Lets the anonymous callback resend through whichever endpoint was chosen in submitFeedback.
     */
    interface ResultHandler {
        void handle(SendRequestCallback callback);
    }

    /**
     * A mutable holder taken from the bundle; the code that put it there sees the state this
     * activity writes.
     */
    public static class StateHolder {

        private FeedbackState state;

        public StateHolder(FeedbackState state) {
            this.state = state;
        }

        public void setState(FeedbackState newState) {
            this.state = newState;
        }

        public FeedbackState getState() {
            return state;
        }

    }

    public enum FeedbackState {
        DONT_CARE,
        CANCELED,
        SENT,
        REQUESTING_SCREENSHOT,
        REQUESTING_VIDEO;

        /**
         * Enum.valueOf needs the exact constant name; unknown text throws IllegalArgumentException
         * and null throws NullPointerException.
         */
        public static FeedbackState parse(String value) {
            return Enum.valueOf(FeedbackState.class, value);
        }
    }

    /**
     * Ties the callback's resend to the given handler, which calls the chosen endpoint again with
     * this same callback.
     */
    private SendRequestCallback newSendRequest(final HashMap<String, String> fields, final byte[] bitmapPNG, final ResultHandler handler) {
        return new SendRequestCallback(fields, bitmapPNG) {
            @Override
            public void resend() {
                handler.handle(this);
            }
        };
    }

    /**
     * Any exception is ignored, so failing to hide the keyboard never stops a submit or a preview.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(contentView.getCommentField().getWindowToken(), 0);
        } catch (Exception ignore) {
        }
    }

    /**
     * Called before leaving for a screenshot or a video, so the reopened form refills itself
     * through loadEmail and loadSavedMessage.
     */
    private void saveFormFields() {
        saveEmail(contentView.getEmailField().getText().toString().trim());
        saveMessage(contentView.getCommentField().getText().toString().trim());
    }

    /**
     * Saves an empty string; loadSavedMessage also defaults to "", so a cleared message and an
     * absent one read the same.
     */
    private void clearSavedMessage() {
        saveMessage("");
    }

    private void clearSessionToken() {
        LocalizedStrings.remove(this, TextKeys.SESSION_TOKEN);
    }

    /**
     * Null or empty is ignored, so it never overwrites a stored token with nothing.
     */
    private void saveSessionToken(String sessionToken) {
        if (null == sessionToken || sessionToken.isEmpty()) return;
        LocalizedStrings.save(this, TextKeys.SESSION_TOKEN, sessionToken);
    }

    /**
     * An empty stored value becomes null, which onCreate reads as no stored token.
     */
    private String loadSessionToken() {
        final String sessionToken = LocalizedStrings.load(this, TextKeys.SESSION_TOKEN);
        return sessionToken.isEmpty() ? null : sessionToken;
    }

    /**
     * An empty email is not saved, so the previous one stays stored.
     */
    private void saveEmail(String email) {
        if (TextUtils.isEmpty(email)) return;
        LocalizedStrings.save(this, TextKeys.EMAIL, email);
    }

    /**
     * Order: the stored email, then userEmail if it contains '@', then the "email" attribute if it
     * contains '@', else "". Example: nothing stored, a userEmail without '@', and an attribute
     * with '@' give the attribute.
     */
    private String loadEmail() {
        String email = LocalizedStrings.load(this, TextKeys.EMAIL);

        if (TextUtils.isEmpty(email)) {
            if (!TextUtils.isEmpty(userEmail) && userEmail.contains("@")) {
                email = userEmail;
            }
        }

        if (TextUtils.isEmpty(email) && sessionAttributes != null) {
            email = sessionAttributes.optString("email", "");
            if (!email.contains("@")) {
                email = "";
            }
        }
        return email;
    }

    /**
     * Null is saved as "".
     */
    private void saveMessage(String message) {
        if (null == message) message = "";
        LocalizedStrings.save(this, TextKeys.MESSAGE, message);
    }

    private String loadSavedMessage() {
        return LocalizedStrings.getString(this, TextKeys.MESSAGE, "");
    }

    /**
     * The action runs only on the positive button; cancel just closes the dialog and the form
     * stays open.
     */
    private static void showRecordingConsentDialog(final Activity activity, final Runnable action) {
        DialogHelper.createAlertDialogBuilder(activity)
                .setTitle(LocalizedStrings.getString(activity, TextKeys.RECORDING_TITLE, sessionRecordingTitle))
                .setMessage(LocalizedStrings.getString(activity, TextKeys.RECORDING_MESSAGE, recordingConsentMessage))
                .setCancelable(true).setIcon(android.R.drawable.ic_popup_sync)
                .setPositiveButton(LocalizedStrings.getString(activity, TextKeys.RECORDING_START_BUTTON, startNowLabel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                })
                .setNegativeButton(LocalizedStrings.getString(activity, TextKeys.RECORDING_CANCEL_BUTTON, cancelLabel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogHelper.dismissQuietly(dialog);
                    }
                })
                .create().show();
    }

    @Override
    public void onBackPressed() {
        // With the screenshot expanded, back only collapses it and unlocks orientation; otherwise
        // it discards the message and token and cancels.
        if (contentView.isScreenshotExpanded()) {
            contentView.collapseScreenshot();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            clearSavedMessage();
            clearSessionToken();
            stateHolder.setState(FeedbackState.CANCELED);
            cancelAndFinish();
        }
    }

    /**
     * when a user presses the "Cancel" button and finishes the feedback activity, clear the stored message
     */
    @Override
    public void onCancelClick(View view) {
        clearSavedMessage();
        clearSessionToken();
        stateHolder.setState(FeedbackState.CANCELED);
        cancelAndFinish();
    }

    /**
     * when a user presses the "Capture screen" button and finishes the feedback activity, save the fields (email, message)
     */
    @Override
    public void onScreenshotRequested() {
        // The state is set before finishing so the launcher sees REQUESTING_SCREENSHOT; the
        // session token is saved so the next form keeps using session feedback.
        stateHolder.setState(FeedbackState.REQUESTING_SCREENSHOT);
        saveFormFields();
        if (hasSessionToken) {
            saveSessionToken(sessionToken);
        }
        cancelAndFinish();
    }

    @Override
    public void onVideoRequested() {
        // Unlike the screenshot path, this one does not save the session token.
        showRecordingConsentDialog(this, new Runnable() {
            @Override
            public void run() {
                stateHolder.setState(FeedbackState.REQUESTING_VIDEO);
                saveFormFields();
                cancelAndFinish();
            }
        });
    }

    /**
     * when user presses the "Send Feedback" button
     */
    @Override
    public void onSendClick(View view) {
        submitFeedback();
    }

    /**
     * on clicking on the screenshot image, it expands and the orientation is locked to match the screenshot
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onScreenshotClick(View view) {
        // if screenshot is null no further force should be done to enable the preview since there is no image
        if (screenshot == null) {
            return;
        }

        // make the UI bigger in order to fit the original screenshot size
        contentView.expandScreenshot();

        // first check screenshot orientation & force the right one
        if (portrait) {
            // portrait or square screenshots use portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            // landscape screenshots use landscape orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // close the keyboard
        hideKeyboard();
    }

    @Override
    public void onScreenshotCleared() {
        // A null screenshot makes later taps on the image do nothing.
        screenshot = null;
        contentView.setScreenshot(null);
    }

    @Override
    public void onScreenshotCollapseRequested() {
        // bring the UI to 'smaller' size
        contentView.collapseScreenshot();

        // restore orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onOrientationReset() {
        contentView.resetLayout();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, which runs at the end of this
        // method.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActivityUtils.prepareWindow(this, false);

        applyWindowFlags();

        textProvider = TextProviderFactory.create(this);

        progressDialog = null;

        // The entry is removed right after it is read, so each registry map is used by one
        // onCreate only.
        int bundleId = getBundleId(this.getIntent());
        Map<String, Object> bundle = BundleRegistry.getInstance().get(bundleId);
        BundleRegistry.getInstance().remove(bundleId);

        Log.d(Constants.TAG, "PFA bundleId = " + bundleId);

        // With no map, the activity finishes before any field is set.
        if (null == bundle) {
            Log.d(Constants.TAG, "PFA bundle is empty");
            finish();
            return;
        }

        // The copy keeps the values after the registry entry is removed.
        bundleInfo = new HashMap<String, Object>();
        bundleInfo.putAll(bundle);

        options = (FeedbackOptions) bundle.get(BundleKeys.FEEDBACK_OPTIONS);
        videoEnabled = (Boolean) bundle.get(BundleKeys.VIDEO_ENABLED);
        feedbackCallback = options.getCallback();
        verifier = (FeedbackVerifier) bundle.get(BundleKeys.FEEDBACK_VERIFIER);
        stateHolder = (StateHolder) bundle.get(BundleKeys.STATE_HOLDER);
        screenName = (String) bundle.get(BundleKeys.SCREEN_NAME);
        screenshot = (Bitmap) bundle.get(BundleKeys.SCREENSHOT);
        httpHandler = (NetworkClient) bundle.get(BundleKeys.HTTP_CLIENT);
        // The unboxing casts throw NullPointerException if these keys are missing.
        sessionTime = (Float) bundle.get(BundleKeys.SESSION_TIME);
        utcTimestamp = (Float) bundle.get(BundleKeys.UTC_TIMESTAMP);
        userEmail = (String) bundle.get(BundleKeys.USER_EMAIL);

        if (bundle.containsKey(BundleKeys.SESSION_ATTRIBUTES)) {
            sessionAttributes = (JSONObject) bundle.get(BundleKeys.SESSION_ATTRIBUTES);
        }

        if (bundle.containsKey(BundleKeys.SESSION_TOKEN)) {
            sessionToken = (String) bundle.get(BundleKeys.SESSION_TOKEN);
        }

        // without a token in the bundle, fall back to the stored one
        boolean useSessionToken = false;
        // Example: no token in the bundle and none stored gives sessionToken null with
        // useSessionToken true, and submit still takes the plain path because the token is null. A
        // bundle token with nothing stored leaves the choice to the bundle flag.
        if (TextUtils.isEmpty(sessionToken)) {
            sessionToken = loadSessionToken();
            useSessionToken = true;
        } else {
            String storedSessionToken = loadSessionToken();
            if (storedSessionToken != null && !storedSessionToken.isEmpty()) {
                useSessionToken = true;
            }
        }

        if (bundle.containsKey(BundleKeys.HAS_SESSION_TOKEN)) {
            // ORed, so a stored token turns session mode on even when the bundle flag is false.
            hasSessionToken = ((Boolean) bundle.get(BundleKeys.HAS_SESSION_TOKEN)) || useSessionToken;
        } else {
            hasSessionToken = useSessionToken;
        }

        if (bundle.containsKey(BundleKeys.TOKEN)) {
            token = (String) bundle.get(BundleKeys.TOKEN);
        }

        if (bundle.containsKey(BundleKeys.SESSION_ID)) {
            sessionId = (String) bundle.get(BundleKeys.SESSION_ID);
        }

        //check if image is portrait or not
        if (screenshot != null) {
            // Set only when a screenshot arrives; otherwise it keeps its default, true.
            portrait = screenshot.getWidth() <= screenshot.getHeight();
        }

        String email = loadEmail();
        String feedback = loadSavedMessage();

        // The pending count comes from PendingFeedbackStore for this session; the last flag is
        // true when there is no usable session token.
        contentView = new FeedbackView(
                this,
                textProvider,
                options,
                email,
                feedback,
                screenshot,
                PendingFeedbackStore.count(sessionId),
                videoEnabled,
                screenshot == null,
                sessionToken == null || !hasSessionToken,
                this);

        setContentView(contentView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Puts back the flags saved in applyWindowFlags.
        restoreWindowFlags();
    }
}
