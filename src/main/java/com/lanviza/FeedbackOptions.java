package com.lanviza;

/**
 * How the feedback form behaves, set by the app. The callback hears how each feedback ended.
 */
public class FeedbackOptions {

    /**
     * Told how a feedback form ended.
     */
    public interface Callback {
        void onFeedbackSent(FeedbackContent content);

        void onFeedbackCancelled();

        /**
         * content is what the user typed, handed back with the failure's reason code.
         */
        void onFeedbackFailed(int reason, FeedbackContent content);
    }

    /**
     * By default the email field is shown and is optional.
     */
    private boolean emailVisible = true;
    private boolean emailMandatory = false;
    /**
     * Stays null unless set. It is used only when the message field is empty.
     */
    private String defaultText;
    private String url;
    /**
     * Stays null unless setCallback is called, so a caller has to check before use.
     */
    private Callback callback;

    public boolean isEmailVisible() {
        return emailVisible;
    }

    /**
     * The setters return this so they can be chained, as ExampleActivity does.
     */
    public FeedbackOptions setEmailVisible(boolean emailVisible) {
        this.emailVisible = emailVisible;
        return this;
    }

    public boolean isEmailMandatory() {
        return emailMandatory;
    }

    public FeedbackOptions setEmailMandatory(boolean emailMandatory) {
        this.emailMandatory = emailMandatory;
        return this;
    }

    /**
     * Text put into an empty message field.
     */
    public String getDefaultText() {
        return defaultText;
    }

    public FeedbackOptions setDefaultText(String defaultText) {
        this.defaultText = defaultText;
        return this;
    }

    /**
     * A web page that takes the feedback instead of the form; null for the form.
     */
    public String getUrl() {
        return url;
    }

    public FeedbackOptions setUrl(String url) {
        this.url = url;
        return this;
    }

    public Callback getCallback() {
        return callback;
    }

    public FeedbackOptions setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }
}
