/*
 * Lifts the content view when the keyboard would cover a chosen bottom view. The constructor reads
 * window flags and screen metrics, builds a SoftKeyBroadManager from them and registers itself,
 * which starts layout callbacks; destroy unregisters it. On show, content shifts up by the
 * keyboard height minus the space below the view; on hide, the shift is reset.
 */
package com.brasavia.lib_common.keyboard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.brasavia.lib_common.keyboard.kpswitch.util.ViewUtil;
import com.brasavia.lib_common.utils.LogUtils;
import com.gyf.barlibrary.ImmersionBar;

public class TranslationSoftKeyBroadHelper implements SoftKeyBroadManager.SoftKeyboardStateListener {

    private SoftKeyBroadManager mKeyBroadManager;
    private final ViewGroup contentView;
    private final int screenHeight;
    private final View showBottomView;
    private final boolean isFullScreen;
    private final boolean isFitSystemWindows;
    private final int statusBarHeight;
    private final boolean isTranslucentStatus;

    /**
     * 键盘切换布局的时候，设置showBottomView
     *
     * @param activity       activity
     * @param showBottomView 底部顶起的view
     * @param isImmer        页面是不需设置配置statusbar,并且显示
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public TranslationSoftKeyBroadHelper(Activity activity, View showBottomView, boolean isImmer) {
        this.showBottomView = showBottomView;
        contentView = activity.findViewById(android.R.id.content);
        // Here isImmer counts as fullscreen; it is also passed to the manager, where it forces
        // translucent handling.
        isFullScreen = ViewUtil.isFullScreen(activity)|| isImmer;
        isFitSystemWindows = isFitsSystemWindows(activity);
        statusBarHeight = ImmersionBar.getStatusBarHeight(activity);
        isTranslucentStatus = ViewUtil.isTranslucentStatus(activity);
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point screenPoint = new Point();
        display.getSize(screenPoint);
        screenHeight = screenPoint.y;
        mKeyBroadManager = new SoftKeyBroadManager(isFullScreen, isTranslucentStatus, isFitSystemWindows, contentView,
                screenHeight, statusBarHeight,isImmer);
        mKeyBroadManager.addSoftKeyboardStateListener(this);
    }


    public void destroy() {
        if (mKeyBroadManager != null) {
            mKeyBroadManager.removeSoftKeyboardStateListener(this);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static boolean isFitsSystemWindows(Activity activity) {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        View child = contentView.getChildAt(0);
        return child.getFitsSystemWindows();
    }

    @Override
    public void onKeyboardShowing(boolean isKeyboardShowing, int keyboardHeightInPx) {
        if (isKeyboardShowing) {
            int bottom;
            // Space below the view. Outside fullscreen and translucent layouts, the status bar
            // height is also subtracted: screen 2000, view bottom 1500 and status bar 80 give 420.
            if (isFullScreen || (isTranslucentStatus && !isFitSystemWindows)) {
                bottom = screenHeight - showBottomView.getBottom();
            } else {
                bottom = screenHeight - showBottomView.getBottom() - statusBarHeight;
            }
            // The shift applies only when the keyboard is taller than that space; a keyboard of
            // 800 with 420 below moves content up 380. A value of zero or less leaves the current
            // translation as it is.
            int rollingDistance = keyboardHeightInPx - bottom;
            if (rollingDistance > 0) {
                contentView.setTranslationY(-rollingDistance);
            }
            LogUtils.dTag("TranslationSoftKeyBroadHelper", "bottom=" + bottom + "rollingDistance=" + rollingDistance);
        } else {
            // Hiding always returns content to its laid-out position.
            contentView.setTranslationY(0);
        }

    }
}
