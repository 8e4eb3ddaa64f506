/*
 * Encrypt and decrypt are inverses over the same static key and transformation, and each call
 * builds a fresh Cipher, so instances hold no state of their own. Any failure is printed and
 * returned as null, which callers cannot tell apart from a null input.
 */
package com.telderel.library.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the strings the app stores (the database's url columns, the last wallpaper path) as
 * Base64 text of AES/ECB/PKCS5Padding. Null passes through both ways.
 */
public class CryptoHelper {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    /**
     * The string's bytes are used directly as the AES key, so their length must be 16, 24 or 32 or
     * init throws, and that failure is caught and returned as null.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec("wallpapershd.key".getBytes(), "AES");

    public String encrypt(String text) {
        if (text == null)
            return null;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY);
            // NO_WRAP gives a single line with no newlines and matches the flag that decrypt uses.
            // PKCS5 padding rounds the ciphertext up to whole 16-byte blocks: a 10-byte text
            // becomes 16 bytes, which is 24 Base64 characters.
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String decrypt(String text) {
        if (text == null)
            return null;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KEY);
            // Text that is not valid Base64, or that was not encrypted with this key, fails here
            // with an IllegalArgumentException or a padding error, and null is returned.
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
