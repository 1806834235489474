package com.brasavia.lib_websocket.param;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {

    /**
     * Base64 of the SHA-1 digest, the way a websocket accept key is made from key + GUID
     * (Param.getSHA appends that GUID).
     */
    public static String encrypt(byte[] data) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // SHA-1 gives 20 bytes, which are 28 Base64 characters; NO_WRAP keeps them free of
            // line breaks.
            return Base64.encodeToString(sha1.digest(data), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
