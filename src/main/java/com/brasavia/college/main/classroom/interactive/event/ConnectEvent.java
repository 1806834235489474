/*
 * Wraps one DeviceFindModel so it can travel as a single event object.
 */
package com.brasavia.college.main.classroom.interactive.event;

import com.brasavia.lib_common.multicast.DeviceFindModel;

public class ConnectEvent {
    public DeviceFindModel model;

    public ConnectEvent(DeviceFindModel model) {
        this.model = model;
    }
}
