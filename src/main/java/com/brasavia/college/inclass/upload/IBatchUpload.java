/*
 * Callbacks from BatchUpload: per-file start with index, per-file success or failure, batch
 * finish, and cancel.
 */
package com.brasavia.college.inclass.upload;

public interface IBatchUpload {

    void onOnceUploadStart(String fileName, String filePath,int index);

    void onOnceUploadSuccess(String fileName, String filePath);

    void onAllUploadFinish();

    void onCancelUpload();

    void onOnceUploadFail(String fileName, String filePath);
}
