/*
 * Turns strings into Base64 AES ciphertext and back with a key built into the class. Both public
 * methods catch every failure, such as a null argument, input that is not Base64, or ciphertext
 * made with another key, and return an empty string instead of throwing.
 */
package com.galrifen.sdk.Util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps saved passwords unreadable in the account database: AES, text in Base64.
 */
public class QTEncryptDecrypt {
    private static final byte[] KEY = "quantumSdkKey016".getBytes();

    /**
     * One helper serves both directions, and the mode decides the output: Base64 text of the
     * cipher bytes when encrypting, or the plain bytes read as UTF-8 when decrypting.
     */
    private static String run(int mode, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        byte[] output = cipher.doFinal(input);
        return mode == Cipher.ENCRYPT_MODE ? Base64.encodeToString(output, Base64.NO_WRAP) : new String(output, "UTF-8");
    }

    public static String encrypt(String src) {
        try {
            return run(Cipher.ENCRYPT_MODE, src.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String decrypt(String src) {
        try {
            return run(Cipher.DECRYPT_MODE, Base64.decode(src, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
