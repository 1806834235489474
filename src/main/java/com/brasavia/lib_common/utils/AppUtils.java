/*
 * Reads this app's package name, version and FileProvider authority, launches the system APK
 * installer, and checks whether another package is installed. Foreground state and status
 * listeners are passed through to Utils.getActivityLifecycle(). The version getters share
 * getPackageInfo and turn a lookup failure into -1 or "".
 */
package com.brasavia.lib_common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 应用信息、安装与前后台状态
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * 本应用的 FileProvider authority（AndroidManifest 中声明）
     */
    public static String getFileProviderAuthority() {
        // FileProvider.getUriForFile throws IllegalArgumentException when this string does not
        // match a provider declared in the manifest.
        return getAppPackageName() + ".fileprovider";
    }

    public static String getAppPackageName() {
        return Utils.getApp().getPackageName();
    }

    private static PackageInfo getPackageInfo() {
        try {
            return Utils.getApp().getPackageManager().getPackageInfo(getAppPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @return 版本号，获取失败为 -1
     */
    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? -1 : info.versionCode;
    }

    /**
     * @return 版本名，获取失败为 ""
     */
    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * 打开系统安装界面安装 APK；7.0 起通过 FileProvider 的 content Uri 授权读取。
     */
    public static void installApp(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        // Rejects a path that is missing or is a directory, and logs it.
        if (!file.isFile()) {
            LogUtils.eTag("AppUtils", "installApp: file not found " + filePath);
            return;
        }
        Context context = Utils.getApp();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, getFileProviderAuthority(), file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because the application context is not an Activity. The read grant
        // lets the installer open the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * 本应用是否有 Activity 处于可见状态
     */
    public static boolean isAppForeground() {
        return Utils.getActivityLifecycle().isForeground();
    }

    public static boolean isAppInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // getApplicationInfo throws NameNotFoundException when the package is not found, which
            // is reported as false.
            Utils.getApp().getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 注册前后台切换监听；同一 tag 只保留最后注册的监听。
     */
    public static void registerAppStatusChangedListener(String tag, Utils.OnAppStatusChangedListener listener) {
        // The tag is the key in the lifecycle's listener map, and
        // unregisterAppStatusChangedListener removes by the same tag.
        Utils.getActivityLifecycle().addStatusListener(tag, listener);
    }

    public static void unregisterAppStatusChangedListener(String tag) {
        Utils.getActivityLifecycle().removeStatusListener(tag);
    }
}
