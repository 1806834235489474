/*
 * A callback with no arguments, fired when a response changes.
 */
package com.brasavia.college.inclass.interfaces;

public interface IRespondChangeListener {
    void onRespondChanged();
}
