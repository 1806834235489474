/*
 * Hides the soft keyboard through InputMethodManager, using the window token of the given view,
 * and then clears that view's focus.
 */
package com.brasavia.lib_common.keyboard.kpswitch.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘工具
 */
public final class KeyboardUtil {

    private KeyboardUtil() {
    }

    /**
     * 收起 view 所在窗口的软键盘，并清除 view 的焦点
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Focus is cleared even when no InputMethodManager is returned.
        view.clearFocus();
    }
}
