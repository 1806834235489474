/*
 * Checks the start flow: with a stored user and saved login credentials, the launcher intent must
 * open SplashActivity, which hands off to LoginActivity and finishes. The login screen is then
 * built from that intent and checked for the prefilled account. tearDown destroys the login screen
 * and clears the user and the "COLLEGE" store, so the next test starts empty.
 */
package com.brasavia.college.splash;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.brasavia.college.R;
import com.brasavia.college.login.LoginActivity;
import com.brasavia.lib_common.user.LoginUserBean;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.SPManager;
import com.brasavia.lib_common.utils.SPUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Kept in a field so tearDown can destroy the screen. It is still null if the test fails
     * before building it.
     */
    private ActivityController<LoginActivity> login;

    @After
    public void tearDown() {
        // destroying the screen unregisters its fragment from EventBus; SPUtils keeps its store across tests
        if (login != null) {
            login.pause().stop().destroy();
        }
        UserHelper.setUserBean(null);
        SPUtils.getInstance("COLLEGE").clear(true);
    }

    /** Even with a stored user with a school, the start shows the login screen with the remembered account. */
    @Test
    public void launcherOpensLoginScreenWithTheRememberedAccount() {
        UserBean user = new UserBean();
        user.setId("1");
        user.setSchoolid("1");
        user.setSchool_name("第一师范学院");
        user.setRealname("张三");
        UserHelper.setUserBean(user);
        SPManager.saveLoginUserBean(new LoginUserBean("13800000001", "123456"));

        // Resolved from the manifest's launcher entry, so the test also checks that SplashActivity
        // is the entry point.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The intent SplashActivity started during setup, taken from the activity's shadow.
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the very intent the splash started, so any extras it carries reach the login
        // screen.
        login = Robolectric.buildActivity(LoginActivity.class, next).setup().visible();
        assertEquals("13800000001", ((TextView) login.get().findViewById(R.id.et_nameInput)).getText().toString());
        assertEquals("123456", ((TextView) login.get().findViewById(R.id.et_pwdInput)).getText().toString());
        assertTrue(login.get().findViewById(R.id.tv_Login).isShown());
    }
}
