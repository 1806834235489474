/*
 * Tests WeChat login end to end against a BackendServer seeded from stubs/backend/seed.json, with
 * HttpPath pointed at it and its log captured. The test taps the WeChat button first with no
 * WeChat package installed (a toast is expected), then with one installed (no toast). It then
 * hands WXEntryActivity an answer intent built like the SDK's own and waits for the bind-school
 * screen that a new account gets. setUp and tearDown clear the shared store and the user, so
 * earlier tests cannot leave a login behind.
 */
package com.brasavia.college.wxapi;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.brasavia.backend.BackendServer;
import com.brasavia.college.R;
import com.brasavia.college.login.LoginActivity;
import com.brasavia.college.login.school.BindSchoolFragment;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.SPUtils;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static com.brasavia.college.login.LoginFragmentTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat login: the WeChat app's answer reaches WXEntryActivity, and the login goes on at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // SPUtils keeps its store across tests
        SPUtils.getInstance("COLLEGE").clear(true);
        UserHelper.setUserBean(null);
        backend = new BackendServer(0, "stubs/backend/seed.json", new PrintStream(console, true, "UTF-8"));
        backend.start();
        HttpPath.setUrl(backend.url());
    }

    @After
    public void tearDown() {
        backend.stop();
        SPUtils.getInstance("COLLEGE").clear(true);
    }

    /** what the WeChat app sends back after the user signs in (as the host's `wechat CODE` does) */
    private static Intent wechatAnswer(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp";
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtras(bundle)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"))
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    @Test
    public void wechatAnswerLogsInANewAccount() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup().visible();
        LoginActivity login = controller.get();
        login.findViewById(R.id.tv_weixin_login).performClick();
        // Drains the main looper so the toast posted by the click has been shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());

        // A package named com.tencent.mm with a signature is installed in the shadow package
        // manager, so the second tap passes the installed check.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.signatures = new Signature[]{new Signature("00")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        // Clears the first toast so assertNull checks only the second tap.
        ShadowToast.reset();
        login.findViewById(R.id.tv_weixin_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer("wx-carol")).setup().get();
        // The entry activity finishes as soon as it has handled the answer.
        assertTrue(entry.isFinishing());
        // a WeChat account new to the server has no school yet
        waitUntil(() -> login.findFragment(BindSchoolFragment.class) != null);
        // The backend logs the account it created for this WeChat code. It must be a new one,
        // matching the bind-school screen above.
        assertTrue(console.toString("UTF-8").contains("new user 1000"));
        assertTrue(UserHelper.getToken().length() > 0);
        // Destroyed here because this test keeps the controller in a local, not a field tearDown
        // could reach.
        controller.pause().stop().destroy();
    }
}
