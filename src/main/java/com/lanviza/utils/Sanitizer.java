package com.lanviza.utils;

/**
 * Cleans values before they go into log lines and file names, and names the upload fields and
 * messages shared by the senders.
 */
public class Sanitizer {

    /**
     * Replaces control characters (line breaks, tabs) with '_', so a value cannot forge log lines.
     */
    public static String sanitize(String value) {
        // Null passes through as null, so optional values need no check first.
        if (value == null) {
            return null;
        }
        // The output has the same length: each char maps to exactly one char.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Covers U+0000–U+001F and U+007F–U+009F; e.g. "a\nb" becomes "a_b".
            sb.append(Character.isISOControl(c) ? '_' : c);
        }
        return sb.toString();
    }

    /**
     * Request and upload field names.
     */
    public static class Keys {
        /** the screen (activity) a screenshot shows; ACTIVITY and SCREEN_NAME are one field */
        public static final String ACTIVITY = "activity";
        public static final String SCREEN_NAME = ACTIVITY;
        public static final String APP_TOKEN = "appToken";
        public static final String SDK_VERSION = "sdkVersion";
        public static final String PLATFORM = "platform";
        public static final String BUNDLE_ID = "bundleId";
        public static final String DEVICE_ID = "deviceId";
        public static final String OS_VERSION = "osVersion";
        public static final String APP_VERSION = "appVersion";
        /** distribution status that lets the build run */
        public static final String STATUS_OK = "OK";
        public static final String AUTO_UPDATE_URL = "autoUpdateUrl";
    }

    /**
     * Log messages of screen capture and upload.
     */
    public static class Messages {
        /**
         * Fixed texts with no values in them, so they need no sanitizing.
         */
        public static final String OUT_OF_MEMORY = "Not enough memory to create the screenshot bitmap";
        public static final String SCREENSHOT_FAILED = "Taking the screenshot failed";
        public static final String NO_BITMAP = "No bitmap to upload";
        public static final String CRYPTO_ERROR = "Screenshot is not sent to server due to an encryption error";
        public static final String UNKNOWN_ERROR = "Screenshot is not sent to server due to an error";
    }
}
