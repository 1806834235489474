/*
 * EventBus message from each successful update check; canUpdate tells whether a newer, valid
 * version exists.
 */
package com.brasavia.lib_common.version;

public class VersionUpdateEvent {
    public boolean canUpdate;

    public VersionUpdateEvent(boolean canUp) {
        this.canUpdate = canUp;
    }
}
