/*
 * Parcelable holder for one image path, so lists of images can be sent in an Intent. The path is
 * written and read as a single string. CREATOR rebuilds each instance through the Parcel
 * constructor.
 */
package com.brasavia.lib_design.gallery;

import android.os.Parcel;
import android.os.Parcelable;

public class MultiImage implements Parcelable {

    private String OPath;

    public String getOPath() {
        return OPath;
    }

    public void setOPath(String OPath) {
        this.OPath = OPath;
    }

    public MultiImage(String OPath) {
        this.OPath = OPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor, which reads this one string back.
        dest.writeString(this.OPath);
    }

    protected MultiImage(Parcel in) {
        this.OPath = in.readString();
    }

    public static final Parcelable.Creator<MultiImage> CREATOR = new Parcelable.Creator<MultiImage>() {
        @Override
        public MultiImage createFromParcel(Parcel source) {
            return new MultiImage(source);
        }

        @Override
        public MultiImage[] newArray(int size) {
            return new MultiImage[size];
        }
    };
}
