/*
 * Sends one screenshot through NetworkClient, encrypted when an Encryptor is present and its
 * config is enabled, and plain otherwise. send encrypts the bytes and remembers the ciphertext.
 * resend reuses that ciphertext without encrypting again, so when encryption is on, send must run
 * before resend.
 */
package com.lanviza.capture;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.network.client.NetworkClient;
import com.lanviza.perf.PerfTracker;
import com.lanviza.utils.crypto.Encryptor;

import java.security.GeneralSecurityException;
import java.util.Map;

public class ScreenshotUploader {
    private final Encryptor encryptor;
    private final NetworkClient transport;
    private final byte[] screenshot;
    private final Map<String, String> params;
    private final HttpCallback callback;
    private final PerfTracker perfTracker;
    /**
     * Ciphertext from the last encrypted send; it stays null until send takes the encrypted
     * branch.
     */
    private byte[] lastEncrypted;

    public ScreenshotUploader(NetworkClient transport, Map<String, String> params, byte[] screenshot, Encryptor encryptor, PerfTracker perfTracker, HttpCallback callback) {
        super();
        this.params = params;
        this.screenshot = screenshot;
        this.callback = callback;
        this.transport = transport;
        this.encryptor = encryptor;
        this.perfTracker = perfTracker;
    }

    private void setLastEncrypted(byte[] encrypted) {
        lastEncrypted = encrypted;
    }

    private byte[] getLastEncrypted() {
        return lastEncrypted;
    }

    /**
     * If encrypt throws GeneralSecurityException, the exception propagates before lastEncrypted,
     * the tracker or the transport are touched, so nothing is sent.
     */
    public void send() throws GeneralSecurityException {
        if (encryptor != null && encryptor.getConfig().isEnabled()) {
            Log.v(Constants.TAG, "Sending out encrypted screenshot of " + screenshot.length + " bytes");
            byte[] encryptedScreenshot = encryptor.encrypt(screenshot);
            Log.v(Constants.TAG, "Encrypted array is " + encryptedScreenshot.length + " bytes");
            setLastEncrypted(encryptedScreenshot);
            // Marks the tracker as encrypted before the request is queued.
            perfTracker.markEncrypted();
            transport.sendEncrypted(params, encryptedScreenshot, callback);
        } else {
            transport.sendPlain(params, screenshot, callback);
        }
    }

    /**
     * Checks the encryptor's enabled state again instead of remembering which branch send took.
     */
    public void resend() throws GeneralSecurityException {
        Log.d(Constants.TAG, "Resending previous screenshot");
        if (encryptor != null && encryptor.getConfig().isEnabled()) {
            transport.sendEncrypted(params, getLastEncrypted(), callback);
        } else {
            transport.sendPlain(params, screenshot, callback);
        }
    }
}
