/*
 * Holds one discovered device: its address, device ID, per-service port strings and discovery
 * time, and carries it between Android components as a Parcelable. The parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so adding or moving a field means
 * changing both in step; a mismatch silently shifts values into the wrong fields.
 */
package com.brasavia.lib_common.multicast;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceFindModel implements Parcelable, Cloneable {

    public String ip; //地址 a.b.c.d
    public String classname; //设备名称
    public String device; // 设备ID
    public String rtmp;
    public String http;
    public String ws; //ws
    public String udp;
    public String im;
    public String ppt;
    /**
     * Defaults to empty rather than null; convert overwrites it with a stored value when one
     * exists, and it is compared as a string when sorting, so its format sets the order.
     */
    public String timestamp = ""; //时间戳
    /**
     * Wall-clock milliseconds when this record was built; the helper drops a record once it is
     * more than five seconds old and not seen again.
     */
    public long timeFind; //find 时间
    public String version;
    public String steamId;
    public String masterDevice;
    public String subIp;

    public DeviceFindModel() {
    }

    protected DeviceFindModel(Parcel in) {
        ip = in.readString();
        classname = in.readString();
        device = in.readString();
        rtmp = in.readString();
        http = in.readString();
        ws = in.readString();
        udp = in.readString();
        im = in.readString();
        ppt = in.readString();
        timestamp = in.readString();
        // timeFind is the only long; it must stay between timestamp and version to match
        // writeToParcel.
        timeFind = in.readLong();
        version = in.readString();
        steamId = in.readString();
        masterDevice = in.readString();
        subIp = in.readString();
    }

    @Override
    public String toString() {
        return "DeviceFindModel{" +
                "ip='" + ip + '\'' +
                ", classname='" + classname + '\'' +
                ", device='" + device + '\'' +
                ", rtmp='" + rtmp + '\'' +
                ", http='" + http + '\'' +
                ", ws='" + ws + '\'' +
                ", udp='" + udp + '\'' +
                ", im='" + im + '\'' +
                ", ppt='" + ppt + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", timeFind=" + timeFind +
                ", version='" + version + '\'' +
                ", steamId='" + steamId + '\'' +
                ", masterDevice='" + masterDevice + '\'' +
                ", subIp='" + subIp + '\'' +
                '}';
    }

    public static final Creator<DeviceFindModel> CREATOR = new Creator<DeviceFindModel>() {
        @Override
        public DeviceFindModel createFromParcel(Parcel source) {
            return new DeviceFindModel(source);
        }

        @Override
        public DeviceFindModel[] newArray(int size) {
            return new DeviceFindModel[size];
        }
    };

    public String getWsUrl() {
        return "ws://" + ip + ":" + ws + "/chat";
    }

    public String getDevice() {
        return device;
    }

    public String getMasterDevice() {
        return masterDevice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ip);
        dest.writeString(classname);
        dest.writeString(device);
        dest.writeString(rtmp);
        dest.writeString(http);
        dest.writeString(ws);
        dest.writeString(udp);
        dest.writeString(im);
        dest.writeString(ppt);
        dest.writeString(timestamp);
        dest.writeLong(timeFind);
        dest.writeString(version);
        dest.writeString(steamId);
        dest.writeString(masterDevice);
        dest.writeString(subIp);
    }
}
