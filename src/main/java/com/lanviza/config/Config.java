package com.lanviza.config;

import com.lanviza.FeedbackOptions;
import com.lanviza.engine.update.UpdateListener;

/**
 * What the app hands the SDK at start: where the backend is, the app's token and the feedback
 * options.
 */
public class Config {
    private final String backendUrl;
    private final String appToken;
    private final FeedbackOptions feedbackOptions;
    /**
     * Silent update is off by default.
     */
    private boolean silentUpdate;
    /**
     * Stays null unless set.
     */
    private UpdateListener updateListener;

    /**
     * These three values are fixed for the config's lifetime; only silentUpdate and the listener
     * can change.
     */
    public Config(String backendUrl, String appToken, FeedbackOptions feedbackOptions) {
        this.backendUrl = backendUrl;
        this.appToken = appToken;
        this.feedbackOptions = feedbackOptions;
    }

    public String getBackendUrl() {
        return backendUrl;
    }

    public String getAppToken() {
        return appToken;
    }

    public FeedbackOptions getFeedbackOptions() {
        return feedbackOptions;
    }

    /**
     * In silent mode an update offer is kept but its dialog is never shown.
     */
    public boolean isSilentUpdate() {
        return silentUpdate;
    }

    public void setSilentUpdate(boolean silentUpdate) {
        this.silentUpdate = silentUpdate;
    }

    /**
     * Hears the update offer's results (2 declined, 7 no download URL, ...); may be null.
     */
    public UpdateListener getUpdateListener() {
        return updateListener;
    }

    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }
}
