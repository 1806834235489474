/*
 * Holds one player event code; the only code defined is reconnect, and the annotation marking it
 * exists only in source.
 */
package com.brasavia.rtsp.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PlayerEvent {
    public @Event
    int event;

    public PlayerEvent(@Event int event) {
        this.event = event;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Event{
    }

    public static final int EVENT_RECONNECT = 0;
}
