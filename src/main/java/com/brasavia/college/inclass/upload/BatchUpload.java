/*
 * Uploads a list of files one at a time, in list order, through ClsUploadHelper and reports each
 * step to an IBatchUpload callback. execute starts the first file. Each success or failure
 * callback from the helper moves the shared index forward and starts the next file, so only one
 * upload runs at a time. cancelUpload sets a flag that ends the chain at the next helper callback.
 */
package com.brasavia.college.inclass.upload;

import com.brasavia.college.inclass.helper.ClsUploadHelper;
import com.brasavia.college.inclass.model.NsUploadFile;
import com.brasavia.lib_common.utils.LogUtils;

import java.util.List;

//批量上传文件（单线程上传，按list顺序上传）
public class BatchUpload implements IUploadListener {

    /**
     * There is a single shared instance, so the list, index and flag below belong to whichever
     * batch last called execute.
     */
    private static BatchUpload mInstance;
    private List<NsUploadFile> mFileInfoList;
    private IBatchUpload mCallback;
    /**
     * Position in mFileInfoList of the file being uploaded; it is also the index given to
     * onOnceUploadStart.
     */
    private int mStartUploadIndex = 0;
    private boolean bUploadCancel = false;

    public static synchronized BatchUpload instance() {
        if (mInstance == null) {
            mInstance = new BatchUpload();
        }
        return mInstance;
    }

    /**
     * Replaces any earlier list and callback, clears the cancel flag and restarts from index 0,
     * even if a batch is still running.
     */
    public void execute(List<NsUploadFile> fileInfoList, IBatchUpload  callback) {
        mFileInfoList = fileInfoList;
        mCallback = callback ;
        bUploadCancel = false;
        mStartUploadIndex = 0;

        if(mFileInfoList != null && mFileInfoList.size() >0) {
            uploadSingleFile( mFileInfoList.get(mStartUploadIndex));
        }else{
            //没文件 直接回调结束
            if (mCallback != null) {
                // With a null or empty list, a start with null name and path and index 0 is still
                // reported just before the finish.
                mCallback.onOnceUploadStart(null, null,0);
                mCallback.onAllUploadFinish();
            }
        }
    }

    public void cancelUpload() {
        bUploadCancel = true;
        // Also tells the helper to close the upload in progress. The flag then stops uploadNext
        // from starting another file.
        ClsUploadHelper.getInstance().setClosedUpload(true);

        if (mCallback != null) {
            mCallback.onCancelUpload();
        }
    }

    /**
     * Drops only the callback; helper results still drive the chain, but nothing is reported.
     */
    public void destroy() {
        if (mCallback != null) {
            mCallback = null;
        }
    }

    private void uploadSingleFile(NsUploadFile fileInfo) {
        if (fileInfo != null) {
            if (mCallback != null) {
                mCallback.onOnceUploadStart(fileInfo.name, fileInfo.path,mStartUploadIndex);
            }

            // This object is passed as listener, so the helper's result arrives in onUploadSuccess
            // or onUploadFailed, which continue the batch.
            ClsUploadHelper.getInstance().uploadFile(fileInfo, this);
        }
    }

    private void uploadNext(){
        if(bUploadCancel){
            return;
        }
        // Example: with three files, the third result moves the index from 2 to 3,
        // isUploadComplete returns true and onAllUploadFinish fires once.
        mStartUploadIndex ++ ;
        if(!isUploadComplete()){
            NsUploadFile fileInfo = mFileInfoList.get(mStartUploadIndex);
            uploadSingleFile(fileInfo);
        }else {
            if (mCallback != null) {
                mCallback.onAllUploadFinish();
            }
        }
    }

    private boolean isUploadComplete(){
        return mFileInfoList == null || mFileInfoList.size() == 0 || mStartUploadIndex >= mFileInfoList.size();
    }

    /**
     * Progress is not passed on to the batch callback.
     */
    @Override
    public void onUploadProgress(String fileName, float progress) {

    }

    @Override
    public void onUploadSuccess(String fileName, String filePath) {
        if (mCallback != null) {
            mCallback.onOnceUploadSuccess(fileName, filePath);
        }
        uploadNext();
    }

    @Override
    public void onUploadFailed(String fileName, String filePath,String msg) {
        if (mCallback != null) {
            mCallback.onOnceUploadFail(fileName, filePath);
        }
        LogUtils.iTag("BatchUpload",fileName + msg);
        // A failure is reported and logged, then the batch goes on, so one failed file does not
        // stop the rest.
        uploadNext();
    }
}
