package com.lanviza.util.constants;

/**
 * Keys of the feedback bundle (BundleRegistry) that FeedbackManager fills and
 * ProvideFeedbackActivity reads, and of the intent extra carrying its id.
 */
public class BundleKeys {

    /** intent extra: id of the bundle in the BundleRegistry */
    public static final String BUNDLE_ID = "com.lanviza.feedback.bundleId";

    /**
     * The string values are the map keys, so the filling and the reading side must use the same
     * text.
     */
    public static final String FEEDBACK_OPTIONS = "feedbackOptions";
    public static final String FEEDBACK_VERIFIER = "feedbackVerifier";
    /** ProvideFeedbackActivity.StateHolder telling how the form ended */
    public static final String STATE_HOLDER = "stateHolder";
    /** Boolean: whether session video recording is on */
    public static final String VIDEO_ENABLED = "videoEnabled";
    /** the NetworkClient that sends the feedback */
    public static final String HTTP_CLIENT = "httpClient";

    public static final String SCREEN_NAME = "screenName";
    public static final String SCREENSHOT = "screenshot";
    /** Float: seconds since the session started when feedback was asked for */
    public static final String SESSION_TIME = "sessionTime";
    /** Float: wall-clock seconds when feedback was asked for */
    public static final String UTC_TIMESTAMP = "utcTimestamp";
    public static final String USER_EMAIL = "userEmail";
    /** JSONObject of the session's attributes */
    public static final String SESSION_ATTRIBUTES = "sessionAttributes";

    /**
     * HAS_SESSION_TOKEN tells whether SESSION_TOKEN is set; TOKEN serves the endpoint used without
     * a session.
     */
    public static final String SESSION_TOKEN = "sessionToken";
    public static final String HAS_SESSION_TOKEN = "hasSessionToken";
    public static final String SESSION_ID = "sessionId";
    /** the app token, for the endpoint used without a session */
    public static final String TOKEN = "token";

    /**
     * App and device details the bundle carries alongside the feedback.
     */
    public static final String PLATFORM = "platform";
    public static final String BUNDLE_VERSION = "bundleVersion";
    public static final String BUNDLE_SHORT_VERSION = "bundleShortVersion";
    public static final String BUNDLE_DISPLAY_NAME = "bundleDisplayName";
    public static final String BUNDLE_IDENTIFIER = "bundleIdentifier";
    public static final String TESTER_ID = "testerId";
    public static final String DEVICE_DATA = "deviceData";

    // written with the session data; the form passes them on untouched
    public static final String SDK_VERSION = "sdkVersion";
    public static final String LOCALE = "locale";
    public static final String ENVIRONMENT = "environment";
}
