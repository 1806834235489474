/*
 * Per-file upload events. BatchUpload implements them and moves to the next file after success or
 * failure.
 */
package com.brasavia.college.inclass.upload;

@SuppressWarnings({"EmptyMethod", "unused"})
public interface IUploadListener {

    void onUploadProgress(String fileName, float progress);

    void onUploadSuccess(String fileName, String filePath);

    void onUploadFailed(String fileName,String filePath,String msg);
}
