/*
 * Holds one string payload, given at construction in the public field args.
 */
package com.brasavia.college.main.classroom.interactive.event;

public class QuesStudentListEvent {

    public String args;

    public QuesStudentListEvent(String args) {
        this.args = args;
    }
}
