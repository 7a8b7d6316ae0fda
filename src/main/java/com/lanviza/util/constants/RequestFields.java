package com.lanviza.util.constants;

/**
 * Names of request fields sent to the backend.
 */
public class RequestFields {
    /**
     * Same text as the SDK_VERSION keys in Sanitizer.Keys and BundleKeys.
     */
    public static final String SDK_VERSION = "sdkVersion";
}
