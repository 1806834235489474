/*
 * Keeps the current user and token in static fields, filled from SPManager's stored user on first
 * access so later reads skip the store. setUserBean is the only path that writes a user; it
 * updates memory and storage together. Every field getter goes through getUserBean and returns an
 * empty string when no user is available.
 */
package com.brasavia.lib_common.user;

import android.text.TextUtils;

import com.brasavia.lib_common.utils.SPManager;

public class UserHelper {
    /**
     * When non-empty this overrides the stored user's token in getToken; setUserBean resets it to
     * null.
     */
    private static String token;
    private static UserBean userBean;

    /**
     * The store is read only while the cached value is null, so a store that yields nothing is
     * read again on each call.
     */
    public static UserBean getUserBean() {
        if (userBean == null) {
            userBean = SPManager.getUserBean();
        }
        return userBean;
    }

    /**
     * Updates the in-memory copy and the persisted copy together so both reads see the same user.
     * The token set before a user was stored is dropped, so getToken gives this user's token.
     */
    public static void setUserBean(UserBean bean) {
        token = null;
        userBean = bean;
        SPManager.saveUserBean(bean);
    }

    public static String getUId() {
        if (getUserBean() != null) {
            return getUserBean().getId();
        }
        return "";
    }

    public static String getRealname() {
        if (getUserBean() != null) {
            return getUserBean().getRealname();
        }
        return "";
    }

    public static String getAvatar() {
        if (getUserBean() != null) {
            return getUserBean().getAvatar();
        }
        return "";
    }

    public static String getSchoolId() {
        if (getUserBean() != null) {
            return getUserBean().getSchoolid();
        }
        return "";
    }

    public static void setToken(String token) {
        UserHelper.token = token;
    }

    /**
     * 获取token
     */
    public static String getToken() {
        // Order matters: an explicit non-empty token wins, then the stored user's token, then "".
        // After setToken("a") this returns "a" until setUserBean runs.
        if (!TextUtils.isEmpty(token)) {
            return token;
        }else if (getUserBean() != null){
            return getUserBean().getToken();
        }
        return "";
    }

    public static String getUnionid() {
        if (getUserBean() != null) {
            return getUserBean().getUnionid();
        }
        return "";
    }
}
