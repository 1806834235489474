/*
 * Joins varargs into one message and prints it to logcat under the given tag, or the default one
 * when the tag is null. ERROR and ASSERT messages are also appended to a per-day text file under
 * the app's files directory, on one background thread. The directory comes from Utils.getApp(), so
 * file output and cleanLogs do nothing until Utils.init has run. cleanLogs deletes any file in
 * that directory that was last modified more than seven days ago.
 */
package com.brasavia.lib_common.utils;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 日志工具：输出到 logcat，错误级别另外追加到 files/log/yyyy-MM-dd.txt，cleanLogs 清理过期日志文件。
 */
public final class LogUtils {

    private static final String DEFAULT_TAG = "College";
    private static final String LOG_DIR = "log";
    /** 日志文件保留天数 */
    private static final int KEEP_DAYS = 7;
    /**
     * A single thread keeps appended lines in submission order and keeps two writes from touching
     * the same day file at once.
     */
    private static final ExecutorService FILE_EXECUTOR = Executors.newSingleThreadExecutor();

    private LogUtils() {
    }

    public static void i(Object... contents) {
        log(Log.INFO, DEFAULT_TAG, contents);
    }

    public static void e(Object... contents) {
        log(Log.ERROR, DEFAULT_TAG, contents);
    }

    public static void vTag(String tag, Object... contents) {
        log(Log.VERBOSE, tag, contents);
    }

    public static void dTag(String tag, Object... contents) {
        log(Log.DEBUG, tag, contents);
    }

    public static void iTag(String tag, Object... contents) {
        log(Log.INFO, tag, contents);
    }

    public static void eTag(String tag, Object... contents) {
        log(Log.ERROR, tag, contents);
    }

    public static void aTag(String tag, Object... contents) {
        log(Log.ASSERT, tag, contents);
    }

    /**
     * 删除超过保留天数的日志文件，可在任意线程调用。
     */
    public static void cleanLogs() {
        File dir = getLogDir();
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // The cutoff is now minus 7 × 86,400,000 = 604,800,000 ms. The 24L makes the product a
        // long.
        long expire = System.currentTimeMillis() - KEEP_DAYS * 24L * 60 * 60 * 1000;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < expire) {
                file.delete();
            }
        }
    }

    private static void log(int priority, String tag, Object... contents) {
        String msg = join(contents);
        Log.println(priority, tag == null ? DEFAULT_TAG : tag, msg);
        // Log.ASSERT ranks above Log.ERROR, so aTag messages reach the file too.
        if (priority >= Log.ERROR) {
            // The file line uses the tag as given. A null tag shows as "null" there, while logcat
            // shows the default tag.
            writeToFile(tag, msg);
        }
    }

    private static String join(Object... contents) {
        // A null varargs array, such as a single (Object[]) null argument, yields the text null.
        // Otherwise items are separated by one space, and each Throwable expands to its full stack
        // trace.
        if (contents == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < contents.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            Object content = contents[i];
            if (content instanceof Throwable) {
                sb.append(Log.getStackTraceString((Throwable) content));
            } else {
                sb.append(content);
            }
        }
        return sb.toString();
    }

    private static File getLogDir() {
        Application app = Utils.getApp();
        if (app == null) {
            return null;
        }
        return new File(app.getFilesDir(), LOG_DIR);
    }

    private static void writeToFile(String tag, String msg) {
        final File dir = getLogDir();
        if (dir == null) {
            return;
        }
        // The time is captured on the caller's thread, so the written timestamp is when the error
        // was logged, not when the executor ran the task.
        final Date now = new Date();
        FILE_EXECUTOR.execute(() -> {
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now);
            String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(now);
            try (FileWriter writer = new FileWriter(new File(dir, day + ".txt"), true)) {
                writer.write(time + " E/" + tag + ": " + msg + "\n");
            } catch (IOException ignored) {
            }
        });
    }
}
