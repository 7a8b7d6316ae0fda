package com.lanviza.screenshots.capture.masks;

import android.view.View;
import android.view.ViewGroup;

/**
 * Takes a mask view that was added for a capture out of its parent again.
 */
public class ViewRestorer implements Restorable {
    private final View view;

    public ViewRestorer(View view) {
        this.view = view;
    }

    @Override
    public void restore() {
        // A view that is already detached, or whose parent is not a ViewGroup, is left alone. This
        // lets restore run twice.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
