/*
 * Reports screen pixels and density, and derives from them a landscape size capped to a limit with
 * both sides rounded down to multiples of 16, leaving a 1424 x 720 screen unscaled.
 */
package com.brasavia.lib_common.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * 设备的相关信息
 */

public class TDevice {

    /**
     * 转换后的基准屏幕相关dpi
     *
     * @return int[]
     */
    public static int[] getDisplayMetrics(int maxVideoWidthLimit) {
        int[] realSize = getRealSize();
        int[] whd = {Math.max(realSize[0], realSize[1]), Math.min(realSize[0], realSize[1]), realSize[2]};
        int targetWidth = whd[0];
        int targetHeight = whd[1];

        // Example with real size 1080 x 2340 and limit 1920: whd starts as {2340, 1080, dpi}, the
        // width becomes 1920 and the height (int)(1920 / 2340.0 * 1080) = 886, rounded down to
        // 880, so the aspect ratio is kept and both sides end on multiples of 16.
        if (targetWidth > maxVideoWidthLimit && !isSpecialWH(targetWidth, targetHeight)) {
            whd[0] = maxVideoWidthLimit / 16 * 16;
            whd[1] = (int) ((maxVideoWidthLimit / (double) targetWidth) * targetHeight) / 16 * 16;
        }
        return whd;
    }

    public final static float xRatio = 1.35F;
    public final static float yRatio = 1.35F;

    /**
     * 系统显示相关dpi
     *
     * @return int[]
     */
    public static int[] getRealSize() {
        int widthPixels;
        int heightPixels;
        WindowManager w = (WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        widthPixels = metrics.widthPixels;
        heightPixels = metrics.heightPixels;
        // includes window decorations (statusbar bar/menu bar)
        try {
            Point realSize = new Point();
            // getRealSize is looked up by reflection so the size includes system bars; if the call
            // throws, the getMetrics values already read are kept.
            Display.class.getMethod("getRealSize", Point.class)
                    .invoke(d, realSize);
            widthPixels = realSize.x;
            heightPixels = realSize.y;
        } catch (Exception ignored) {
        }
        return new int[]{widthPixels, heightPixels, metrics.densityDpi};
    }

    //特殊分辨率 1424 x 720 不做缩放
    private static boolean isSpecialWH(int width, int height) {
        return (width == 1424 && height == 720) || (width == 720 && height == 1424);
    }
}
