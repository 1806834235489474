/* Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves: options of a location request. The stand-in always gives one fix per startLocation and acts on gpsFirst, httpTimeOut and needAddress; the other options have nothing to act on here and are accepted as given. */
package com.amap.api.location;

public class AMapLocationClientOption {
    private boolean gpsFirst;
    /**
     * Here httpTimeOut bounds the whole wait for a fix. In the AMap SDK it is the timeout of its
     * network requests.
     */
    private long httpTimeOut = 30000;
    private boolean needAddress = true;

    public enum AMapLocationMode {
        Hight_Accuracy
    }

    public enum AMapLocationProtocol {
        HTTP
    }

    public enum GeoLanguage {
        DEFAULT
    }

    public static void setLocationProtocol(AMapLocationProtocol protocol) {
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        return this;
    }

    /** ask the GPS provider before the others */
    public AMapLocationClientOption setGpsFirst(boolean gpsFirst) {
        this.gpsFirst = gpsFirst;
        return this;
    }

    boolean isGpsFirst() {
        return gpsFirst;
    }

    /** how long to wait for a fix, in ms */
    public AMapLocationClientOption setHttpTimeOut(long httpTimeOut) {
        this.httpTimeOut = httpTimeOut;
        return this;
    }

    long getHttpTimeOut() {
        return httpTimeOut;
    }

    public AMapLocationClientOption setInterval(long interval) {
        return this;
    }

    /** look up a place name for the fix */
    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    boolean isNeedAddress() {
        return needAddress;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        return this;
    }

    public AMapLocationClientOption setOnceLocationLatest(boolean onceLocationLatest) {
        return this;
    }

    public AMapLocationClientOption setSensorEnable(boolean sensorEnable) {
        return this;
    }

    public AMapLocationClientOption setWifiScan(boolean wifiScan) {
        return this;
    }

    public AMapLocationClientOption setLocationCacheEnable(boolean locationCacheEnable) {
        return this;
    }

    public AMapLocationClientOption setGeoLanguage(GeoLanguage geoLanguage) {
        return this;
    }
}
