/*
 * Two string constants holding English log lines; their values are plain fixed text.
 */
package com.lanviza.util.keys;

/**
 * Log lines of shake-to-feedback.
 */
public class FeedbackLogMessages {
    public static final String SHOWING_FEEDBACK_DIALOG = "Showing feedback dialog";
    public static final String OPENING_FEEDBACK = "Opening feedback form";
}
