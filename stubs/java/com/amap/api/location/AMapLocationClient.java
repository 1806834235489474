/* Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves: one fix per startLocation from Android's LocationManager (the newest last known fix, else a single update within the timeout), delivered to the listener on the main thread; a non-zero error code when there is none. */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AMapLocationClient {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private final List<LocationListener> updateListeners = new ArrayList<>();
    private Runnable timeout;
    /** bumped by stopLocation so that late results of an earlier start are dropped */
    private int generation;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        stopLocation();
        final int started = generation;
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            fail(started, AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限");
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager == null ? new ArrayList<>() : manager.getProviders(true);
        if (providers.isEmpty()) {
            fail(started, AMapLocation.ERROR_CODE_FAILURE_LOCATION, "定位服务未开启");
            return;
        }
        if (option.isGpsFirst() && providers.remove(LocationManager.GPS_PROVIDER)) {
            providers.add(0, LocationManager.GPS_PROVIDER);
        }
        try {
            Location last = null;
            for (String provider : providers) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            if (last != null) {
                succeed(started, last);
                return;
            }
            // one listener per provider: a listener registered again replaces its first request
            for (String provider : providers) {
                LocationListener providerListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // only the first fix of this start counts (passive repeats the others)
                        if (started != generation) {
                            return;
                        }
                        stopLocation();
                        succeed(generation, location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                updateListeners.add(providerListener);
                manager.requestLocationUpdates(provider, 0, 0, providerListener, Looper.getMainLooper());
            }
            timeout = () -> {
                stopLocation();
                fail(generation, AMapLocation.ERROR_CODE_FAILURE_LOCATION, "定位超时");
            };
            // Here httpTimeOut bounds the whole wait for a fix from the device's providers. In the
            // SDK it is the timeout of its network location request.
            mainHandler.postDelayed(timeout, option.getHttpTimeOut());
        } catch (SecurityException e) {
            stopLocation();
            fail(generation, AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限");
        }
    }

    public void stopLocation() {
        generation++;
        if (timeout != null) {
            mainHandler.removeCallbacks(timeout);
            timeout = null;
        }
        if (!updateListeners.isEmpty()) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (LocationListener providerListener : updateListeners) {
                manager.removeUpdates(providerListener);
            }
            updateListeners.clear();
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /**
     * Names the place off the main thread when an address is wanted, then delivers.
     */
    private void succeed(int started, Location location) {
        AMapLocation result = new AMapLocation(location);
        // The coordinates, to five decimals, serve as the place name until a geocoder name
        // replaces them. The SDK's getPoiName comes from its own place data instead.
        result.setPoiName(String.format(Locale.US, "%.5f, %.5f", location.getLatitude(), location.getLongitude()));
        if (!option.isNeedAddress() || !Geocoder.isPresent()) {
            deliver(started, result);
            return;
        }
        new Thread(() -> {
            try {
                List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    String name = address.getFeatureName() != null ? address.getFeatureName() : address.getAddressLine(0);
                    if (name != null) {
                        result.setPoiName(name);
                    }
                }
            } catch (Exception ignored) {
                // no place name: the coordinates stay as the name
            }
            deliver(started, result);
        }, "AMapGeocoder").start();
    }

    private void fail(int started, int errorCode, String errorInfo) {
        deliver(started, new AMapLocation(errorCode, errorInfo));
    }

    private void deliver(int started, AMapLocation result) {
        mainHandler.post(() -> {
            if (started == generation && listener != null) {
                listener.onLocationChanged(result);
            }
        });
    }
}
