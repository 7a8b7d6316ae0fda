package com.lanviza.screenshots.capture.masks;

import android.content.res.ColorStateList;
import android.widget.TextView;

/**
 * Keeps a text view's colours from before masking and puts them back.
 */
public class TextColorRestorer implements Restorable {
    private final TextView textView;
    private final ColorStateList colors;

    public TextColorRestorer(TextView textView) {
        this.textView = textView;
        // The whole ColorStateList is kept, so pressed and disabled colours come back too. Build
        // the restorer before masking.
        this.colors = textView.getTextColors();
    }

    @Override
    public void restore() {
        textView.setTextColor(colors);
    }
}
