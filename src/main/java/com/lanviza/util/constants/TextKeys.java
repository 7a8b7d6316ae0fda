package com.lanviza.util.constants;

/**
 * Keys of the saved texts (LocalizedStrings). A text shown by the form is kept under its English
 * text, so an app can store its own wording under that key; the form's fields are saved under
 * plain names.
 */
public class TextKeys {

    // form fields saved between two openings of the form
    public static final String EMAIL = "email";
    /**
     * Field keys and English texts share one settings file, so a plain field name must never equal
     * a shown text.
     */
    public static final String MESSAGE = "message";
    public static final String SESSION_TOKEN = "sessionToken";

    // texts shown by the form and its dialogs
    public static final String EMAIL_HINT = "Your email";
    /**
     * Each value is both the lookup key and the fallback text, so editing the English orphans any
     * wording stored under the old text.
     */
    public static final String COMMENT_HINT = "Tell us how we can improve your experience using this app";
    public static final String SCREENSHOT_THUMBNAIL = "Screenshot thumbnail";
    public static final String TAP_TO_EDIT_HINT = "Click to edit screenshot";
    public static final String REMOVE_SCREENSHOT = "Remove screenshot";
    public static final String SCREEN_RECORDING = "Video was recorded and will be attached automatically to this feedback";
    public static final String TAKE_SCREENSHOT = "Take a screenshot";
    public static final String TAKE_RECORDING = "Take a screen recording";
    public static final String FILL_FORM_MESSAGE = "Please fill in the form";
    public static final String SENDING_FEEDBACK_TITLE = "Sending feedback...";
    public static final String THANK_YOU_MESSAGE = "Thank you for your feedback";
    public static final String RECORDING_TITLE = "Session recording";
    public static final String RECORDING_MESSAGE = "By clicking \"start now\" you will start the recording of your usage for quality assurance purposes."
            + " If you do not wish to record, please click cancel.";
    public static final String RECORDING_START_BUTTON = "Start Now";
    public static final String RECORDING_CANCEL_BUTTON = "Cancel";
}
