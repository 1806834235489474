/*
 * A fieldless event whose type alone is the signal.
 */
package com.brasavia.college.main.classroom.interactive.event;

public class ClearCacheEvent {

    public ClearCacheEvent() {
    }
}
