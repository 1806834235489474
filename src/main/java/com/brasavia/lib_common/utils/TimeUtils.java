/*
 * Formats timestamps and durations into strings and throttles repeated clicks. Each format call
 * creates a new SimpleDateFormat with the default locale and time zone. The duration helpers split
 * milliseconds into zero-padded minutes and seconds.
 */
package com.brasavia.lib_common.utils;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具
 */
public final class TimeUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /** 两次点击的最小间隔 */
    private static final long MIN_CLICK_INTERVAL = 1000;
    /**
     * Shared by every caller of isFastClick, so the one-second window is global across screens. 0
     * means no click has been accepted yet.
     */
    private static long sLastClickTime = 0;

    private TimeUtils() {
    }

    public static String getNowString() {
        return millis2String(System.currentTimeMillis(), DEFAULT_PATTERN);
    }

    public static String getNowString(String pattern) {
        return millis2String(System.currentTimeMillis(), pattern);
    }

    /**
     * 毫秒时间戳格式化为 "yyyy-MM-dd HH:mm:ss"
     */
    public static String millis2String(long millis) {
        return millis2String(millis, DEFAULT_PATTERN);
    }

    public static String millis2String(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * 时长的总分钟数，两位补零，如 125000ms 为 "02"。
     */
    public static String getMinutes(long millis) {
        // Minutes are not wrapped at the hour, so 3,725,000 ms gives "62".
        return String.format(Locale.US, "%02d", millis / 60000);
    }

    /**
     * 时长中不足一分钟的秒数，两位补零，如 125000ms 为 "05"。
     */
    public static String getSeconds(long millis) {
        return String.format(Locale.US, "%02d", millis / 1000 % 60);
    }

    /**
     * 距上次返回 false 的点击不足 1 秒时返回 true，调用方据此忽略本次点击。
     */
    public static synchronized boolean isFastClick() {
        // elapsedRealtime does not jump when the wall clock changes. For example, after a click is
        // accepted at 5000 ms, a call at 5800 ms returns true and keeps the old time, and a call
        // at 6000 ms returns false.
        long now = SystemClock.elapsedRealtime();
        if (sLastClickTime != 0 && now - sLastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }
}
