/*
 * Holds the addresses, ports and identity fields of one discovered classroom device, and can be
 * passed between components as a Parcelable. getWsUrl builds the WebSocket chat address from ip
 * and ws. writeToParcel and the Parcel constructor handle all fifteen fields in the same order,
 * and the two must stay in step.
 */
package com.brasavia.college.main.classroom.interactive.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceFindModel implements Parcelable,Cloneable {

    public String ip;
    public String classname;
    public String device;
    public String rtmp;
    public String http;
    public String ws;
    public String udp;
    public String im;
    public String ppt;
    /**
     * This defaults to an empty string rather than null. A parcel round trip keeps whatever value
     * was written, including null.
     */
    public String timestamp = "";
    /**
     * This is the only non-string field, and it is written with writeLong at its place in the
     * parcel order.
     */
    public long timeFind;
    public String version;
    public String steamId;
    public String masterDevice;
    public String subIp;

    public DeviceFindModel() {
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

    public String getWsUrl() {
        return "ws://" + ip + ":" + ws + "/chat";
    }

    public String getDevice() {
        return device;
    }

    public String getMasterDevice() {
        return masterDevice;
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here defines the wire format. Reordering, adding or removing a field
     * requires the same change in the constructor below.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ip);
        dest.writeString(this.classname);
        dest.writeString(this.device);
        dest.writeString(this.rtmp);
        dest.writeString(this.http);
        dest.writeString(this.ws);
        dest.writeString(this.udp);
        dest.writeString(this.im);
        dest.writeString(this.ppt);
        dest.writeString(this.timestamp);
        dest.writeLong(this.timeFind);
        dest.writeString(this.version);
        dest.writeString(this.steamId);
        dest.writeString(this.masterDevice);
        dest.writeString(this.subIp);
    }

    /**
     * The reads must mirror writeToParcel exactly. A mismatch shifts every later field, and
     * readLong would consume string data.
     */
    protected DeviceFindModel(Parcel in) {
        this.ip = in.readString();
        this.classname = in.readString();
        this.device = in.readString();
        this.rtmp = in.readString();
        this.http = in.readString();
        this.ws = in.readString();
        this.udp = in.readString();
        this.im = in.readString();
        this.ppt = in.readString();
        this.timestamp = in.readString();
        this.timeFind = in.readLong();
        this.version = in.readString();
        this.steamId = in.readString();
        this.masterDevice = in.readString();
        this.subIp = in.readString();
    }

    /**
     * The Android Parcelable contract requires this static CREATOR to rebuild instances, and it
     * delegates to the Parcel constructor.
     */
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
}
