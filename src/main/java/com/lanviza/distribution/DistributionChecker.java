/*
 * Asks the server whether distribution is enabled for an app and passes the answer to a listener.
 * An empty token or a null listener is logged and gets no callback. Otherwise the request carries
 * the token, SDK and platform values, and the session's device and app details. The listener is
 * then called exactly once with a status object: parsed from the response on success, or left at
 * its defaults on failure.
 */
package com.lanviza.distribution;

import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.DistributionStatus;
import com.lanviza.DistributionStatusListener;
import com.lanviza.core.Session;
import com.lanviza.network.client.NetworkClient;
import com.lanviza.utils.Sanitizer;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.RequestParams;

import org.json.JSONObject;

public class DistributionChecker implements Distribution {
    private final NetworkClient client;
    private final Session session;

    public DistributionChecker(Session session, NetworkClient client) {
        this.session = session;
        this.client = client;
    }

    @Override
    public void checkDistribution(String appToken, final DistributionStatusListener listener) {
        // TextUtils.isEmpty treats both null and an empty string as missing.
        if (TextUtils.isEmpty(appToken)) {
            Log.e(Constants.TAG, "App token cannot be null or empty.");
            return;
        }

        if (listener == null) {
            Log.e(Constants.TAG, "Listener cannot be null.");
            return;
        }
        RequestParams params = new RequestParams();
        params.add(Sanitizer.Keys.APP_TOKEN, appToken);
        params.add(Sanitizer.Keys.SDK_VERSION, "20200809-bcca6ed-1.11.10");
        params.add(Sanitizer.Keys.PLATFORM, String.valueOf(2));
        params.add(Sanitizer.Keys.BUNDLE_ID, session.getBundleId());
        params.add(Sanitizer.Keys.DEVICE_ID, session.getDeviceId());
        params.add(Sanitizer.Keys.OS_VERSION, session.getOsVersion());
        params.add(Sanitizer.Keys.APP_VERSION, session.getAppVersion());
        client.fetchDistributionStatus(params, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // Created before parsing so that a malformed response still yields a status; it
                // stays disabled with no URL if the status field is missing.
                DistributionStatusImpl status = new DistributionStatusImpl();

                try {
                    JSONObject json = new JSONObject(response);
                    String statusText = json.getString("status");
                    // Only an exact match with STATUS_OK enables distribution; any other text,
                    // including a different case, leaves it disabled.
                    status.setEnabled(Sanitizer.Keys.STATUS_OK.equals(statusText));
                    // optString returns an empty string for a missing key, which
                    // isAutoUpdateAvailable treats as no update.
                    status.setAutoUpdateDownloadUrl(json.optString(Sanitizer.Keys.AUTO_UPDATE_URL));
                } catch (Throwable t) {
                    Log.e(Constants.TAG, "Throwable during distribution status", t);
                }

                listener.onResponse(status);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A network failure reports the default status: disabled, with no auto-update.
                listener.onResponse(new DistributionStatusImpl());
            }
        });
    }

    /**
     * Changed only through its package-private setters, which the callback above uses; it starts
     * disabled with a null URL.
     */
    private static final class DistributionStatusImpl implements DistributionStatus {
        private boolean enabled = false;
        private String autoUpdateUrl = null;


        @Override
        public boolean isEnabled() {
            return this.enabled;
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public boolean isAutoUpdateAvailable() {
            return !TextUtils.isEmpty(autoUpdateUrl);
        }

        @Override
        public String getAutoUpdateDownloadUrl() {
            return autoUpdateUrl;
        }

        void setAutoUpdateDownloadUrl(String url) {
            this.autoUpdateUrl = url;
        }
    }
}
