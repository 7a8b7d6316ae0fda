package com.lanviza.util.helpers;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class ActivityUtils {

    /**
     * Lets the window shrink above the soft keyboard, with the keyboard hidden at first, and sets or
     * clears full screen.
     */
    public static void prepareWindow(Activity activity, boolean fullscreen) {
        Window window = activity.getWindow();
        // Replaces the whole soft-input mode, so a mode set in the manifest is overridden.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Both branches set the flag, so calling with false also undoes an earlier full screen.
        if (fullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
