/*
 * Mutable static fields shared across the app for the current recording's metadata, file paths and
 * floating-window state. Nothing here assigns them, so readers see null or zero until other code
 * sets them.
 */
package com.brasavia.screenrecorder.util;

public class RecordVariable {
    //所有参数
    public static long CURRENT_TIME;//当前录制时长(秒)
    public static String TITLE;//录制名称
    public static String USER_ID;//用户id
    public static String USER_NAME;//用户姓名
    public static String RECORDER_DIR;//录制文件保存路径
    public static String VIDEO_PATH;//录制文件路径
    //浮窗模式
    public static final String FLOAT_MODE_STANDARD = "FLOAT_MODE_STANDARD";//浮窗正常显示状态
    public static final String FLOAT_MODE_START = "FLOAT_MODE_START";//浮窗录制时最小化状态
    public static final String FLOAT_MODE_WB_DISMISS = "FLOAT_MODE_WB_DISMISS";//未打开白板
    public static final String FLOAT_MODE_WB_SHOW = "FLOAT_MODE_WB_SHOW";//已打开白板
    public static String FLOAT_MODE;
    public static int[] FLOAT_LOCATION = new int[2];
}
