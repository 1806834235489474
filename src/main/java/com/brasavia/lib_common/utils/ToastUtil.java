/*
 * Shows toasts from any thread by posting to the main thread through Utils.runOnUiThread. The
 * latest toast is kept in a static field, so each new one cancels the previous one. Plain calls
 * use the system toast, while success and error use a centered, rounded, white-on-color TextView
 * as the toast view. Methods without a Context use Utils.getApp(). A null context or empty text
 * shows nothing.
 */
package com.brasavia.lib_common.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Toast 工具，任意线程可调用；新的提示会取消上一条尚未消失的提示。
 */
public final class ToastUtil {

    private static final int COLOR_SUCCESS = Color.parseColor("#2E9E5B");
    private static final int COLOR_ERROR = Color.parseColor("#D9453D");

    /**
     * Read and written only inside the main-thread runnable, so accesses do not race.
     */
    private static Toast sToast;

    private ToastUtil() {
    }

    public static void showToast(String msg) {
        show(Utils.getApp(), msg, Toast.LENGTH_SHORT, 0);
    }

    public static void showToast(@StringRes int resId) {
        // Checked here because getString needs the Application before show can make its own null
        // check.
        if (Utils.getApp() == null) {
            return;
        }
        show(Utils.getApp(), Utils.getApp().getString(resId), Toast.LENGTH_SHORT, 0);
    }

    /**
     * @param duration Toast.LENGTH_SHORT 或 Toast.LENGTH_LONG，其他值按短时显示
     */
    public static void showToast(Context context, String msg, int duration) {
        show(context, msg, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT, 0);
    }

    public static void showToastLong(String msg) {
        show(Utils.getApp(), msg, Toast.LENGTH_LONG, 0);
    }

    /** 成功提示（绿色底） */
    public static void success(String msg) {
        show(Utils.getApp(), msg, Toast.LENGTH_SHORT, COLOR_SUCCESS);
    }

    /** 错误提示（红色底） */
    public static void error(String msg) {
        show(Utils.getApp(), msg, Toast.LENGTH_SHORT, COLOR_ERROR);
    }

    /**
     * @param bgColor 0 为系统默认样式，否则为带该底色的白字提示
     */
    private static void show(Context context, String msg, int duration, int bgColor) {
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        // The application context keeps the toast from holding an Activity. The given context is
        // used if it has no application context.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Utils.runOnUiThread(() -> {
            if (sToast != null) {
                sToast.cancel();
            }
            Toast toast;
            // Zero selects the system style, so fully transparent black (0x00000000) cannot serve
            // as a background color.
            if (bgColor == 0) {
                toast = Toast.makeText(appContext, msg, duration);
            } else {
                toast = new Toast(appContext);
                toast.setView(createColoredView(appContext, msg, bgColor));
                toast.setDuration(duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
            }
            sToast = toast;
            toast.show();
        });
    }

    private static TextView createColoredView(Context context, String msg, int bgColor) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(bgColor);
        // The 8dp radius and the 16dp/10dp padding are scaled by the display density, so on a
        // density-2.0 screen the radius is 16 px. The text size is given in sp directly.
        background.setCornerRadius(8 * density);
        TextView textView = new TextView(context);
        textView.setText(msg);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        int padH = (int) (16 * density);
        int padV = (int) (10 * density);
        textView.setPadding(padH, padV, padH, padV);
        textView.setBackground(background);
        return textView;
    }
}
