/*
 * Reads and writes settings in SharedPreferences through static methods. Three stores are used:
 * DeviceConnectTime keyed by device id, PicsPathTemp with one fixed key, and a store named after
 * the app's package for everything else. Some methods use the caller's Context and others the app
 * object from Utils, but both open the same store for the same name. Writes use apply, so the new
 * value is readable at once while the disk write finishes later. Missing values come back as null,
 * "" or 0 depending on the method, so callers must check the right one.
 */
package com.brasavia.lib_common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    /**
     * Separate store with one entry per device id, each holding a caller-supplied JSON string.
     */
    private static final String DEVICE_CONNECT_TIME = "DeviceConnectTime";
    private static final String PICS_PATH_TEMP = "PicsPathTemp";
    /**
     * Computed once at class initialisation, which any static call here triggers, so even the
     * Context-taking methods depend on Utils.getApp().
     */
    private static final String SP_NAME = Utils.getApp().getPackageName();
    /*
       保存当前连接设备时间
     */
    public static void saveOrUpdateDeviceLastConnectTime(Context context ,String deviceId,String timeJson){
        SharedPreferences pre = context.getSharedPreferences(DEVICE_CONNECT_TIME,Context.MODE_PRIVATE);
        // Saving again for the same deviceId overwrites the earlier value.
        pre.edit().putString(deviceId,timeJson).apply();
    }

    /**
     * 获取最新连接设备时间
     */
    public static String getLastConnectTime(Context context,String deviceId){
        SharedPreferences pre = context.getSharedPreferences(DEVICE_CONNECT_TIME,Context.MODE_PRIVATE);
        // null when that device was never saved.
        return pre.getString(deviceId,null);
    }

    public static void savePicsPath(Context context,String picsPathJson){
        SharedPreferences pre = context.getSharedPreferences(PICS_PATH_TEMP,Context.MODE_PRIVATE);
        // A single fixed key, so each save replaces the previous list.
        pre.edit().putString("picPathJson",picsPathJson).apply();
    }

    public static String getPicsPath(Context context){
        SharedPreferences pre = context.getSharedPreferences(PICS_PATH_TEMP,Context.MODE_PRIVATE);
        // Defaults to "", unlike the null default used for device times.
        return pre.getString("picPathJson","");
    }

    /**
     * 存储老师姓名
     * @param teacherName 老师姓名
     */
    public static void saveTeacherName(String teacherName){
        // Uses the app object, so this works without a Context and writes to the same store as the
        // Context-taking methods.
        SharedPreferences pre = Utils.getApp().getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        pre.edit().putString("teacherName",teacherName).apply();
    }

    /**
     * 获取老师姓名
     */
    public static String getTeacherName(){
        SharedPreferences pre = Utils.getApp().getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        // null when no name was saved; the teacher, subject and class getters below default to
        // null the same way.
        return pre.getString("teacherName",null);
    }

    /**
     * 存储老师id
     * @param teacherId 老师id
     */
    public static void saveTeacherId(String teacherId){
        SharedPreferences pre = Utils.getApp().getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        pre.edit().putString("teacherId",teacherId).apply();
    }

    public static String getTeacherId() {
        SharedPreferences pre = Utils.getApp().getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        return pre.getString("teacherId", null);
    }

    public static void saveSubjectId(String subjectId) {
        SharedPreferences pre = Utils.getApp().getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        pre.edit().putString("subjectId",subjectId).apply();
    }

    public static String getSubjectId() {
        SharedPreferences pre = Utils.getApp().getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        return pre.getString("subjectId", null);
    }

    public static void saveSubjectName(String subjectName) {
        SharedPreferences pre = Utils.getApp().getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        pre.edit().putString("subjectName",subjectName).apply();
    }

    public static String getSubjectName() {
        SharedPreferences pre = Utils.getApp().getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        return pre.getString("subjectName", null);
    }

    public static void saveClassName(String className) {
        SharedPreferences pre = Utils.getApp().getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        pre.edit().putString("className",className).apply();
    }

    public static String getClassName() {
        SharedPreferences pre = Utils.getApp().getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        return pre.getString("className", null);
    }


    /**
     * 存储用户信息
     * @param context Context
     * @param userInfo 用户信息
     */
    public static void saveUserInfo(Context context, String userInfo) {
        SharedPreferences pre = context.getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        // The value is stored as given; this class does no parsing.
        pre.edit().putString("userInfo", userInfo).apply();
    }

    public static String getUserInfo(Context context) {
        SharedPreferences pre = context.getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        // null if never saved, but "" after deleUserInfo, so callers must treat both as no user.
        return pre.getString("userInfo",null);
    }

    public static void deleUserInfo(Context context) {
        SharedPreferences pre = context.getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        // Writes "" instead of removing the key, which is why getUserInfo can later return "".
        pre.edit().putString("userInfo", "").apply();
    }

    /**
     * 存储pc宽
     * @param pcWidth pc宽
     */
    public static void savePcWidth(Context context, int pcWidth) {
        SharedPreferences pre = context.getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        pre.edit().putInt("pcWidth", pcWidth).apply();
    }

    public static int getPcWidth(Context context) {
        SharedPreferences pre = context.getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        // 0 when no width was saved; getPcHeight behaves the same.
        return pre.getInt("pcWidth", 0);
    }

    /**
     * 存储pc高
     * @param pcHeight pc高
     */
    public static void savePcHeight(Context context, int pcHeight) {
        SharedPreferences pre = context.getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        pre.edit().putInt("pcHeight", pcHeight).apply();
    }

    public static int getPcHeight(Context context) {
        SharedPreferences pre = context.getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        return pre.getInt("pcHeight", 0);
    }

    public static void saveDeviceModel(Context context, String deviceModel){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("deviceModel", deviceModel).apply();
    }

    public static String getDeviceModel(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        // "" when no model was saved; getLocalWorkString defaults the same way.
        return sharedPreferences.getString("deviceModel", "");
    }

    public static void saveLocalWorkString(Context context, String localWorkString){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("localWorkString", localWorkString).apply();
    }

    public static String getLocalWorkString(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME,Context.MODE_PRIVATE);
        return sharedPreferences.getString("localWorkString", "");
    }

    public static void saveBaseUrl(String baseUrl) {
        // Goes through SPUtils under the package-named store, and is separate from
        // SPManager.saveBaseUrl, which uses the COLLEGE store and a different key, so a value
        // saved here is not read there.
        SPUtils.getInstance(SP_NAME).put("baseUrl", baseUrl);
    }

    public static String getBaseUrl() {
        return SPUtils.getInstance(SP_NAME).getString("baseUrl");
    }

    public static void saveStuOnScreenModel(String model){
        // Also stored through SPUtils; the default on a missing key is whatever SPUtils.getString
        // gives.
        SPUtils.getInstance(SP_NAME).put("StuOnScreenModel", model);
    }

    public static String getStuOnScreenModel(){
        return SPUtils.getInstance(SP_NAME).getString("StuOnScreenModel");
    }
}
