/*
 * Per-capture flags with text masking on and image and input masking off by default. maskOptions
 * copies only maskInputs into a new MaskOptions and keeps its other defaults.
 */
package com.lanviza.capture;

/**
 * What CaptureHandler masks and reports for each capture.
 */
class CaptureOptions {
    boolean maskViews = true;
    boolean maskText = true;
    boolean maskImages = false;
    boolean maskInputs = false;
    boolean includeViewInfos = true;
    boolean includeLayout = true;
    boolean usePixelCopy = true;

    MaskOptions maskOptions() {
        MaskOptions options = new MaskOptions();
        options.maskAllEditTexts = maskInputs;
        return options;
    }
}
