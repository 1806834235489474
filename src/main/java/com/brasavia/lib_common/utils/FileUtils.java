/*
 * Works with files from string paths. An empty or null path always becomes a null File in
 * getFileByPath, which every method turns into false, -1 or "". Creation goes through
 * createOrExistsDir for parent folders. writeToLocal and BitmapUtils.saveFile call
 * createOrExistsFile before opening an output stream. getFileLength checks a local file or, for an
 * http(s) address, the server's Content-Length.
 */
package com.brasavia.lib_common.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件工具
 */
public final class FileUtils {

    private FileUtils() {
    }

    private static File getFileByPath(String filePath) {
        return TextUtils.isEmpty(filePath) ? null : new File(filePath);
    }

    public static boolean isFileExists(String filePath) {
        File file = getFileByPath(filePath);
        return file != null && file.exists();
    }

    public static boolean isFile(String filePath) {
        File file = getFileByPath(filePath);
        return file != null && file.isFile();
    }

    private static boolean createOrExistsDir(File dir) {
        // An existing path that is a plain file counts as failure, because it cannot serve as a
        // directory.
        return dir != null && (dir.exists() ? dir.isDirectory() : dir.mkdirs());
    }

    /**
     * 文件存在则返回 true；不存在则创建父目录和文件，成功返回 true。
     */
    public static boolean createOrExistsFile(String filePath) {
        File file = getFileByPath(filePath);
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            // An existing directory at the path gives false, because a file cannot be created
            // there.
            return file.isFile();
        }
        if (!createOrExistsDir(file.getParentFile())) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            LogUtils.eTag("FileUtils", "createOrExistsFile " + filePath + " " + e.getMessage());
            return false;
        }
    }

    /**
     * 删除已有文件后重新创建一个空文件。
     */
    public static boolean createFileByDeleteOldFile(String filePath) {
        File file = getFileByPath(filePath);
        if (file == null) {
            return false;
        }
        // Deleting an existing non-empty directory fails, so the method then returns false.
        if (file.exists() && !file.delete()) {
            return false;
        }
        if (!createOrExistsDir(file.getParentFile())) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            LogUtils.eTag("FileUtils", "createFileByDeleteOldFile " + filePath + " " + e.getMessage());
            return false;
        }
    }

    /**
     * 删除文件；文件不存在也视为成功。
     */
    public static boolean deleteFile(String filePath) {
        File file = getFileByPath(filePath);
        // A path that exists but is a directory gives false rather than being removed.
        return file != null && (!file.exists() || (file.isFile() && file.delete()));
    }

    /**
     * 删除目录及其中全部内容；目录不存在也视为成功。
     */
    public static boolean deleteDir(String dirPath) {
        return deleteDir(getFileByPath(dirPath));
    }

    private static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        if (!dir.exists()) {
            return true;
        }
        if (!dir.isDirectory()) {
            return false;
        }
        // listFiles returns null on an I/O error; the loop is then skipped and the final delete
        // decides the result.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    if (!file.delete()) {
                        // Deletion stops at the first failure, so some children may already be
                        // gone when false is returned.
                        return false;
                    }
                } else if (file.isDirectory() && !deleteDir(file)) {
                    return false;
                }
            }
        }
        // File.delete removes only an empty directory, so this succeeds only after every child was
        // removed.
        return dir.delete();
    }

    /**
     * 把输入流写到本地文件（覆盖），写完后关闭输入流。
     */
    public static boolean writeToLocal(String filePath, InputStream is) {
        if (is == null || !createOrExistsFile(filePath)) {
            return false;
        }
        // The caller's stream is also a try-with-resources resource, so it is closed on success
        // and on IOException.
        try (InputStream in = is; OutputStream os = new FileOutputStream(filePath)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
            return true;
        } catch (IOException e) {
            LogUtils.eTag("FileUtils", "writeToLocal " + filePath + " " + e.getMessage());
            return false;
        }
    }

    /**
     * 文件长度（字节）。http/https 地址会发起网络请求读取 Content-Length，须在子线程调用。
     *
     * @return 长度，未知或失败时为 -1
     */
    public static long getFileLength(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return -1;
        }
        if (filePath.matches("(?i)^https?://.*")) {
            return getNetworkFileLength(filePath);
        }
        File file = new File(filePath);
        return file.isFile() ? file.length() : -1;
    }

    private static long getNetworkFileLength(String httpUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(httpUrl).openConnection();
            // Asking for identity encoding keeps the server from compressing the body, so
            // Content-Length is the file's own size.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // getContentLength is -1 when the header is missing or does not fit in an int; any
                // status other than 200 also ends in -1.
                return conn.getContentLength();
            }
        } catch (IOException e) {
            LogUtils.eTag("FileUtils", "getNetworkFileLength " + httpUrl + " " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return -1;
    }

    /**
     * 路径中的文件名，如 "/a/b/c.jpg" 为 "c.jpg"。
     */
    public static String getFileName(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        int lastSep = filePath.lastIndexOf(File.separator);
        // The split uses File.separator ("/" on Android); a path with no separator is returned
        // whole.
        return lastSep == -1 ? filePath : filePath.substring(lastSep + 1);
    }

    /**
     * 文件扩展名（不带点），如 "/a/b/c.jpg" 为 "jpg"；没有扩展名时为 ""。
     */
    public static String getExtFromFileName(String filePath) {
        String name = getFileName(filePath);
        int dot = name.lastIndexOf('.');
        // Only the last dot in the file name counts: "x.tar.gz" gives "gz", and "/a.b/c" gives ""
        // because the directory part is not searched.
        return dot == -1 ? "" : name.substring(dot + 1);
    }
}
