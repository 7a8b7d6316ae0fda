package com.lanviza;

/**
 * What the user typed into the feedback form, with the time it was made at (seconds since the
 * session started).
 */
public class FeedbackContent {

    private final String text;
    private final String email;
    /**
     * Seconds since the session started; for example 12.5 is twelve and a half seconds in.
     */
    private final float timestamp;

    public FeedbackContent(String text, String email, float timestamp) {
        this.text = text;
        this.email = email;
        this.timestamp = timestamp;
    }

    public String getText() {
        return text;
    }

    public String getEmail() {
        return email;
    }

    public float getTimestamp() {
        return timestamp;
    }
}
