/*
 * Runs RealCastService end to end under Robolectric against a ClassroomDevice started in setUp,
 * with user 1 logged in and NsConnectHelper connected from the device's announcement. The command
 * queue is resumed only after the device's console shows "subscribed". castAnswered sends
 * stu_on_screen, builds the service from the intent that was started, then builds the
 * ScreenShotActivity it opened and lets ProjectionHost answer the capture dialog. Each test then
 * checks the device's received messages through received() and its console text through waitFor.
 * tearDown destroys any service still held, then disconnects, then stops the device, in that
 * order.
 */
package com.brasavia.rtsp;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brasavia.college.main.classroom.interactive.command.CmdQueueDispatcher;
import com.brasavia.college.main.classroom.interactive.connect.NsConnectHelper;
import com.brasavia.device.ClassroomDevice;
import com.brasavia.host.ProjectionHost;
import com.brasavia.lib_common.multicast.DeviceFindWithIpListModel;
import com.brasavia.lib_common.multicast.MultiCastHelper;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.GsonUtil;
import com.brasavia.lib_common.utils.RxMediaProjection;
import com.brasavia.lib_common.utils.SPManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Casting one's own screen on the device stand-in's stu_on_screen: with the capture allowed the
 * screen goes through rtsp.MediaRecorder and the native stand-in to the device, which gets
 * confirmOnScreen at the first encoded frame; refused it gets refuseOnScreen; another user's
 * command does nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealCastServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects everything the device prints, so tests can poll its text with waitFor.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private ClassroomDevice device;
    /**
     * Set by castAnswered or by a test; tests that destroy it themselves reset it to null so
     * tearDown does not destroy it a second time.
     */
    private ServiceController<RealCastService> service;

    @Before
    public void setUp() throws Exception {
        // The PrintStream autoflushes, so each line the device prints is visible in console at
        // once to the polling waitFor calls.
        device = new ClassroomDevice(0, 0, new PrintStream(console, true, "UTF-8"));
        device.start();
        UserBean user = new UserBean();
        user.setId("1");
        user.setRealname("张三");
        // Id "1" is the user the commands address: stuOnScreen("1") targets this user and
        // stuOnScreen("2") targets someone else.
        UserHelper.setUserBean(user);
        NsConnectHelper.getInstance().connectLightClass(MultiCastHelper.convert(
                GsonUtil.json2Bean(device.announcement(), DeviceFindWithIpListModel.class)));
        // Commands are sent only after the device reports the subscription, and only then is the
        // dispatcher resumed.
        waitFor(() -> console.toString().contains("subscribed"));
        CmdQueueDispatcher.instance().resume();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        NsConnectHelper.getInstance().destroyConnect();
        device.stop();
    }

    /**
     * Checks once before waiting, so a condition already true costs nothing. Otherwise it makes up
     * to 250 rounds of a 20 ms real sleep, which lets background threads run, plus 20 ms of
     * main-looper time, which runs posted and delayed messages. That is about 5 s of each before
     * the assertion fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean held = condition.getAsBoolean();
        for (int i = 0; i < 250 && !held; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            held = condition.getAsBoolean();
        }
        assertTrue(held);
    }

    private boolean received(String text) {
        return device.received().stream().anyMatch(s -> s.replace("\\/", "/").contains(text));
    }

    /** stu_on_screen for this user starts the service, whose capture request the system's dialog answers. */
    private void castAnswered(boolean allow) throws Exception {
        device.send(device.stuOnScreen("1"));
        // A one-element array lets the lambdas below store the intent they found.
        Intent[] started = new Intent[1];
        // The lambda both polls the shadow application and keeps the started service intent for
        // the build that follows.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        service = Robolectric.buildService(RealCastService.class, started[0]).create().startCommand(0, 1);
        assertTrue(RealCastService.isLive());
        waitFor(() -> {
            Intent next;
            // Drains the started activities, skipping any that are not ScreenShotActivity, and
            // reuses started[0] to hold the match.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(RxMediaProjection.ScreenShotActivity.class.getName())) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        });
        // setup() takes the activity through its lifecycle, which is where it starts the capture
        // dialog for a result, read on the next line.
        RxMediaProjection.ScreenShotActivity asker = Robolectric.buildActivity(RxMediaProjection.ScreenShotActivity.class, started[0]).setup().get();
        Intent dialog = shadowOf(asker).getNextStartedActivityForResult().intent;
        assertTrue(ProjectionHost.isCaptureDialog(dialog));
        ProjectionHost.answer(asker, dialog, allow);
        assertTrue(asker.isFinishing());
    }

    @Test
    public void allowedCastReachesTheDeviceAndConfirmsAtTheFirstFrame() throws Exception {
        castAnswered(true);
        waitFor(() -> received("confirmOnScreen"));
        assertTrue(received("\"url\":\"rtsp://127.0.0.1:" + device.streamPort() + "/stu_1.sdp\""));
        // "1;张三;student" is the id and real name set in setUp, followed by the role.
        waitFor(() -> console.toString().contains("receiving the cast of 1;张三;student"));
        // the teacher's stop: the service stops itself and ends the cast
        RealCastService.closePush();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Cleared so tearDown skips a second destroy.
        service = null;
        assertFalse(RealCastService.isLive());
        waitFor(() -> console.toString().contains("the cast of 1;张三;student ended"));
    }

    @Test
    public void refusedCastSendsRefuseOnScreenAndStops() throws Exception {
        castAnswered(false);
        waitFor(() -> received("refuseOnScreen"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // After a refusal no cast message of any kind goes out.
        assertFalse(received("stuonscreen"));
    }

    @Test
    public void startWithoutSavedParametersStopsItself() {
        // An empty saved record model leaves the service without parameters, and it is started
        // here with no intent at all.
        SPManager.saveRecordModel("");
        service = Robolectric.buildService(RealCastService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        assertFalse(RealCastService.isLive());
    }

    @Test
    public void anotherUsersCommandDoesNothing() throws Exception {
        device.send(device.stuOnScreen("2"));
        // three ticks of the command queue
        for (int i = 0; i < 75; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertNull(shadowOf(app).getNextStartedService());
        // Catches confirmOnScreen, refuseOnScreen and any stuonscreen, so none may have been sent.
        assertEquals(0, device.received().stream().filter(s -> s.contains("OnScreen") || s.contains("stuonscreen")).count());
    }
}
