package com.brasavia.college.splash;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.brasavia.college.login.LoginActivity;

/**
 * 启动页: 进入登录页 (记住的账号由登录页填入, 无网络时可用它离线登录)
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started again on a running task (e.g. ControlCommand bringing the app to the front):
        // only reveal the screens already open.
        if (!isTaskRoot()) {
            // A finish with no new activity returns to the task's top screen as it was.
            finish();
            return;
        }
        // Finished right after starting, so Back from the login page does not come back here.
        LoginActivity.start(this);
        finish();
    }
}
