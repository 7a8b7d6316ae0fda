package com.lanviza.capture;

/**
 * How the legacy drawing masks and refreshes views while they are drawn into a capture.
 */
public class MaskOptions {
    /** Every visible EditText has its text hidden, not only password fields. */
    public boolean maskAllEditTexts = false;
    /** Support AppBarLayouts have their layer type toggled so they redraw. */
    public boolean appBarLayoutFix = true;
    /**
     * CaptureOptions.maskOptions sets only maskAllEditTexts, so these two fields and
     * appBarLayoutFix keep their defaults.
     */
    public boolean invalidateBackgrounds = true;
    public boolean invalidateNativeScript = true;
}
