package com.brasavia.lib_websocket.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件工具类，包括文件获取操作信息. <br/>
 * File: FileUtils.java
 */
public class FileUtils {


    /**
     * 当前显示的页码.
     */
    public final static int PAGE_BEGIN = 0;
    /**
     * 当前显示的页面是上个页面.
     */
    public final static int PAGE_TURNTO_PREV = 1;
    /**
     * 当前显示的页面是下一个页面.
     */
    public final static int PAGE_TURNTO_NEXT = 2;

    /**
     * The Constant UTF_8.
     */
    public final static String UTF_8 = "UTF-8";

    /**
     * 课程资源列表，录播时候的页面宽度
     */
    public static int sRecordW = 0;

    /**
     * 课程资源列表，录播时候的页面高度
     */
    public static int sRecordH = 0;

    /**
     * 录播生成文件路劲
     */
    private static Map<String, String> md5PathMap = new HashMap<>();

    /**
     * 文件没有 用户 和 网络返回格式不一致 制作名称
     *
     * @param name the name 服务器上的文件名称
     * @param path the path 本地路径名称
     * @return the file name
     */
    public static String getFileName(String name, String path) {
        // Gives the server name a suffix: it keeps name's own suffix, or takes path's suffix when
        // name has none; "a" with "/x/b.mp4" gives "a.mp4".
        String sName = getSuffixName(name);
        String sPath = getSuffixName(path);

        if (sName.equals(sPath)) {
            return name;
        } else if (TextUtils.isEmpty(sName)) {
            return name + sPath;
        } else if (TextUtils.isEmpty(sPath) && name.endsWith(sName)) {
            return name;
        } else {
            // Reached when both suffixes differ and are non-empty; the name keeps its own suffix,
            // so "a.jpg" with "/x/b.png" gives "a.jpg".
            return name;
        }
    }


    /**
     * 传递路径或文件名 返回文件 的后缀名.
     *
     * @param file the file 文件路径或者文件名称
     * @return the suffix name 获取文件后缀
     */
    public static String getSuffixName(String file) {
        if (file == null || file.isEmpty()) {
            return "";
        }
        // A bare file name yields its suffix directly, but a path yields one only if that file
        // exists on disk; "dir/a.txt" gives "" when missing.
        File temp = new File(file);
        String name = temp.getName();
        int index = name.lastIndexOf(".");
        if (index == -1) {
            return "";
        } else if (name.equals(file)) {
            // The suffix includes the dot, so "a.tar.gz" gives ".gz".
            return name.substring(index);
        } else if (!temp.exists()) {
            return "";
        } else {
            return name.substring(index);
        }
    }

    /**
     * 去掉 文件的后缀名方法.
     *
     * @param fileName the file name 文件名称
     * @return the unsuffix file name 去掉后缀名后的文件名
     */
    public static String getUnsuffixFileName(String fileName) {
        if (fileName == null || "".equalsIgnoreCase(fileName)) {
            return "";
        }
        int i = fileName.lastIndexOf(".");
        // With no dot the whole name is kept; "a.b.c" becomes "a.b".
        i = (i == -1 ? fileName.length() : i);
        return fileName.substring(0, i);
    }

    /**
     * 获取文件分析.
     *
     * @param fileName the file name 文件名
     * @return the file type 文件类型
     */
    public static String getFileType(String fileName) {
        if (fileName == null || "".equalsIgnoreCase(fileName)) {
            return "";
        }
        int i = fileName.lastIndexOf(".");
        if (i == -1) {
            return "";
        }
        // Unlike getSuffixName this drops the dot; "a.mp4" gives "mp4", and "a." gives "".
        return fileName.substring(i + 1);
    }

    /**
     * Sets the record w.
     *
     * @param sRecordW the new record w 录播保存的宽
     */
    public static void setRecordW(int sRecordW) {
        FileUtils.sRecordW = sRecordW;
    }

    /**
     * Gets the record w.
     *
     * @return the record w 录播获取的宽
     */
    public static int getRecordW() {
        return sRecordW;
    }

    /**
     * Sets the record h.
     *
     * @param sRecordH the new record h 录播保存的高
     */
    public static void setRecordH(int sRecordH) {
        FileUtils.sRecordH = sRecordH;
    }

    /**
     * Gets the record h.
     *
     * @return the record h 录播的高
     */
    public static Object getRecordH() {
        // The int is returned boxed as an Object.
        return sRecordH;
    }

    /**
     * 计算文件的MD5值.
     *
     * @param filePath the file path 文件路径
     * @return the file md5 string 文件的md5字符串
     */
    public static String getFileMD5String(String filePath) {
        return FileMd5.getFileMD5String(filePath);
    }

    /**
     * 获取指定文件大小.
     *
     * @param filePath the file path 文件路径
     * @return 文件大小
     */
    public static long getFileSize(String filePath) {
        long size = 0;
        File file = new File(filePath);
        // A missing path or a directory gives 0.
        if (file.isFile()) {
            size = file.length();
        }
        return size;
    }

    /**
     * 添加映射到map中.
     *
     * @param md5  the md5
     * @param path the path
     */
    public static void addPath(String md5, String path) {
        // The map is a plain HashMap with no locking, so concurrent callers need their own
        // synchronization.
        md5PathMap.put(md5, path);
    }

    /**
     * Gets the path.
     *
     * @param md5 the md5
     * @return the path
     */
    public static String getPath(String md5) {
        return md5PathMap.get(md5);
    }

    /**
     * remove the path by m5.
     *
     * @param md5 the md5
     */
    public static void removePath(String md5) {
        md5PathMap.remove(md5);
    }

    /**
     * 关闭当前的closeCloseable.
     *
     * @param closeObj the close obj 关闭对象
     */
    public static void closeCloseable(Closeable closeObj) {
        if (closeObj != null) {
            try {
                closeObj.close();
            } catch (IOException e) {
                // A close failure is only logged, never rethrown to the caller.
                Log.e("ReadFileUtils Error", "Method:readFile, Action:closeReader" + "\t" + e.getMessage());
            }
        }
    }
}
