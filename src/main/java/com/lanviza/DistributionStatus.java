package com.lanviza;

/**
 * The backend's answer on whether this build may run, and where its newer version is.
 */
public interface DistributionStatus {
    boolean isEnabled();

    boolean isAutoUpdateAvailable();

    /**
     * The download address of the newer version, used when an update is available.
     */
    String getAutoUpdateDownloadUrl();
}
