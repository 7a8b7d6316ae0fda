/*
 * Builds an alert dialog with the given title and two buttons that forward to the callback: Update
 * passes along the activity the dialog was built for, and Not now passes nothing.
 */
package com.lanviza.engine.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanviza.view.helpers.DialogHelper;

/**
 * The "new version" dialog: Update and Not now go to the callback.
 */
public class UpdateDialog {

    public interface Callback {
        void onUpdateConfirmed(Activity activity);

        void onUpdateDeclined();
    }

    /**
     * The dialog is only created, not shown. Because setCancelable(false) stops the back key from
     * dismissing it, one of the two buttons is the way out.
     */
    public static AlertDialog create(final Activity activity, String title, final Callback callback) {
        return DialogHelper.createAlertDialogBuilder(activity)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onUpdateConfirmed(activity);
                    }
                })
                .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onUpdateDeclined();
                    }
                })
                .create();
    }
}
