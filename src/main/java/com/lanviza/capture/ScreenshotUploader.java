package com.lanviza.capture;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.network.client.NetworkClient;
import com.lanviza.perf.PerfTracker;
import com.lanviza.utils.crypto.Encryptor;

import java.security.GeneralSecurityException;
import java.util.Map;

/**
 * Sends one screenshot, encrypted when an encryptor is present and enabled, and can send it again.
 */
public class ScreenshotUploader {
    private final Encryptor encryptor;
    private final NetworkClient transport;
    private final byte[] screenshot;
    private final Map<String, String> headers;
    private final HttpCallback httpClient;
    private final PerfTracker session;
    private byte[] lastEncrypted;

    public ScreenshotUploader(NetworkClient transport, Map<String, String> headers, byte[] screenshot, Encryptor encryptor, PerfTracker screenInfo, HttpCallback httpClient) {
        super();
        this.headers = headers;
        this.screenshot = screenshot;
        this.httpClient = httpClient;
        this.transport = transport;
        this.encryptor = encryptor;
        this.session = screenInfo;
    }

    private void setLastEncrypted(byte[] encrypted) {
        lastEncrypted = encrypted;
    }

    private byte[] getLastEncrypted() {
        return lastEncrypted;
    }

    /**
     * The encrypted bytes are kept so a resend reuses them instead of encrypting again.
     */
    public void send() throws GeneralSecurityException {
        if (encryptor != null && encryptor.getConfig().isEnabled()) {
            Log.v(Constants.TAG, "Sending out encrypted screenshot of " + screenshot.length + " bytes");
            byte[] encryptedScreenshot = encryptor.encrypt(screenshot);
            Log.v(Constants.TAG, "Encrypted array is " + encryptedScreenshot.length + " bytes");
            setLastEncrypted(encryptedScreenshot);
            // Marks the screen info as encrypted before the request is queued.
            session.markEncrypted();
            transport.sendEncrypted(headers, encryptedScreenshot, httpClient);
        } else {
            transport.sendPlain(headers, screenshot, httpClient);
        }
    }

    /**
     * Call only after send; with encryption enabled, a resend before send passes null bytes to the
     * transport.
     */
    public void resend() throws GeneralSecurityException {
        Log.d(Constants.TAG, "Resending previous screenshot");
        if (encryptor != null && encryptor.getConfig().isEnabled()) {
            transport.sendEncrypted(headers, getLastEncrypted(), httpClient);
        } else {
            transport.sendPlain(headers, screenshot, httpClient);
        }
    }
}
