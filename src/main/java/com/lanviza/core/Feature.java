package com.lanviza.core;

import android.content.Context;

import com.lanviza.util.view.ScreenshotResult;

/**
 * A part of the SDK that runs alongside a session: told when the session starts and handed each
 * recorded frame.
 */
public abstract class Feature {
    /**
     * Called once each session is issued, after recording has started.
     */
    public abstract void onStart(Context context);

    public abstract void onScreenshot(Context context, ScreenshotResult snapshot);
}
