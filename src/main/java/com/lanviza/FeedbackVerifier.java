package com.lanviza;

/**
 * Checks feedback before it is sent; the app may supply its own instead of the default one.
 */
public interface FeedbackVerifier {

    /**
     * @return true when the content may be sent
     */
    boolean verifyFeedback(FeedbackContent content);

    /**
     * @return the message to show after verifyFeedback returned false, or null for the generic one
     */
    String getVerificationFailedMessage();
}
