/* Stand-in for ImmersionBar 2.x (com.gyf.barlibrary), which no registry serves: status bar
 * colour and font, status bar height and keyboard handling, done with Window flags. */
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws the activity under a coloured (default transparent) status bar. One bar per activity or
 * fragment: with() returns the same bar until destroy(), so settings made before init() stay.
 */
public class ImmersionBar {
    private static final Map<Object, ImmersionBar> BARS = new HashMap<>();

    private final Object mOwner;
    private final Activity mActivity;
    private int mStatusBarColor = Color.TRANSPARENT;
    private boolean mDarkFont;
    private boolean mKeyboardEnable;
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener;

    private ImmersionBar(Object owner, Activity activity) {
        mOwner = owner;
        mActivity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return get(activity, activity);
    }

    /** The bar of a fragment works on its activity's window. */
    public static ImmersionBar with(Fragment fragment) {
        return get(fragment, fragment.requireActivity());
    }

    private static ImmersionBar get(Object owner, Activity activity) {
        ImmersionBar bar = BARS.get(owner);
        if (bar == null) {
            bar = new ImmersionBar(owner, activity);
            BARS.put(owner, bar);
        }
        return bar;
    }

    /** Status bar colour, a colour resource. */
    public ImmersionBar statusBarColor(@ColorRes int statusBarColor) {
        mStatusBarColor = ContextCompat.getColor(mActivity, statusBarColor);
        return this;
    }

    /** Dark status bar icons and text, for a light status bar. */
    public ImmersionBar statusBarDarkFont(boolean isDarkFont) {
        mDarkFont = isDarkFont;
        return this;
    }

    /** Keeps input fields above the soft keyboard although the content is laid out full screen. */
    public ImmersionBar keyboardEnable(boolean enable) {
        mKeyboardEnable = enable;
        return this;
    }

    /** Applies the settings to the window. */
    public void init() {
        Window window = mActivity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (mDarkFont && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
        window.setStatusBarColor(mStatusBarColor);
        if (mKeyboardEnable && mKeyboardListener == null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            final View decor = window.getDecorView();
            // Pads the content by the part of the window the keyboard covers.
            mKeyboardListener = () -> {
                View content = decor.findViewById(android.R.id.content);
                if (content == null) {
                    return;
                }
                Rect frame = new Rect();
                decor.getWindowVisibleDisplayFrame(frame);
                int covered = decor.getHeight() - frame.bottom;
                int keyboard = covered > decor.getHeight() / 5 ? covered : 0;
                if (content.getPaddingBottom() != keyboard) {
                    content.setPadding(0, 0, 0, keyboard);
                }
            };
            decor.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardListener);
        }
    }

    /** Drops this bar (and its keyboard listener); the next with() starts afresh. */
    public void destroy() {
        if (mKeyboardListener != null) {
            View decor = mActivity.getWindow().getDecorView();
            decor.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardListener);
            View content = decor.findViewById(android.R.id.content);
            if (content != null) {
                content.setPadding(0, 0, 0, 0);
            }
            mKeyboardListener = null;
        }
        BARS.remove(mOwner);
    }

    /** Makes the view as tall as the status bar, to stand in for it at the top of a screen. */
    public static void setStatusBarView(Activity activity, View view) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }
        params.height = getStatusBarHeight(activity);
        view.setLayoutParams(params);
    }

    /** The system's status bar height in pixels, 0 if it has none. */
    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
