package com.brasavia.lib_websocket.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class StringUtils {
    private static final String UTF_8 = "UTF-8";

    /**
     * Returns -1 for text that is no decimal int, so frame lengths read with it fail their
     * "< 0" checks.
     */
    public static int parseInt(String s) {
        if (s == null) {
            return -1;
        }
        try {
            // Surrounding spaces are ignored, e.g. " 42 " gives 42; "4.2" or a value beyond int
            // range gives -1.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Same rules as parseInt, but the caller chooses the fallback.
     */
    public static long parseLong(String s, long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Null-safe; two nulls are equal.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * UTF-8 form encoding ("a b" gives "a+b"); null gives "".
     */
    public static String urlencode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, UTF_8);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this fallback is not expected to run.
            return s;
        }
    }

    /**
     * UTF-8 form decoding; null gives "", and text that does not decode is returned as it is.
     */
    public static String urldecode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
