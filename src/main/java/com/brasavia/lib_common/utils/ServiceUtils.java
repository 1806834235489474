/*
 * Starts, stops and checks services by class through the Application from Utils.getApp().
 * isServiceRunning scans ActivityManager's running-service list for an entry whose class name
 * equals the given class's name.
 */
package com.brasavia.lib_common.utils;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * 服务工具
 */
public final class ServiceUtils {

    private ServiceUtils() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Class<? extends Service> cls) {
        // Throws NullPointerException if Utils.init has not run. The same holds for the start and
        // stop methods below.
        ActivityManager am = (ActivityManager) Utils.getApp().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // 8.0 起只返回本应用的服务，正好够用
        List<ActivityManager.RunningServiceInfo> infos = am.getRunningServices(Integer.MAX_VALUE);
        if (infos == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : infos) {
            if (cls.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void startService(Class<? extends Service> cls) {
        Utils.getApp().startService(new Intent(Utils.getApp(), cls));
    }

    /**
     * Passes through the platform result, which is true only if a matching service was running and
     * has been told to stop.
     */
    public static boolean stopService(Class<? extends Service> cls) {
        return Utils.getApp().stopService(new Intent(Utils.getApp(), cls));
    }
}
