/*
 * Holds one app-version record from the update-info request, plus the local dir and apkName that
 * the update helper fills in, and checks whether that APK is already on disk with the expected
 * MD5. Fields are filled through plain setters. getDownloadurl passes the stored URL through
 * HttpPath.addAliYunUrlIfNeed on every read instead of returning the field as is. isApkDownload
 * needs dir and apkName set first; in the shown code only the helper's check sets them, and only
 * when it is about to show the dialog.
 */
package com.brasavia.lib_common.version;

import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.utils.FileUtils;
import com.brasavia.lib_common.utils.Md5Util;

public class VersionModel {
    private String appname;
    private String creattime;
    private String downloadurl;
    /**
     * The helper offers an update only when this equals 1.
     */
    private int isvalid;
    private int id;
    private String userid;
    /**
     * A value of 1 makes the update dialog impossible to close by outside tap or back press.
     */
    private int isupdate;
    private String displaymessage;
    private int state;
    private String applicationid;
    /**
     * Kept as text; the helper parses it with Integer.valueOf to compare it with the installed
     * version code.
     */
    private String versioncode;
    private String versionname;
    /**
     * Compared ignoring case with the MD5 of the local or freshly downloaded file.
     */
    private String md5value;
    /**
     * Set by the helper to a directory path ending in "/", so it can be joined directly with
     * apkName.
     */
    private String dir;
    private String apkName;

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getCreattime() {
        return creattime;
    }

    public void setCreattime(String creattime) {
        this.creattime = creattime;
    }

    public String getDownloadurl() {
        // The download, its OkGo tag and the dialog's size lookup all read the URL through this
        // getter, so they all see the same adjusted value.
        return HttpPath.addAliYunUrlIfNeed(downloadurl);
    }

    public void setDownloadurl(String downloadurl) {
        this.downloadurl = downloadurl;
    }

    public int getIsvalid() {
        return isvalid;
    }

    public void setIsvalid(int isvalid) {
        this.isvalid = isvalid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIsupdate() {
        return isupdate;
    }

    public void setIsupdate(int isupdate) {
        this.isupdate = isupdate;
    }

    public String getDisplaymessage() {
        return displaymessage;
    }

    public void setDisplaymessage(String displaymessage) {
        this.displaymessage = displaymessage;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getApplicationid() {
        return applicationid;
    }

    public void setApplicationid(String applicationid) {
        this.applicationid = applicationid;
    }

    public String getVersioncode() {
        return versioncode;
    }

    public void setVersioncode(String versioncode) {
        this.versioncode = versioncode;
    }

    public String getVersionname() {
        return versionname;
    }

    public void setVersionname(String versionname) {
        this.versionname = versionname;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getMd5value() {
        return md5value;
    }

    public void setMd5value(String md5value) {
        this.md5value = md5value;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    /**
     * True only when the file at dir + apkName exists and its MD5 equals md5value, ignoring case. dir
     * must end with a separator, since the two are joined without one.
     */
    public boolean isApkDownload() {
        if (FileUtils.isFileExists(dir + apkName)) {
            // Ignores letter case, like the check after download.
            return Md5Util.getFileMD5String(dir + apkName).equalsIgnoreCase(md5value);
        }
        // A missing file counts as not downloaded, so the dialog offers a download instead of a
        // direct install.
        return false;
    }
}
