/*
 * Contract for a layout holding space for a panel or soft keyboard: it reacts after a panel shows
 * or hides and reports which is visible.
 */
package com.brasavia.lib_common.keyboard.kpswitch;

public interface IPanelConflictLayout {

    /**
     * 隐藏了面板，处理面板占位，已最终实际展示为基准
     */
    void handleHide();

    /**
     * 显示了面板，处理面板占位，已最终实际展示为基准
     */
    void handleShow();

    /**
     * 是否忽略推荐高度
     */
    void setIgnoreRecommendHeight(boolean ignore);

    /**
     * 是否显示软键盘或者其他面板
     */
    boolean isVisible();

    /**
     * 是否显示的是软键盘
     */
    boolean isKeyboardShowing();

}
