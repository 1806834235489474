/*
 * Callback for NS connect results: success, or failure with a code.
 */
package com.brasavia.college.main.classroom.interactive.connect;

public interface NsConnectListener {
    void onSuccess();

    void onFail(int code);
}
