/*
 * Detects the soft keyboard from global layout passes and reports show or hide changes to
 * listeners, together with an estimated keyboard height. Each pass measures the visible display
 * height, derives the keyboard height and then the showing state, and stores the height for the
 * next pass. It can be built from an Activity, which reads the window flags and screen metrics, or
 * from values the caller supplies. Layout callbacks are attached when the first listener is added
 * and detached when the list empties, so state is updated only while someone listens.
 */
package com.brasavia.lib_common.keyboard;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.brasavia.lib_common.keyboard.kpswitch.util.ViewUtil;
import com.gyf.barlibrary.ImmersionBar;

import java.util.LinkedList;
import java.util.List;

/**
 * 增加对透明状态栏的支持
 */
public class SoftKeyBroadManager implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "SoftKeyBroadManager";
    private final ViewGroup contentView;

    private final List<SoftKeyboardStateListener> listeners = new LinkedList<>();

    private final boolean isFullScreen;

    private final boolean isTranslucentStatus;

    private final boolean isFitSystemWindows;

    /**
     * Default display height, used to tell whether the overlay's visible frame already includes
     * the status bar.
     */
    private final int screenHeight;

    private final int statusBarHeight;

    /**
     * Last reported state; listeners are told only when a new pass produces a different value.
     */
    private boolean lastKeyboardShowing;

    /**
     * Latest estimate, passed to listeners and kept unchanged after the keyboard hides.
     */
    private int keyboardHeight;

    /**
     * Tallest overlay height seen in the resizing branch; while it is zero, the showing state is
     * carried over.
     */
    private int maxOverlayLayoutHeight;

    /**
     * Visible height from the previous pass; zero means there is no baseline yet.
     */
    private int previousDisplayHeight = 0;

    /**
     * Latched to true once the overlay's visible frame equals the screen height, and never reset.
     */
    private boolean isOverlayLayoutDisplayHContainStatusBar = false;

    /**
     * isImmer forces the translucent-status path even when the window flags are not set.
     */
    public SoftKeyBroadManager(Activity activity, boolean isImmer) {
        contentView = activity.findViewById(android.R.id.content);
        isFullScreen = ViewUtil.isFullScreen(activity);
        isTranslucentStatus = ViewUtil.isTranslucentStatus(activity) || isImmer;
        isFitSystemWindows = TranslationSoftKeyBroadHelper.isFitsSystemWindows(activity);
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point screenPoint = new Point();
        display.getSize(screenPoint);
        screenHeight = screenPoint.y;
        statusBarHeight = ImmersionBar.getStatusBarHeight(activity);
    }

    public SoftKeyBroadManager(boolean isFullScreen, boolean isTranslucentStatus, boolean isFitSystemWindows,
                               ViewGroup contentView, int screenHeight, int statusBarHeight, boolean isImmer) {
        this.contentView = contentView;
        this.isFullScreen = isFullScreen;
        this.isTranslucentStatus = isTranslucentStatus || isImmer;
        this.isFitSystemWindows = isFitSystemWindows;
        this.screenHeight = screenHeight;
        this.statusBarHeight = statusBarHeight;
    }

    @Override
    public void onGlobalLayout() {
        View userRootView = contentView.getChildAt(0);
        View actionBarOverlayLayout = (View) contentView.getParent();
        int displayHeight;
        Rect rect = new Rect();
        // Without translucent status, the user root view's visible frame is measured; before that
        // view exists, -1 marks the pass to be skipped.
        if (!isTranslucentStatus) {
            if (userRootView != null) {
                userRootView.getWindowVisibleDisplayFrame(rect);
                displayHeight = rect.bottom - rect.top;
            } else {
                displayHeight = -1;
                Log.w("KeyBordUtil", "user root view not ready so ignore global layout changed!");
            }
        } else {
            // With translucent status, the overlay's frame is used, and the status bar height is
            // added back unless the frame already spans the screen. Example: frame 1920 and status
            // bar 80 give 2000.
            actionBarOverlayLayout.getWindowVisibleDisplayFrame(rect);
            int tempDisplayHeight = rect.bottom - rect.top;
            if (!isOverlayLayoutDisplayHContainStatusBar) {
                isOverlayLayoutDisplayHContainStatusBar = tempDisplayHeight == screenHeight;
            }
            if (!isOverlayLayoutDisplayHContainStatusBar) {
                tempDisplayHeight += statusBarHeight;
            }
            displayHeight = tempDisplayHeight;
        }
        if (displayHeight == -1) {
            return;
        }
        // Height is computed before showing so that listeners get the new value;
        // previousDisplayHeight is stored last because calculateKeyboardHeight diffs against it.
        calculateKeyboardHeight(displayHeight);
        calculateKeyboardShowing(displayHeight);
        previousDisplayHeight = displayHeight;
    }

    private void calculateKeyboardHeight(int displayHeight) {
        // The first pass only sets the baseline and leaves keyboardHeight unchanged.
        if (previousDisplayHeight == 0) {
            previousDisplayHeight = displayHeight;
            return;
        }
        // When content lies under the keyboard, the height is overlay height minus visible height;
        // for example, 2000 minus 1200 gives 800.
        if (isFullScreen || (isTranslucentStatus && !isFitSystemWindows)) {
            View actionBarOverlayLayout = (View) contentView.getParent();
            keyboardHeight = actionBarOverlayLayout.getHeight() - displayHeight;
            Log.d(TAG, String.format("action bar over layout %d display height: %d",
                    actionBarOverlayLayout.getHeight(), displayHeight));
        } else {
            // When the window resizes, the change between passes is taken instead. abs makes
            // hiding give the same height as showing: 1800 to 1000 and back both give 800.
            keyboardHeight = Math.abs(displayHeight - previousDisplayHeight);
        }
    }

    private void calculateKeyboardShowing(int displayHeight) {
        //获取不包括底部导航栏的布局高度和顶部状态栏和底部虚拟按键栏的高度
        //通过对比布局高度，和屏幕高度  如果差距超过200就说明键盘钻出来了
        boolean isKeyboardShowing;
        final View actionBarOverlayLayout = (View) contentView.getParent();
        // Overlay height excludes its top padding.
        int actionBarOverlayLayoutHeight = actionBarOverlayLayout.getHeight() - actionBarOverlayLayout.getPaddingTop();
        if (isFullScreen || (isTranslucentStatus && !isFitSystemWindows)) {//全屏+不处理
            // A gap of exactly the status bar height is the bar itself, not a keyboard, so the
            // previous state is kept.
            if (!isTranslucentStatus && actionBarOverlayLayoutHeight - displayHeight == statusBarHeight) {
                isKeyboardShowing = lastKeyboardShowing;
            } else {
                // A gap of more than 200 px counts as a keyboard: with an overlay of 2000, a
                // visible height of 1700 shows and 1850 does not.
                isKeyboardShowing = actionBarOverlayLayoutHeight > displayHeight + 200;
            }
        } else {
            int phoneDisplayHeight = contentView.getResources().getDisplayMetrics().heightPixels;
            // When the overlay height equals the display metrics height, the pass returns without
            // touching maxOverlayLayoutHeight or lastKeyboardShowing.
            if (!isTranslucentStatus && phoneDisplayHeight == actionBarOverlayLayoutHeight) {
                Log.w(TAG, String.format("skip the keyboard status calculate, the current activity is paused. and phone-display-height %d, root-height+actionbar-height %d", phoneDisplayHeight, actionBarOverlayLayoutHeight));
                return;
            } else {
                //非全屏
                if (maxOverlayLayoutHeight == 0) {
                    isKeyboardShowing = lastKeyboardShowing;
                } else {
                    // Showing means the visible height is more than 200 px below the tallest
                    // overlay seen; with a max of 1900, a visible height of 1650 shows.
                    isKeyboardShowing = displayHeight < (maxOverlayLayoutHeight - 200);
                }
            }
            // The max is raised after the check, so the first pass only seeds it.
            maxOverlayLayoutHeight = Math.max(maxOverlayLayoutHeight, actionBarOverlayLayoutHeight);
        }
        // Only changes are reported, and null listeners are skipped.
        if (lastKeyboardShowing != isKeyboardShowing) {
            Log.d(TAG, String.format("displayHeight %d actionBarOverlayLayoutHeight %d keyboard status change: %B", displayHeight, actionBarOverlayLayoutHeight, isKeyboardShowing));
            for (SoftKeyboardStateListener l : listeners) {
                if (l != null) {
                    l.onKeyboardShowing(isKeyboardShowing, keyboardHeight);
                }
            }
        }
        lastKeyboardShowing = isKeyboardShowing;
    }

    public boolean isSoftKeyboardOpened() {
        return lastKeyboardShowing;
    }

    public int getLastSoftKeyboardHeightInPx() {
        return keyboardHeight;
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
        // The layout listener is attached only with the first listener, as removal detaches it
        // only when the last one leaves.
        if (listeners.size() == 1) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    /**
     * Removing an absent listener changes nothing; the layout listener detaches once the list is
     * empty.
     */
    public void removeSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    /**
     * Receives the new state and keyboardHeight, which on hide is the last measured value.
     */
    public interface SoftKeyboardStateListener {
        void onKeyboardShowing(boolean isShowing, int keyboardHeightInPx);
    }
}
