package com.brasavia.lib_common.oss;

/**
 * OssHelper calls this on the UI thread, OssUploadHelper on the SDK thread.
 */
public interface OssUploadListener {
    void onSuccess();

    void onProgress(float progress);

    void onFailure(String msg);
}
