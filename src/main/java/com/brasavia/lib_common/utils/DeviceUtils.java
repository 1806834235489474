/*
 * Builds a display name for the phone from Build.MANUFACTURER and Build.MODEL, and reads
 * Settings.Secure.ANDROID_ID. Null values from the system become empty strings.
 */
package com.brasavia.lib_common.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.provider.Settings;

/**
 * 设备信息
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * 手机名称：厂商 + 型号，如 "Xiaomi MI 8"；型号已含厂商名时只用型号。
     */
    public static String getPhoneName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // The prefix test ignores case and uses the default locale, so a model already starting
        // with the manufacturer name is not prefixed again; an empty manufacturer also returns the
        // model alone.
        if (manufacturer.isEmpty() || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * Android ID，取不到时为 ""
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidID() {
        String id = Settings.Secure.getString(Utils.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
