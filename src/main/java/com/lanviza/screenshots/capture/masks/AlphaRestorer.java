package com.lanviza.screenshots.capture.masks;

import android.view.View;

/**
 * Keeps a view's alpha from before masking and puts it back.
 */
public class AlphaRestorer implements Restorable {
    private final View view;
    private final float alpha;

    public AlphaRestorer(View view) {
        this.view = view;
        // Read when the restorer is built, so create it before the mask changes the alpha.
        this.alpha = view.getAlpha();
    }

    @Override
    public void restore() {
        view.setAlpha(alpha);
    }
}
