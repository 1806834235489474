/*
 * Builds the two login requests as Observables that emit the server's user data: toLogin posts
 * account and password in a single call, while wxLogin exchanges a WeChat code for a user id and
 * then fetches that user's profile. Both switch schedulers through RxTransformer and unwrap the
 * response's data field.
 */
package com.brasavia.college.login;

import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.http.HttpOkGoHelper;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserResponse;
import com.brasavia.lib_common.user.WeiXinLoginResponse;
import com.brasavia.lib_common.utils.RxTransformer;

import io.reactivex.Observable;

public class LoginRequest {
    /**
     * The password is trimmed again here; showDialog controls both the loading indicator and its
     * tip, which is blank when the dialog is off.
     */
    public static Observable<UserBean> toLogin(String account, String password, boolean showDialog) {
        return HttpOkGoHelper.post(HttpPath.getLogin())
                .addQueryParameter("account", account)
                .addQueryParameter("logintype", "13")
                .addQueryParameter("userType", "2")
                .addQueryParameter("passWord", password.trim())
                .setShowLoading(showDialog)
                .setLoadTip(showDialog ? "正在登录" : "")
                .start(UserResponse.class)
                .compose(RxTransformer.switchSchedulers())
                .map(userResponse -> userResponse.data);
    }

    /**
     * flatMap sends the profile request only after the code exchange emits, using its userId; an
     * error in either call ends the stream at the subscriber.
     */
    public static Observable<UserBean> wxLogin(String code) {
        return HttpOkGoHelper.post(HttpPath.wxquickLogin())
                .addQueryParameter("code", code)
                .addQueryParameter("type", "app_class30_student")
                .setLoadTip("正在登录")
                .start(WeiXinLoginResponse.class)
                .compose(RxTransformer.switchSchedulers())
                .flatMap(weiXinLoginResponse ->
                        HttpOkGoHelper.post(HttpPath.getLoginUserInfo())
                                .addQueryParameter("userId", weiXinLoginResponse.data.userId)
                                .start(UserResponse.class)
                                .compose(RxTransformer.switchSchedulers()))
                .map(userResponse -> userResponse.data);
    }
}
