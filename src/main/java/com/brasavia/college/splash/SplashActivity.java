package com.brasavia.college.splash;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.brasavia.college.login.LoginActivity;
import com.brasavia.college.main.MainActivity;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;

/**
 * 启动页: 已保存且绑定了学校的用户直接进入主界面, 否则进入登录页
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started again on a running task (e.g. ControlCommand bringing the app to the front):
        // only reveal the screens already open.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        UserBean userBean = UserHelper.getUserBean();
        if (userBean != null && !TextUtils.isEmpty(userBean.getSchool_name())) {
            MainActivity.start(this);
        } else {
            LoginActivity.start(this);
        }
        finish();
    }
}
