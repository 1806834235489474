/*
 * Resolves the app's storage folders. Every public getter goes through dir, which finds the root
 * on each call, creates the named subfolder and returns its absolute path. The getters differ only
 * in the folder name and whether a "/" is appended.
 */
package com.brasavia.lib_common.config;

import android.content.Context;

import com.brasavia.lib_common.utils.Utils;

import java.io.File;

/**
 * 本地文件目录, 位于应用自己的外部存储目录 (没有时用内部存储); 取目录时即创建.
 */
public final class DirPath {

    private DirPath() {
    }

    private static String dir(String name) {
        Context context = Utils.getApp();
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, so files then go
        // under internal storage.
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, name);
        // The result of mkdirs is not checked: an existing folder also returns false, and the path
        // is returned either way.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * 试题图片, 以 "/" 结尾
     */
    public static String getSavePicturesDir() {
        return dir("pictures") + "/";
    }

    /**
     * 试题图片的临时文件, 以 "/" 结尾
     */
    public static String getSavePicturesTempDir() {
        return dir("pictures_temp") + "/";
    }

    /**
     * 手写批注图片, 以 "/" 结尾
     */
    public static String getSaveHandWriteTargetDir() {
        return dir("handwrite") + "/";
    }

    /**
     * 答题截图, 以 "/" 结尾
     */
    public static String getShootScreenDir() {
        return dir("shootscreen") + "/";
    }

    /**
     * 课堂笔记截图, 每台设备每位老师一个目录; 不以 "/" 结尾
     */
    public static String getClassNoteDirPath(String device, String teaId) {
        // For example, device "d1" and teacher "t9" give <root>/classnote/d1/t9, and mkdirs
        // creates all three levels.
        return dir("classnote" + File.separator + device + File.separator + teaId);
    }
}
