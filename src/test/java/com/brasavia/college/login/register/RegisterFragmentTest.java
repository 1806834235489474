/*
 * Tests registration from the login screen against a backend that each test starts from the seed
 * file and that logs the SMS codes it sends. setUp opens LoginActivity, taps the register link and
 * keeps the RegisterFragment's root view in form, so each test starts on a fresh form. input and
 * getCode look up views inside that form. submit clears the toasts, clicks register and waits for
 * the next toast, so each check reads only the toast caused by that click.
 */
package com.brasavia.college.login.register;

import android.view.View;
import android.widget.TextView;

import com.brasavia.backend.BackendServer;
import com.brasavia.college.R;
import com.brasavia.college.login.LoginActivity;
import com.brasavia.college.login.school.BindSchoolFragment;
import com.brasavia.college.login.view.InputView;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.brasavia.college.login.LoginFragmentTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Registering from the login screen against the backend stand-in, which prints the SMS codes. */
@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest {
    /**
     * Holds the backend's log, which the tests parse for the sent code and the new-user line.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private BackendServer backend;
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;
    private View form;

    @Before
    public void setUp() throws Exception {
        // SPUtils keeps its store across tests
        SPUtils.getInstance("COLLEGE").clear(true);
        UserHelper.setUserBean(null);
        backend = new BackendServer(0, "stubs/backend/seed.json", new PrintStream(console, true, "UTF-8"));
        backend.start();
        HttpPath.setUrl(backend.url());
        controller = Robolectric.buildActivity(LoginActivity.class).setup().visible();
        activity = controller.get();
        activity.findViewById(R.id.tv_register).performClick();
        // Stays usable while the register fragment exists. After a successful registration the
        // test only reads through the activity.
        form = activity.findFragment(RegisterFragment.class).getView();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        backend.stop();
        SPUtils.getInstance("COLLEGE").clear(true);
    }

    private InputView input(int id) {
        return form.findViewById(id);
    }

    private TextView getCode() {
        // The get-code button is the tv_func view inside the code input.
        return input(R.id.iv_code_input).findViewById(R.id.tv_func);
    }

    private void submit() throws InterruptedException {
        // Without this reset, a toast left from an earlier step would end the wait before the new
        // one appears.
        ShadowToast.reset();
        form.findViewById(R.id.tv_register).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void registerWithSmsCodeLogsInAndGoesToBindSchool() throws Exception {
        input(R.id.iv_phone_input).setText("13900000009");
        getCode().performClick();
        // Sending a code starts the countdown at 60s, and the button stays disabled while it runs.
        waitUntil(() -> "60s".equals(getCode().getText().toString()));
        assertFalse(getCode().isEnabled());
        // The code is taken from the backend's log line for this phone.
        Matcher code = Pattern.compile("SMS to 13900000009: 验证码 (\\d{6})").matcher(console.toString("UTF-8"));
        assertTrue(code.find());
        input(R.id.iv_code_input).setText(code.group(1));
        input(R.id.iv_psd_input).setText("abc123");
        submit();

        assertEquals("恭喜你！注册成功", ShadowToast.getTextOfLatestToast());
        // The backend logs a new-user line for the phone when the account is created.
        assertTrue(console.toString("UTF-8").contains("new user 1000 13900000009"));
        assertTrue(activity.findFragment(BindSchoolFragment.class).isVisible());
        assertNull(activity.findFragment(RegisterFragment.class));
        // Registration also logs in, leaving a stored token, and moves on to school binding.
        assertTrue(UserHelper.getToken().length() > 0);
        // the phone is handed back to the login screen beneath
        waitUntil(() -> "13900000009".equals(((TextView) activity.findViewById(R.id.et_nameInput)).getText().toString()));
    }

    @Test
    public void formChecks() throws Exception {
        // The get-code button stays disabled until the phone looks valid; seven digits do not
        // enable it and eleven do.
        assertFalse(getCode().isEnabled());
        input(R.id.iv_phone_input).setText("1390000");
        assertFalse(getCode().isEnabled());
        submit();
        // Submit checks the phone first, then the code, then the password, and each failure shows
        // its own toast.
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        input(R.id.iv_phone_input).setText("13900000009");
        assertTrue(getCode().isEnabled());
        submit();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        input(R.id.iv_code_input).setText("123456");
        submit();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // a code that was never sent: the server's message, and no account
        input(R.id.iv_psd_input).setText("abc123");
        submit();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // A rejected code creates no account, so no new-user line appears in the log.
        assertFalse(console.toString("UTF-8").contains("new user"));
    }
}
