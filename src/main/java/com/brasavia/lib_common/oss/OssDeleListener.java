/*
 * Callback for an OSS object delete: success, or failure with a message.
 */
package com.brasavia.lib_common.oss;

public interface OssDeleListener {
    void onSuccess();

    void onFailure(String msg);
}
