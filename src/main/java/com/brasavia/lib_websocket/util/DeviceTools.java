/*
 * Reports whether the screen is large or bigger by masking the size bits out of the
 * configuration's screenLayout.
 */
package com.brasavia.lib_websocket.util;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceTools {


    /**
     * 是否Pad设备
     */
    public static boolean isPad(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
