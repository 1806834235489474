package com.brasavia.college.inclass.upload;

@SuppressWarnings({"EmptyMethod", "unused"})
public interface IUploadListener {

    void onUploadProgress(String filePath, float progress);

    // BatchUpload reads these as file name and remote URL.
    void onUploadSuccess(String tag, String path);

    void onUploadFailed(String filepath,String tag,String msg);
}
