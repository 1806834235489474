/*
 * Contract for a panel container: its height can be set and read, and it is told whether keyboard
 * or panel shows.
 */
package com.brasavia.lib_common.keyboard.kpswitch;

public interface IPanelHeightTarget {

    /**
     * 刷新高度
     */
    void refreshHeight(int panelHeight);

    /**
     * 获取容器高度
     */
    int getHeight();

    /**
     * 容器高度变化回调
     *
     * @param showing true键盘，false面板
     */
    void onKeyboardShowing(boolean showing);

}
