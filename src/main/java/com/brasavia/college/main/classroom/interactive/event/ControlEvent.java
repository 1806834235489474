/*
 * Carries a state code plus an optional JSON payload. The constants come in adjacent pairs, such
 * as start and end class, open and close cast, and lock and unlock screen, where each second value
 * is the first plus one.
 */
package com.brasavia.college.main.classroom.interactive.event;

import org.json.JSONObject;

public class ControlEvent {

    public static final int START_CLASS = 4096;
    public static final int END_CLASS = 4097;
    public static final int EXIT_CLASS = 4098;
    public static final int CAN_NOT_CONNECT = 16385;
    public static final int OPEN_CAST = 12288;
    public static final int CLOSE_CAST = 12289;
    public static final int LOCK_SCREEN = 8192;
    public static final int UNLOCK_SCREEN = 8193;
    public static final int APP_LEAVE = 20480;
    public static final int APP_BACK = 20481;

    public int mState;
    public JSONObject mData;

    /**
     * Leaves mData null, so handlers of codes sent this way must not read it.
     */
    public ControlEvent(int state) {
        this.mState = state;
    }

    public ControlEvent(int state, JSONObject data) {
        mState = state;
        mData = data;
    }

}
