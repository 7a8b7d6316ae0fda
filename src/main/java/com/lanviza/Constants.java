package com.lanviza;

/**
 * Values shared by the whole SDK.
 */
public class Constants {

    /**
     * Tag of every log line the SDK writes.
     */
    public static final String TAG = "Lanviza";
}
