/*
 * Persists login and user settings through SPStaticUtils, whose default store the static block
 * sets to the one named COLLEGE before any method here runs. Beans are saved as JSON strings
 * through GsonUtil and turned back into objects on read; UserHelper reads the stored user lazily
 * through getUserBean. Every value is a separate key in this one store, so methods can be called
 * in any order. Defaults differ between methods, for example false for login status and true for
 * agreement.
 */
package com.brasavia.lib_common.utils;

import com.brasavia.lib_common.user.LoginUserBean;
import com.brasavia.lib_common.user.UserBean;

/**
 * 用户信息SP管理类
 */
public final class SPManager {
    /**
     * These names are the keys already on disk; renaming one makes earlier saved values
     * unreadable.
     */
    private final static String KEY_USER = "KEY_USER";
    private final static String KEY_RECORD_MODEL = "KEY_RECORD_MODEL";
    private final static String KEY_LOGIN = "KEY_LOGIN";
    private final static String KEY_USER_AGREEN = "KEY_USER_AGREEN";
    // 存储baseUrl
    private final static String KEY_BASE_URL = "KEY_BASE_URL";
    //login_style
    private final static String KEY_LOGIN_STYLE = "KEY_LOGIN_STYLE";
    private final static String KEY_LOGIN_STATUS = "KEY_LOGIN_STATUS";
    private final static String KEY_PLAY_MODEL = "KEY_PLAY_MODEL";
    private final static String KEY_TOKEN_TIME = "KEY_TOKEN_TIME";

    static {
        // Every call below uses SPStaticUtils' default store, which is why it must point at
        // COLLEGE first.
        SPStaticUtils.setDefaultSPUtils(SPUtils.getInstance("COLLEGE"));
    }

    /**
     * 保存token获取的系统时间
     *
     * @param time  时间
     */
    public static void saveTokenTime(long time) {
        // The caller supplies the time; nothing here reads the clock.
        SPStaticUtils.put(KEY_TOKEN_TIME,time);
    }

    public static Long getTokenTime() {
        return SPStaticUtils.getLong(KEY_TOKEN_TIME);
    }
    /**
     * 保存baseUrl
     *
     * @param baseUrl baseUrl
     */
    public static void saveBaseUrl(String baseUrl) {
        // Separate from PreferenceHelper.saveBaseUrl, which uses another store and another key.
        SPStaticUtils.put(KEY_BASE_URL, baseUrl);
    }

    public static String getBaseUrl() {
        return SPStaticUtils.getString(KEY_BASE_URL);
    }

    /**
     * 保存用户缓存
     *
     * @param user 用户信息
     */
    public static void saveUserBean(UserBean user) {
        // Stored as JSON; getUserBean parses it back into a UserBean.
        SPStaticUtils.put(KEY_USER, GsonUtil.jsonCreate(user));
    }

    /**
     * 获得用户缓存
     *
     * @return 返回用户缓存信息
     */
    public static UserBean getUserBean() {
        // UserHelper calls this only while its cached user is null.
        return GsonUtil.json2Bean(SPStaticUtils.getString(KEY_USER), UserBean.class);
    }

    /**
     * 保存用户登录信息
     */
    public static void saveLoginUserBean(LoginUserBean user) {
        SPStaticUtils.put(KEY_LOGIN, GsonUtil.jsonCreate(user));
    }

    public static LoginUserBean getLoginUserBean() {
        return GsonUtil.json2Bean(SPStaticUtils.getString(KEY_LOGIN), LoginUserBean.class);
    }

    /**
     * 保存用户登录状态信息
     */
    public static void saveUserLoginStatus(boolean isLogin) {
        SPStaticUtils.put(KEY_LOGIN_STATUS, isLogin);
    }

    /**
     * 用户是否登录
     */
    public static boolean isUserLogin() {
        // false when login status was never saved.
        return SPStaticUtils.getBoolean(KEY_LOGIN_STATUS, false);
    }

    public static void saveLoginType(int loginType) {
        SPStaticUtils.put(KEY_LOGIN_STYLE, loginType);
    }

    public static int getLoginType() {
        // The value on a missing key depends on SPStaticUtils.getInt.
        return SPStaticUtils.getInt(KEY_LOGIN_STYLE);
    }

    /**
     * 保存播放模式
     */
    public static void savePlayModel(String model) {
        SPStaticUtils.put(KEY_PLAY_MODEL, model);
    }

    public static String getPlayModel() {
        return SPStaticUtils.getString(KEY_PLAY_MODEL);
    }

    public static void saveRecordModel(String model) {
        SPStaticUtils.put(KEY_RECORD_MODEL, model);
    }

    public static String getRecordModel() {
        return SPStaticUtils.getString(KEY_RECORD_MODEL);
    }

    /**
     * 保存用户是否同意协议
     */
    public static void saveUserAgreen(boolean isagreen) {
        SPStaticUtils.put(KEY_USER_AGREEN, isagreen);
    }

    public static boolean getUserAgreen() {
        // Defaults to true, so a fresh install counts as having agreed until false is saved.
        return SPStaticUtils.getBoolean(KEY_USER_AGREEN, true);
    }

    public static void saveDeviceTimeStamp(String deviceId, String timestamp) {
        // Uses the device id itself as the key, in the same store as the fixed keys above.
        SPStaticUtils.put(deviceId, timestamp);
    }


    public static String getDeviceTimeStamp(String deviceId) {
        return SPStaticUtils.getString(deviceId);
    }
}
