/*
 * Shared static settings: send-role names, and a flag that, when true, makes WebsocketControl skip
 * connecting, disconnecting and sending.
 */
package com.brasavia.lib_websocket;

public class ConstDef {
    public static String USER_EMAIL;

    public static String SEND_ROLE_ALL = "all";
    public static String SEND_ROLE_WB = "wb";
    public static String SEND_ROLE_TEACHER = "teacher";

    public static final boolean IS_DEVELOP = false;
    public static boolean WS_CLOSED = IS_DEVELOP;
}
