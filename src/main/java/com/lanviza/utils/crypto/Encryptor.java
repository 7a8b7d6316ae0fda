/*
 * Seals bytes with AES-GCM under the key given at construction. Each call draws a fresh random
 * 12-byte IV and puts it in front of the sealed bytes, which end with the 16-byte tag, so 100
 * input bytes give 128 output bytes. The enabled flag is only carried in Config for callers to
 * read; encrypt runs whatever it says.
 */
package com.lanviza.utils.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts screenshots with the app's AES key (AES/GCM; the output is the 12-byte IV followed by
 * the ciphertext). Its config says whether encryption is turned on.
 */
public class Encryptor {
    private final SecretKeySpec key;
    private final Config config;
    private final SecureRandom random = new SecureRandom();

    public Encryptor(byte[] key, boolean enabled) {
        this.key = new SecretKeySpec(key, "AES");
        this.config = new Config(enabled);
    }

    public Config getConfig() {
        return config;
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        // A new IV on every call, since GCM must never reuse an IV with the same key.
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(data);
        return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
    }

    public static class Config {
        private final boolean enabled;

        Config(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
