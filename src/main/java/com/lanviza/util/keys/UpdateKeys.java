/*
 * Four string constants naming fields of the update offer; a changed value would no longer match
 * that field.
 */
package com.lanviza.util.keys;

/**
 * Fields of the backend's update offer.
 */
public class UpdateKeys {
    public static final String LATEST_VERSION = "latestVersion";
    public static final String DIALOG_TITLE = "dialogTitle";
    public static final String VERSION_NAME = "versionName";
    public static final String DOWNLOAD_URL = "downloadUrl";
}
