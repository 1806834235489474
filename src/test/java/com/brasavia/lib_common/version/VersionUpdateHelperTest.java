/*
 * Runs MainActivity's update check end to end against a local BackendServer that serves an edited
 * copy of the seed data. The test sees the result through the EventBus VersionUpdateEvent and
 * through the popup windows. startMain has to run first in each test: it writes the seed, starts
 * the server, points HttpPath at it, grants storage and registers this test for events, and
 * tearDown undoes the last two steps. The check does its work off the main thread, so await polls
 * with real sleeps while idling the main looper. The cases are download and install, the
 * cached-APK shortcut, a forced popup that can't be dismissed, and no popup when the version isn't
 * newer.
 */
package com.brasavia.lib_common.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasavia.backend.BackendServer;
import com.brasavia.college.main.MainActivity;
import com.brasavia.lib_common.R;
import com.brasavia.lib_common.config.HttpPath;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * The update check that MainActivity starts, against the backend stand-in's version record.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateHelperTest {
    /**
     * Assigned in startMain and stopped unconditionally in tearDown, so every test must call
     * startMain.
     */
    private BackendServer backend;
    /**
     * The last VersionUpdateEvent posted by the check; it stays null until one arrives.
     */
    private VersionUpdateEvent event;

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        backend.stop();
    }

    @Subscribe
    public void onVersion(VersionUpdateEvent e) {
        event = e;
    }

    /** The seed's version record with some fields changed, served to MainActivity with storage granted. */
    private MainActivity startMain(String versionCode, int isUpdate) throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Only the first entry of the versions array is edited: versioncode is written as a string
        // and isupdate as a number.
        JsonObject version = seed.getAsJsonArray("versions").get(0).getAsJsonObject();
        version.addProperty("versioncode", versionCode);
        version.addProperty("isupdate", isUpdate);
        // A temp copy leaves the shared seed file unchanged for other tests.
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        backend = new BackendServer(0, file.getPath(), System.out);
        backend.start();
        // The app's requests go to whatever address the server reports through url().
        HttpPath.setUrl(backend.url());
        // Granted before the activity is built, because the check saves the downloaded APK under
        // external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered before the activity starts, so the event the check posts is not lost.
        EventBus.getDefault().register(this);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall clock. Each round sleeps 20 ms so the background threads can
        // progress, then idles the main looper so the UI work they posted runs before the
        // condition is checked again.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A view of the shown update popup, or null. */
    private static TextView popup(int id) {
        // The popup sits in its own window, so each window's views are searched; isShown skips
        // views that are not visible.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            View view = window.findViewById(id);
            if (view != null && view.isShown()) {
                return (TextView) view;
            }
        }
        return null;
    }

    /** The next install intent handed to the system, or null. */
    private static Intent installIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Pulls started activities in order and skips any without the APK MIME type. They are
        // consumed, so a later call sees only newer intents.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if ("application/vnd.android.package-archive".equals(intent.getType())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        // With versioncode "2" the check reports an update, as canUpdate confirms below.
        MainActivity activity = startMain("2", 0);
        // The popup can appear before its size text ends in "MB)", so the test waits for both.
        await(() -> popup(R.id.btn_update) != null && popup(R.id.tv_version_info).getText().toString().endsWith("MB)"));
        assertTrue(event.canUpdate);
        assertEquals("V1.1.0", popup(R.id.tv_version_code).getText().toString());
        assertEquals("新增课堂笔记分享\n修复签到定位偶尔失败的问题\n", popup(R.id.tv_version_message).getText().toString());
        assertEquals("安装包大小为:(1.50MB)", popup(R.id.tv_version_info).getText().toString());

        popup(R.id.btn_update).performClick();
        VersionHorizontalProgressDialog progress = (VersionHorizontalProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // A one-element array lets the lambda hand the found intent back out.
        Intent[] install = new Intent[1];
        await(() -> (install[0] = installIntent()) != null);
        // By the time the install intent is sent, the progress dialog is closed and its bar stands
        // at 100.
        assertFalse(progress.isShowing());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progress_bar)).getProgress());
        // handed over only after the MD5 check (the stand-in's is upper case, the app's lower)
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertTrue(install[0].getData().toString().endsWith("/1.1.0_2.apk"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "datedu/com.brasavia.college/apk/1.1.0_2.apk").isFile());

        // A cached APK with a matching MD5 installs at once, without a download.
        new VersionUpdateHelper(activity).testVersion();
        await(() -> popup(R.id.btn_update) != null);
        assertEquals("已在WIFI环境为您下载好安装包", popup(R.id.tv_version_info).getText().toString());
        popup(R.id.btn_update).performClick();
        assertNotNull(installIntent());
        // The latest dialog is still the one from the download, so no new progress dialog was
        // shown.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void forcedUpdateStaysOnOutsideTapAndBack() throws Exception {
        // isupdate 1 makes the update forced.
        startMain("2", 1);
        await(() -> popup(R.id.btn_update) != null);
        // The popup content's parent is the area around it, so clicking it counts as a tap outside
        // the popup.
        View content = (View) popup(R.id.tv_version_info).getParent();
        ((View) content.getParent()).performClick();
        // A full back press sends both the down and the up event.
        content.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        content.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is still shown after both dismiss attempts.
        assertNotNull(popup(R.id.btn_update));
    }

    @Test
    public void noNewerVersionShowsNothing() throws Exception {
        // versioncode "1" is not newer, so the event carries canUpdate false.
        startMain("1", 0);
        // With no popup to wait for, the event is the signal. The extra idle lets any popup posted
        // after the event appear before the test checks that none did.
        await(() -> event != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(event.canUpdate);
        assertNull(popup(R.id.btn_update));
    }
}
