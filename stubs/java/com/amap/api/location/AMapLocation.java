/* Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves: a fix from Android's LocationManager, or a failure with a non-zero error code. */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    /** no provider gave a fix (services off, or none within the timeout) */
    public static final int ERROR_CODE_FAILURE_LOCATION = 6;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private String poiName = "";

    public AMapLocation(Location location) {
        super(location);
    }

    /**
     * A failed result, without coordinates.
     */
    public AMapLocation(int errorCode, String errorInfo) {
        super("");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /**
     * The place name of the fix: the geocoder's name for it, else its coordinates.
     */
    public String getPoiName() {
        return poiName;
    }

    void setPoiName(String poiName) {
        this.poiName = poiName;
    }

    @Override
    public String toString() {
        if (errorCode != LOCATION_SUCCESS) {
            return "AMapLocation{errorCode=" + errorCode + ", errorInfo=" + errorInfo + "}";
        }
        return "AMapLocation{latitude=" + getLatitude() + ", longitude=" + getLongitude()
                + ", provider=" + getProvider() + ", poiName=" + poiName + "}";
    }
}
