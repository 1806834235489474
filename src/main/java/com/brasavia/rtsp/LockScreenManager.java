/*
 * Process-wide singleton holding a lock flag and a list of lock-change listeners. setLock stores
 * the flag and then calls every listener in the order they were added. notifyLockChange can also
 * be called directly, and it does not change the stored flag. Adding a listener that is already
 * present, by equals, has no effect.
 */
package com.brasavia.rtsp;

import java.util.LinkedList;

public class LockScreenManager {

    /**
     * Checked twice; volatile, so another thread never sees the instance before it is fully built.
     */
    private static volatile LockScreenManager instance;
    private boolean bLock = false;

    /**
     * The insertion order of this list sets the order in which listeners are notified.
     */
    private LinkedList<IOnLockChangeListener> mLockScreenChangeLinkedList = new LinkedList<>();

    public static LockScreenManager getInstance() {
        if (instance == null) {
            synchronized (LockScreenManager.class) {
                if (instance == null) {
                    instance = new LockScreenManager();
                }
            }
        }
        return instance;
    }

    private LockScreenManager() {
    }

    public boolean isLock() {
        return bLock;
    }

    public void setLock(boolean bLock) {
        // The flag is stored before notifying, so listeners calling isLock see the new value.
        this.bLock = bLock;
        notifyLockChange(bLock);
    }

    public void notifyLockChange(boolean bLock) {
        for (IOnLockChangeListener changeListener : mLockScreenChangeLinkedList) {
            changeListener.onLockChange(bLock);
        }
    }

    public void addOnLockChangeListener(IOnLockChangeListener l) {
        if (mLockScreenChangeLinkedList.contains(l)) {
            return;
        }
        mLockScreenChangeLinkedList.add(l);
    }

    public void removeOnLockChangeListener(IOnLockChangeListener l) {
        mLockScreenChangeLinkedList.remove(l);
    }

    public interface IOnLockChangeListener {
        void onLockChange(boolean bLock);
    }
}
