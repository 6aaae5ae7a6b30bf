/*
 * Turns a string into AES ciphertext and then into text: callers run encrypt and pass its bytes to
 * base64Encode. Both methods are static and keep no state.
 */
package com.evdavan.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the login account and password: AES/ECB/PKCS5Padding with the UTF-8 bytes of the
 * key (16 characters give AES-128), sent as standard Base64 without line breaks.
 */
public class Cipher {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * Encrypts the UTF-8 bytes of plain. Throws IllegalArgumentException when the key is not a
     * valid AES key (16, 24 or 32 bytes).
     */
    public static byte[] encrypt(String plain, String key) {
        if (plain == null || key == null) {
            throw new IllegalArgumentException("plain text or key is null");
        }
        try {
            // The key length counts UTF-8 bytes, not characters, so a 15-character key with one
            // two-byte character is 16 bytes long.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            // The name is fully qualified because this class is itself named Cipher.
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(TRANSFORMATION);
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec);
            // PKCS5 padding always adds 1 to 16 bytes, so 5 bytes of text give 16 bytes of
            // ciphertext and 16 bytes give 32; 16 bytes then Base64-encode to 24 characters.
            return cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // Checked security errors, such as an invalid key length, become a single unchecked
            // exception that keeps the cause.
            throw new IllegalArgumentException("AES encryption failed: " + e.getMessage(), e);
        }
    }

    public static String base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
