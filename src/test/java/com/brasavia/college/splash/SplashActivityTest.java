package com.brasavia.college.splash;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brasavia.college.R;
import com.brasavia.college.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherOpensLoginScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().visible().get();
        for (int id : new int[]{R.id.et_nameInput, R.id.et_pwdInput, R.id.tv_Login}) {
            View view = login.findViewById(id);
            assertTrue(view.isShown());
        }
    }
}
