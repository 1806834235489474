/*
 * Decides whether an IPv4 address string lies in the same subnet as the device's current Wi-Fi
 * address. The string is parsed into a big-endian int. The Wi-Fi address and netmask from DhcpInfo
 * are byte-reversed into the same order, and both sides are masked and compared.
 */
package com.brasavia.lib_common.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

/**
 * IP 地址工具
 */
public final class IpUtils {

    /** 取不到子网掩码时按 255.255.255.0 处理 */
    private static final int DEFAULT_MASK = 0xFFFFFF00;

    private IpUtils() {
    }

    /**
     * ip 是否与当前 Wi-Fi 的地址在同一网段（按 Wi-Fi 的子网掩码比较）。
     * 未连接 Wi-Fi 或 ip 不是 IPv4 地址时为 false。
     */
    @SuppressWarnings("deprecation")
    public static boolean isSameSectionWithWiFi(Context context, String ip) {
        if (context == null) {
            return false;
        }
        Integer target = parseIpv4(ip);
        if (target == null) {
            return false;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // A zero address is treated as not connected, so the check fails instead of comparing
        // against 0.0.0.0.
        if (dhcpInfo == null || dhcpInfo.ipAddress == 0) {
            return false;
        }
        // DhcpInfo 中的地址为小端序，这里转成高位在前
        int local = Integer.reverseBytes(dhcpInfo.ipAddress);
        int mask = dhcpInfo.netmask == 0 ? DEFAULT_MASK : Integer.reverseBytes(dhcpInfo.netmask);
        return (local & mask) == (target & mask);
    }

    /**
     * "a.b.c.d" 转为高位在前的 int，格式不对时为 null
     */
    private static Integer parseIpv4(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return null;
        }
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            return null;
        }
        int value = 0;
        for (String part : parts) {
            int n;
            try {
                n = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return null;
            }
            if (n < 0 || n > 255) {
                return null;
            }
            value = (value << 8) | n;
        }
        return value;
    }
}
