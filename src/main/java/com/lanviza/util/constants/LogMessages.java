package com.lanviza.util.constants;

/**
 * Log lines of the feedback form.
 */
public class LogMessages {
    /**
     * Fixed text logged as is, with no values inside.
     */
    public static final String FEEDBACK_CANCELLED = "Feedback cancelled";
    public static final String FEEDBACK_SENT = "Feedback sent";
}
