/*
 * Callback for an OSS download: completion, fractional progress, or a failure message.
 */
package com.brasavia.lib_common.oss;

public interface OssDownloadListener {

    void onSuccess();

    void onProgress(float progress);

    void onFailure(String msg);
}
