/*
 * Plain data holder for a device discovery message, made up of public string fields and three
 * string lists. It has no behaviour beyond toString, which prints every field and renders the
 * lists through their own toString.
 */
package com.brasavia.college.main.classroom.interactive.model;

import java.util.List;

public class DeviceFindWithIpListModel {

    // Field names match the keys of the device discovery message.
    public String a;
    public String b;
    public String e;
    public String f;
    public String g;
    public String h;
    public String i;
    public String j;
    public String k;
    public String m;
    public String type;
    public String key;
    /**
     * These three fields hold lists rather than single strings, and a missing list stays null and
     * prints as "null".
     */
    public List<String> c;
    public List<String> d;
    public List<String> l;
    public String address;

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
}
