package com.brasavia.lib_common.utils;

import android.content.Context;

import androidx.annotation.DimenRes;

/**
 * 尺寸工具
 */
public final class DimenUtil {

    private DimenUtil() {
    }

    /**
     * 读取 dimen 资源并换算为像素（四舍五入，非零值至少 1px）。
     *
     * @param dimenId dimen 资源 id，如 R.dimen.dp_4
     */
    public static int dp2px(Context context, @DimenRes int dimenId) {
        // Throws Resources.NotFoundException when the id is not a dimen resource.
        return context.getResources().getDimensionPixelSize(dimenId);
    }
}
