package com.lanviza.util.view;

import android.graphics.Bitmap;

import com.lanviza.view.util.ViewNode;

/**
 * A captured screen and, when it was built, the view tree shown on it.
 */
public class ScreenshotResult {
    private final Bitmap bitmap;
    /**
     * Null when no view tree was built, so check it before use.
     */
    private final ViewNode viewNode;

    public ScreenshotResult(Bitmap bitmap, ViewNode viewNode) {
        this.bitmap = bitmap;
        this.viewNode = viewNode;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ViewNode getViewNode() {
        return viewNode;
    }
}
