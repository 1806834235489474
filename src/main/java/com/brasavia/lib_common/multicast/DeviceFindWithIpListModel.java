/*
 * Raw shape of one discovery message as parsed from JSON, with short field names;
 * MultiCastHelper.convert maps it onto a DeviceFindModel.
 */
package com.brasavia.lib_common.multicast;

import java.util.List;

/**
 * 设备信息
 */
public class DeviceFindWithIpListModel {

    public String a;//class name
    public String b;
    /**
     * convert returns null when this list is null or empty, so a message without it is dropped.
     */
    public List<String> c;//address
    public List<String> d;
    public String e; //rtmp
    public String f; //web server
    public String g; //ws
    public String h; //udp
    public String i; // ppt
    public String j; //version
    public String k; //steamId
    public String key; //im ip
    /**
     * Only the first entry is kept, as subIp.
     */
    public List<String> l; //sub ip
    public String m; //master device
    public String type;

    @Override
    public String toString() {
        return "DeviceFindWithIpListModel{" +
                "a='" + a + '\'' +
                ", b='" + b + '\'' +
                ", c=" + c +
                ", d=" + d +
                ", e='" + e + '\'' +
                ", f='" + f + '\'' +
                ", g='" + g + '\'' +
                ", h='" + h + '\'' +
                ", i='" + i + '\'' +
                ", key='" + key + '\'' +
                ", type='" + type + '\'' +
                ", j='" + j + '\'' +
                ", k='" + k + '\'' +
                ", m='" + m + '\'' +
                ", l=" + l +
                ", address='" + address + '\'' +
                '}';
    }

    /**
     * Fallback ip used by convert when no entry of c is on the Wi-Fi's subnet.
     */
    public String address;

}
