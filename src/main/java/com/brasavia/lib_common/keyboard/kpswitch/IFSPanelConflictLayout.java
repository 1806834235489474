package com.brasavia.lib_common.keyboard.kpswitch;

import android.view.Window;

/**
 * 软键盘与面板共存布局
 * 全屏并且有状态栏情况下需实现该接口以判断键盘当前状态
 */
public interface IFSPanelConflictLayout {

    /**
     * 记录键盘当前状态
     */
    void recordKeyboardStatus(Window window);

}
