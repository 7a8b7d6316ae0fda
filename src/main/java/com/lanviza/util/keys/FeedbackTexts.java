package com.lanviza.util.keys;

/**
 * English texts of the shake-to-feedback dialog.
 */
public class FeedbackTexts {
    /**
     * Kept in English; a translation table keys its entry on this exact text.
     */
    public static final String SHAKE_DIALOG_TITLE = "Send feedback";
    public static final String SHAKE_DIALOG_MESSAGE = "Do you want to send feedback about this app?";
}
