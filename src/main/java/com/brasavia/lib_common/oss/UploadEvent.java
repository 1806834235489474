/*
 * Bus event carrying one upload's progress, success or failure, keyed by local path.
 */
package com.brasavia.lib_common.oss;

public class UploadEvent {

    public String key;
    public float progress;
    public String errorMsg;
    public Result result;

    public enum Result {
        PROGRESS, SUCCESS, FAIL
    }

}
