/*
 * Tests the login screen against a BackendServer that each test starts from the seed file, with
 * its URL installed through HttpPath.setUrl before any screen is built. setUp clears the "COLLEGE"
 * preferences and the stored user, so remembered accounts and tokens do not carry over between
 * tests. A test opens LoginActivity with open(), fills and submits the form with login(), then
 * waits through waitUntil for a MainActivity start, a toast or a fragment. waitUntil is public and
 * static because the register and school tests reuse it.
 */
package com.brasavia.college.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brasavia.backend.BackendServer;
import com.brasavia.college.R;
import com.brasavia.college.login.school.BindSchoolFragment;
import com.brasavia.college.login.view.InputView;
import com.brasavia.college.main.MainActivity;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.user.LoginUserBean;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.SPManager;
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
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login screen against the backend stand-in (seed: 13800000001/123456 with a school,
 * 13800000002/123456 without one).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    /**
     * Holds the backend's log, which the reset test parses for the SMS code.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * The offline test stops the backend and sets this to null, which is why tearDown checks it.
     */
    private BackendServer backend;
    /**
     * The last screen opened. Every test here calls open(), so tearDown finds it set.
     */
    private ActivityController<LoginActivity> controller;

    @Before
    public void setUp() throws Exception {
        // SPUtils keeps its store across tests
        SPUtils.getInstance("COLLEGE").clear(true);
        UserHelper.setUserBean(null);
        // The log is written as UTF-8, so the Chinese code label in it can be read back with
        // toString("UTF-8").
        backend = new BackendServer(0, "stubs/backend/seed.json", new PrintStream(console, true, "UTF-8"));
        backend.start();
        HttpPath.setUrl(backend.url());
    }

    @After
    public void tearDown() {
        // destroying the screen unregisters its fragment from EventBus
        controller.pause().stop().destroy();
        if (backend != null) {
            backend.stop();
        }
        // Cleared again after the test so later test classes do not see this test's remembered
        // account.
        SPUtils.getInstance("COLLEGE").clear(true);
    }

    /**
     * Destroys any earlier screen first, so only one login fragment is registered on EventBus at a
     * time. visible() attaches the window so the views can be clicked and checked as shown.
     */
    private LoginActivity open() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(LoginActivity.class).setup().visible();
        return controller.get();
    }

    /**
     * Only fills the form and clicks; callers wait for the outcome themselves.
     */
    private static void login(Activity activity, String phone, String password) {
        ((EditText) activity.findViewById(R.id.et_nameInput)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_pwdInput)).setText(password);
        activity.findViewById(R.id.tv_Login).performClick();
    }

    /** Polls the main looper until done holds (network replies come on background threads). */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Gives the condition an 8 s wall-clock deadline. It idles and checks once before looping,
        // so a condition that already holds returns at once; otherwise it sleeps 20 ms and runs
        // all due main-looper work each round.
        long end = System.currentTimeMillis() + 8000;
        shadowOf(Looper.getMainLooper()).idle();
        boolean held = done.getAsBoolean();
        while (!held && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            held = done.getAsBoolean();
        }
        assertTrue(held);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so while this is polled, the start of
     * any other screen is consumed and not matched.
     */
    private static boolean startedMain(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
    }

    @Test
    public void loginWithSchoolOpensMainAndRemembersTheAccount() throws Exception {
        LoginActivity activity = open();
        login(activity, "13800000001", "123456");
        waitUntil(() -> startedMain(activity));

        assertTrue(activity.isFinishing());
        assertEquals("1", UserHelper.getUId());
        assertEquals("第一师范学院", UserHelper.getUserBean().getSchool_name());
        // After login the token is kept both in the user bean and in UserHelper, and the two must
        // be equal.
        assertEquals(UserHelper.getUserBean().getToken(), UserHelper.getToken());
        // remember-password (on by default) fills the fields next time
        LoginActivity next = open();
        assertEquals("13800000001", ((TextView) next.findViewById(R.id.et_nameInput)).getText().toString());
        assertEquals("123456", ((TextView) next.findViewById(R.id.et_pwdInput)).getText().toString());
    }

    @Test
    public void wrongPasswordStaysWithTheServersMessage() throws Exception {
        LoginActivity activity = open();
        login(activity, "13800000001", "654321");
        // The toast text is the server's error message, shown unchanged.
        waitUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        // peekNextStartedActivity leaves the queue alone and must find nothing started.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // The button's label returns to the login text once the request ends.
        assertEquals("登录", ((TextView) activity.findViewById(R.id.tv_Login)).getText().toString());
        assertNull(UserHelper.getUserBean());
    }

    @Test
    public void offlineLoginNeedsTheRememberedAccountOfAStoredUser() throws Exception {
        // A stored user with a school and a remembered account for the same phone are what offline
        // login checks against.
        UserBean user = new UserBean();
        user.setId("1");
        user.setSchoolid("1");
        UserHelper.setUserBean(user);
        SPManager.saveLoginUserBean(new LoginUserBean("13800000001", "123456"));
        // Stopped before the screen opens, so every request fails. Null keeps tearDown from
        // stopping it twice.
        backend.stop();
        backend = null;

        LoginActivity activity = open();
        login(activity, "13800000001", "123456");
        waitUntil(() -> startedMain(activity));
        assertTrue(activity.isFinishing());

        LoginActivity other = open();
        // A phone that differs from the remembered account cannot log in offline and gets the
        // network-failure toast.
        login(other, "13800000002", "123456");
        waitUntil(() -> "网络连接失败,请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(other).peekNextStartedActivity());
    }

    @Test
    public void formChecksAndTheAgreementBox() {
        LoginActivity activity = open();
        // A phone of spaces only is refused as an empty account, so the field is trimmed before
        // the check.
        login(activity, "  ", "123456");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.login_null_account), ShadowToast.getTextOfLatestToast());
        login(activity, "13800000001", "  ");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.login_null_password), ShadowToast.getTextOfLatestToast());

        // One click on the agreement box makes a valid form be refused with the agreement toast,
        // and no request starts.
        activity.findViewById(R.id.iv_box).performClick();
        login(activity, "13800000001", "123456");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请阅读用户服务协议，隐私政策并勾选", ShadowToast.getTextOfLatestToast());
        assertEquals("登录", ((TextView) activity.findViewById(R.id.tv_Login)).getText().toString());
    }

    /** Without a school the token alone is kept; a later user's own token replaces it. */
    @Test
    public void userWithoutSchoolGoesToBindSchoolThenANewLoginUsesTheNewToken() throws Exception {
        LoginActivity activity = open();
        login(activity, "13800000002", "123456");
        // The seed user without a school lands on BindSchoolFragment instead of MainActivity.
        waitUntil(() -> activity.findFragment(BindSchoolFragment.class) != null);
        String firstToken = UserHelper.getToken();
        assertTrue(firstToken.length() > 0);
        // Only the token is stored at this point, and no user bean.
        assertNull(UserHelper.getUserBean());

        // Going back from school binding returns to the login form in the same activity.
        activity.findFragment(BindSchoolFragment.class).getView().findViewById(R.id.iv_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        login(activity, "13800000001", "123456");
        waitUntil(() -> startedMain(activity));
        // The second login's token must replace the first one, and it must match the newly stored
        // user's token.
        assertNotEquals(firstToken, UserHelper.getToken());
        assertEquals(UserHelper.getUserBean().getToken(), UserHelper.getToken());
    }

    @Test
    public void resetPasswordHandsThePhoneBackAndTheNewPasswordLogsIn() throws Exception {
        LoginActivity activity = open();
        activity.findViewById(R.id.tv_pwd).performClick();
        ResetPassFragment reset = activity.findFragment(ResetPassFragment.class);
        View form = reset.getView();
        ((InputView) form.findViewById(R.id.iv_phone_input)).setText("13800000002");
        // The tv_func inside the code input requests the SMS, and the backend logs it with the
        // code.
        form.findViewById(R.id.iv_code_input).findViewById(R.id.tv_func).performClick();
        waitUntil(() -> console.toString().contains("SMS to 13800000002"));
        // Takes the six digits after the code label in the log.
        Matcher code = Pattern.compile("验证码 (\\d{6})").matcher(console.toString("UTF-8"));
        assertTrue(code.find());
        ((InputView) form.findViewById(R.id.iv_code_input)).setText(code.group(1));
        ((InputView) form.findViewById(R.id.iv_psd_input)).setText("newpass");
        form.findViewById(R.id.tv_register).performClick();

        EditText name = activity.findViewById(R.id.et_nameInput);
        // On success the reset phone is written into the login field, and the reset fragment is
        // removed.
        waitUntil(() -> "13800000002".equals(name.getText().toString()));
        assertEquals("密码重置成功!", ShadowToast.getTextOfLatestToast());
        assertNull(activity.findFragment(ResetPassFragment.class));
        login(activity, "13800000002", "newpass");
        // The new password logs in. This user still has no school, so the flow ends at
        // BindSchoolFragment.
        waitUntil(() -> activity.findFragment(BindSchoolFragment.class) != null);
    }
}
