package com.lanviza.network.client;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkUtil {

    /**
     * True when the app's active network is metered (for example mobile data), so it costs the
     * user; false without an application or a connectivity service.
     */
    public static boolean isConnectionLimited() {
        // Null before the application object exists; the connection then counts as not limited.
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null && manager.isActiveNetworkMetered();
    }
}
