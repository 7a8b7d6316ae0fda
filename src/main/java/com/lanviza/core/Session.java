/*
 * Holds the SDK's state for one app process. At construction it keeps the application context and
 * config and creates a private storage folder. Once start is called with a backend-issued session,
 * it also holds that session, its recorder settings, its encryptor and its start time. start also
 * registers the session's network client in the shared Clients map under the collector's name.
 * stop only clears the active flag, so the other facts stay readable. The remaining getters read
 * app, package and device facts from the context, the package manager and Build on each call.
 */
package com.lanviza.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.lanviza.config.Config;
import com.lanviza.network.client.NetworkClient;
import com.lanviza.recorder.SessionRecorder;
import com.lanviza.utils.crypto.Encryptor;
import com.lanviza.view.helpers.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The started SDK's context: where it stores data, the backend session and its settings, the
 * clients of the collectors, app and device facts and the current screen.
 */
public class Session {
    private final Context context;
    private final Config config;
    private final String storagePath;
    private final DeviceInfo deviceInfo = new DeviceInfo();
    private final Clients clients = new Clients();
    private final JSONObject attributes = new JSONObject();
    /**
     * These stay null, zero or false until start is first called.
     */
    private com.lanviza.engine.Session session;
    private SessionRecorder options;
    private Encryptor encryptor;
    private String screenName;
    private String user;
    private long startTime;
    private boolean active;

    public Session(Context context, Config config) {
        // The application context is kept rather than the one passed in, so the Session does not
        // hold on to an activity that created it.
        this.context = context.getApplicationContext();
        this.config = config;
        // The folder sits under the app's private files dir. mkdirs leaves an existing folder as
        // it is, and the path is set once for the object's life.
        File dir = new File(this.context.getFilesDir(), "lanviza");
        dir.mkdirs();
        this.storagePath = dir.getAbsolutePath();
    }

    /**
     * Called once the backend has issued a session.
     */
    public void start(com.lanviza.engine.Session session, SessionRecorder options, Encryptor encryptor) {
        this.session = session;
        this.options = options;
        this.encryptor = encryptor;
        this.startTime = System.currentTimeMillis();
        this.active = true;
        // Clients outlives sessions: a later session with the same collector name replaces the
        // client, and one with a new name adds to the map.
        clients.clients.put(session.getCollectorInfo().getName(), session.getNetworkClient());
    }

    /**
     * Ends the session; its facts stay readable for a feedback sent after it.
     */
    public void stop() {
        // Only the flag changes; session, options, encryptor and start time keep the last
        // session's values.
        active = false;
    }

    public boolean isSessionActive() {
        return active;
    }

    public com.lanviza.engine.Session getSession() {
        return session;
    }

    public SessionRecorder getOptions() {
        return options;
    }

    public Encryptor getEncryptor() {
        return encryptor;
    }

    public Clients getClients() {
        return clients;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public String getEndpoint() {
        return config.getBackendUrl();
    }

    public Config getConfig() {
        return config;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public JSONObject getAttributes() {
        // The same object is returned on each call, so entries a caller puts in are seen by every
        // later reader.
        return attributes;
    }

    public String getDeviceInfo() {
        return deviceInfo.getDeviceInfo(context).toString();
    }

    public JSONObject getPlatformInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("platform", "android");
            info.put("osVersion", getOsVersion());
            info.put("apiLevel", Build.VERSION.SDK_INT);
        } catch (JSONException ignored) {
        }
        return info;
    }

    public String getSdkVersion() {
        return "20200809-bcca6ed-1.11.10";
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    public String getAppName() {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    /**
     * The package name, as the backend's distribution check calls it.
     */
    public String getBundleId() {
        return context.getPackageName();
    }

    /**
     * The app's version code.
     */
    public String getBuildId() {
        PackageInfo info = packageInfo();
        // Null when the package info cannot be read; otherwise the version code as a decimal
        // string, e.g. 42 gives "42".
        return info == null ? null : String.valueOf(info.getLongVersionCode());
    }

    public String getAppVersion() {
        PackageInfo info = packageInfo();
        return info == null ? null : info.versionName;
    }

    public String getEnvironment() {
        // Bit test on the application flags: a debuggable build gives "debug" and any other gives
        // "release".
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "debug" : "release";
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private PackageInfo packageInfo() {
        try {
            // Flags 0 asks for no extra package data. Any exception, such as the package not being
            // found, gives null, which getBuildId and getAppVersion pass on.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The network clients of the collectors this SDK has sent to, by collector name.
     */
    public static class Clients {
        /**
         * Filled only by the outer class's start; getClient returns null for a name that was never
         * registered.
         */
        private final Map<String, NetworkClient> clients = new HashMap<>();

        public NetworkClient getClient(String name) {
            return clients.get(name);
        }
    }
}
