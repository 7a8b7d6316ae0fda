/*
 * Holds one app update read from server JSON and shows a confirm dialog for it. parseUpdate fills
 * the fields, and showUpdate checks them, builds the dialog action once and shows the dialog
 * unless silent. Confirming opens the download URL in a viewer. Declining or failing resets the
 * state and reports a numeric result to the listener. While hasPendingUpdate is true, the activity
 * tracker dismisses the dialog on pause and calls showUpdate again on resume.
 */
package com.lanviza.engine.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.view.helpers.DialogHelper;
import com.lanviza.util.keys.UpdateKeys;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager implements UpdateHandler, UpdateDialog.Callback {

    private final UpdateListener listener;
    private String latestVersion;
    private String dialogTitle;
    private String updateVersionName;
    /**
     * True until a parse succeeds; showUpdate does nothing while it holds.
     */
    private boolean noUpdate = true;
    private String downloadUrl;
    private UpdateDialogAction dialogAction;
    private AlertDialog updateDialog;

    /**
     * Set only in resetState and not cleared by parseUpdate, so after any reset hasPendingUpdate
     * stays false.
     */
    private boolean dismissed = false;

    public UpdateManager(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * downloadUrl is kept; all other update fields are cleared.
     */
    private void resetState() {
        updateDialog = null;
        latestVersion = null;
        dialogTitle = null;
        updateVersionName = null;
        noUpdate = true;
        dialogAction = null;
        dismissed = true;
    }

    private boolean openDownloadUrl(Activity activity, String downloadUrl) {
        // Returns false only for a null URL; showUpdate has already rejected empty ones.
        if (downloadUrl == null) {
            Log.w(Constants.TAG, "Missing downloadUrl");
            return false;
        }
        Uri uri = Uri.parse(downloadUrl).buildUpon().build();

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
        return true;
    }

    @Override
    public void parseUpdate(JSONObject data) {
        try {

            // The three getString keys are required, and any missing one jumps to the catch with
            // code 1. A missing download URL gives an empty string, which showUpdate rejects with
            // code 7.
            latestVersion = data.getString(UpdateKeys.LATEST_VERSION);
            dialogTitle = data.getString(UpdateKeys.DIALOG_TITLE);
            updateVersionName = data.getString(UpdateKeys.VERSION_NAME);
            downloadUrl = data.optString(UpdateKeys.DOWNLOAD_URL);
            noUpdate = false;

        } catch (JSONException e) {
            latestVersion = null;
            noUpdate = true;
            Log.d(Constants.TAG, "Fail to update, can parse data", e);
            listener.onUpdateResult(1);
        }
    }

    @Override
    public String getVersionName() {
        return updateVersionName;
    }

    @Override
    public void showUpdate(final Activity activity, final boolean silent) {
        // Once the action exists, each call, such as one per resume while pending, only shows the
        // dialog again and skips the checks below.
        if (dialogAction != null) {
            dialogAction.showDialog(activity, silent);
            return;
        }

        if (activity != null) {
            this.dialogAction = new UpdateDialogAction() {
                @Override
                public void showDialog(Activity activity, boolean silent) {
                    // A silent update never shows a dialog.
                    if (silent || activity == null) return;
                    updateDialog = UpdateDialog.create(activity, dialogTitle, UpdateManager.this);
                    // A finishing activity gets no dialog, though updateDialog still refers to the
                    // one created.
                    if (!activity.isFinishing()) {
                        try {
                            updateDialog.show();
                            DialogHelper.applyDialogColors(updateDialog);
                        } catch (Throwable t) {
                            Log.d(Constants.TAG, "Can't show auto update dialog", t);
                        }
                    }
                }
            };
        }

        // Without an update, the action just built is dropped so a later call builds it afresh.
        if (noUpdate) {
            dialogAction = null;
            return;
        }

        // A silent call without an activity is not an error here and goes on to the URL check.
        if (activity == null && !silent) {
            Log.d(Constants.TAG, "Fail to update, there is no Activity to show the 'New version is ready' Dialog");
            resetState();
            listener.onUpdateResult(0);
            return;
        }

        if (TextUtils.isEmpty(downloadUrl)) {
            Log.w(Constants.TAG, "Auto update download url is empty");
            resetState();
            listener.onUpdateResult(7);
            return;
        }

        // First showing, after every check has passed.
        if (activity != null && dialogAction != null) {
            dialogAction.showDialog(activity, silent);
        }
    }

    @Override
    public void dismissDialog() {
        if (updateDialog != null) {
            if (updateDialog.isShowing()) {
                DialogHelper.dismissQuietly(updateDialog);
            }
            updateDialog = null;
        }
    }

    @Override
    public boolean hasPendingUpdate() {
        // Example: after a successful parse and no reset this is true; after a decline, resetState
        // sets dismissed and clears latestVersion, so it is false.
        return !dismissed && (latestVersion != null);
    }

    @Override
    public void onUpdateConfirmed(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            if (openDownloadUrl(activity, downloadUrl)) {
                // Only the dialog reference is cleared; the update stays pending, so the dialog
                // appears again on the next resume.
                updateDialog = null;
            }

        } else {
            Log.d(Constants.TAG, "Fail to update, there is no Activity");
            resetState();
            listener.onUpdateResult(0);
        }
    }

    @Override
    public void onUpdateDeclined() {
        // Declining ends the pending update and reports code 2.
        resetState();
        listener.onUpdateResult(2);
    }

    private interface UpdateDialogAction {
        public void showDialog(Activity activity, boolean silent);
    }
}
