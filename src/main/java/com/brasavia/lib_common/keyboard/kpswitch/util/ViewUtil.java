/*
 * Reports single window flags of an Activity. Each method masks the window's current LayoutParams
 * flags with one constant and checks whether that bit is set.
 */
package com.brasavia.lib_common.keyboard.kpswitch.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 窗口状态判断
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    /**
     * 窗口是否带 FLAG_FULLSCREEN（隐藏状态栏）
     */
    public static boolean isFullScreen(Activity activity) {
        // A non-zero AND means the bit is on, whatever other flags the window also carries.
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * 窗口是否带 FLAG_TRANSLUCENT_STATUS（内容延伸到状态栏下）
     */
    public static boolean isTranslucentStatus(Activity activity) {
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
    }
}
