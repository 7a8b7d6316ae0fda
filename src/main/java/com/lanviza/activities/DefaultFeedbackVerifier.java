/*
 * Checks a feedback form before it is sent. When the options make the email mandatory, the email
 * must be non-empty and pass StringUtils.isValidEmail, and the text must always be non-empty.
 * verifyFeedback keeps the message of the first rule that fails in lastError, and
 * getVerificationFailedMessage returns it until the next verification.
 */
package com.lanviza.activities;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.util.StringUtils;

public class DefaultFeedbackVerifier implements FeedbackVerifier {

    public static final String emptyMessageError = "Can't send an empty message, please type something.";
    public static final String emailRequiredError = "Please enter your email address.";
    public static final String invalidEmailError = "Invalid email address, try again.";
    private String lastError;

    private FeedbackOptions options;

    public DefaultFeedbackVerifier(FeedbackOptions options) {
        this.options = options;
    }

    @Override
    public boolean verifyFeedback(FeedbackContent content) {
        // Cleared on each call, so a passing check leaves null, and the activity then falls back
        // to its own localized form message.
        lastError = null;

        final String email = content.getEmail();
        final String text = content.getText();

        // Emptiness is tested before format, so an empty mandatory email reports
        // emailRequiredError and never reaches isValidEmail.
        if (options.isEmailMandatory() && email.isEmpty()) {
            lastError = emailRequiredError;
            return false;
        }

        if (options.isEmailMandatory() && !StringUtils.isValidEmail(email)) {
            lastError = invalidEmailError;
            return false;
        }

        if (text.isEmpty()) {
            lastError = emptyMessageError;
            return false;
        }

        return true;
    }

    @Override
    public String getVerificationFailedMessage() {
        return lastError;
    }
}
