/* Stand-in for OkGo (com.lzy.okgo), which no registry serves: download progress of one request. */
package com.lzy.okgo.model;

/**
 * Only the two sizes are kept. OkGo's Progress also holds fraction, speed and status.
 */
public class Progress {
    /** bytes written so far */
    public long currentSize;
    /** content length, or -1 when the server sends none */
    public long totalSize = -1;
}
