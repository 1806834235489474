/*
 * Message posted on EventBus; Timer posts TYPE_TICK with data holding the elapsed seconds as a
 * decimal string, such as "5".
 */
package com.brasavia.screenrecorder.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RecorderEvent {
    public static final int TYPE_TICK = 1;
    public static final int TYPE_SUCCESS = 2;
    public static final int TYPE_EXIT = 3;
    public static final int TYPE_FLOAT = 4;

    /**
     * Source-retention marker on the constructor's int parameter; it does not restrict values at
     * run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageType {
    }

    public int message;
    public String data;

    public RecorderEvent(@MessageType int message, String data) {
        this.message = message;
        this.data = data;
    }
}
