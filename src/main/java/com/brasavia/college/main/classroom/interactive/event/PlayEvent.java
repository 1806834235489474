/*
 * Holds one string payload, given at construction in the public field data.
 */
package com.brasavia.college.main.classroom.interactive.event;

public class PlayEvent {
    public String data;

    public PlayEvent(String data) {
        this.data = data;
    }
}
