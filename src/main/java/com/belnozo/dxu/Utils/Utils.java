package com.belnozo.dxu.Utils;

import com.belnozo.dxusdk.utility.EncryptorDecryptor;

/**
 * Encryption with the SDK's own key, for values kept encrypted in settings documents.
 */
public class Utils {

    private static final String SDK_KEY = "com.belnozo.dxu.sdk";

    public static String encrypt(String text) {
        return EncryptorDecryptor.encrypt(text, SDK_KEY);
    }

    public static String decrypt(String text) {
        return EncryptorDecryptor.decrypt(text, SDK_KEY);
    }

}
