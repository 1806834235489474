/*
 * Connects to a ClassroomDevice, opens InClassActivity and drives it with JSON control commands
 * that the device sends. The tests check dialogs, toasts, stored preferences, and what the device
 * logs or receives. The device log is captured in a byte stream so tests can wait for its lines.
 * The activity controller is kept so tearDown can end the lifecycle. enterClass is the common
 * start: connect, wait for the subscription, build the screen, send startclass and wait for the
 * teacher's name in the title.
 */
package com.brasavia.college.inclass;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brasavia.college.R;
import com.brasavia.college.main.classroom.interactive.connect.NsConnectHelper;
import com.brasavia.college.main.classroom.interactive.connect.NsConnectManger;
import com.brasavia.device.ClassroomDevice;
import com.brasavia.lib_common.multicast.DeviceFindWithIpListModel;
import com.brasavia.lib_common.multicast.MultiCastHelper;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.GsonUtil;
import com.brasavia.lib_common.utils.PreferenceHelper;
import com.brasavia.lib_design.widget.CommonDialog;
import com.brasavia.rtsp.LockScreenDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
 * The class screen driven by the classroom device stand-in's commands: start class, lock and
 * unlock (back blocked while locked), leaving from the dialog, and class over.
 */
@RunWith(RobolectricTestRunner.class)
public class InClassActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The device writes its log here as UTF-8; tests poll the text for lines such as subscribed or
     * disconnected.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private ClassroomDevice device;
    /**
     * Set only by enterClass and used by tearDown, so every test must call enterClass.
     */
    private ActivityController<InClassActivity> controller;

    @Before
    public void setUp() throws Exception {
        device = new ClassroomDevice(0, 0, new PrintStream(console, true, "UTF-8"));
        device.start();
        UserBean user = new UserBean();
        user.setId("1");
        user.setRealname("张三");
        UserHelper.setUserBean(user);
    }

    @After
    public void tearDown() {
        // Ends the activity lifecycle, then destroys the connection, then stops the device.
        controller.pause().stop().destroy();
        NsConnectHelper.getInstance().destroyConnect();
        device.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks once before sleeping, then advances the looper clock 20 ms per round so delayed
        // tasks such as self-dismissing dialogs can fire. It gives up after 250 rounds, about five
        // seconds.
        boolean held = condition.getAsBoolean();
        for (int i = 0; i < 250 && !held; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            held = condition.getAsBoolean();
        }
        assertTrue(held);
    }

    /** Connects to the device as a tap on its row does, opens the class screen, and starts the class. */
    private InClassActivity enterClass() throws Exception {
        // The device's announcement JSON is parsed into the discovery model and converted for
        // connectLightClass, as a discovered device would be.
        NsConnectHelper.getInstance().connectLightClass(MultiCastHelper.convert(
                GsonUtil.json2Bean(device.announcement(), DeviceFindWithIpListModel.class)));
        // Commands are sent only after the device logs the subscription, so they reach the app.
        waitFor(() -> console.toString().contains("subscribed"));
        controller = Robolectric.buildActivity(InClassActivity.class, new Intent(app, InClassActivity.class)).setup();
        // The class name arrives percent-encoded and is stored decoded, as the assertion after the
        // title check shows.
        device.send("{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"startclass\",\"teaname\":\"Teacher Wang\","
                + "\"teaid\":\"teacher1\",\"classid\":\"1\",\"classname\":\"Room%20101\",\"subid\":\"1\",\"subname\":\"Maths\"}");
        TextView title = controller.get().findViewById(R.id.tv_in_class_title);
        // The title showing the teacher's name marks the startclass command as handled.
        waitFor(() -> "授课老师:Teacher Wang".equals(title.getText().toString()));
        assertEquals("Room 101", PreferenceHelper.getClassName());
        return controller.get();
    }

    @Test
    public void lockBlocksBackUntilUnlockThenLeavingClosesTheConnection() throws Exception {
        InClassActivity activity = enterClass();
        device.send("{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"lockscreen\"}");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof LockScreenDialog && ShadowDialog.getLatestDialog().isShowing());
        LockScreenDialog lock = (LockScreenDialog) ShadowDialog.getLatestDialog();
        assertEquals(LockScreenDialog.LockType.LOCK, lock.getLockType());
        // Back is tried on both the dialog and the activity; the lock stays shown and a toast
        // explains why.
        lock.onBackPressed();
        activity.onBackPressed();
        assertTrue(lock.isShowing());
        assertEquals("当前锁屏状态中，无法返回", ShadowToast.getTextOfLatestToast());

        device.send("{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"unlockscreen\"}");
        // Unlock replaces the lock dialog with a new LockScreenDialog of type UNLOCK.
        waitFor(() -> !lock.isShowing() && ShadowDialog.getLatestDialog() != lock);
        Dialog unlock = ShadowDialog.getLatestDialog();
        assertEquals(LockScreenDialog.LockType.UNLOCK, ((LockScreenDialog) unlock).getLockType());
        waitFor(() -> !unlock.isShowing()); // goes by itself after a second

        // Stopping the screen sends the device a stuonline message with state 0, and restarting it
        // sends state 1.
        controller.pause().stop();
        waitFor(() -> device.received().stream().anyMatch(s -> s.contains("stuonline") && s.contains("\"state\":0")));
        controller.restart().resume();
        waitFor(() -> device.received().stream().anyMatch(s -> s.contains("stuonline") && s.contains("\"state\":1")));

        // With no lock, back shows the leave dialog; confirming finishes the screen, clears the
        // sender and makes the device log user 1 as logged out.
        activity.onBackPressed();
        CommonDialog leave = (CommonDialog) ShadowDialog.getLatestDialog();
        leave.findViewById(R.id.confirm).performClick();
        assertTrue(activity.isFinishing());
        assertNull(NsConnectManger.getInstance().getSender());
        waitFor(() -> console.toString().contains("1 logged out"));
    }

    @Test
    public void classOverClosesTheClassScreenAndTheConnection() throws Exception {
        InClassActivity activity = enterClass();
        // classover finishes the screen, drops the connection and clears the stored class name.
        device.send("{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"classover\"}");
        waitFor(activity::isFinishing);
        assertFalse(NsConnectManger.getInstance().isConnect());
        assertEquals("", PreferenceHelper.getClassName());
        waitFor(() -> console.toString().contains("1 disconnected"));
    }

    /** A comment on a named student is shown to the class with its score and type, then goes by itself. */
    @Test
    public void commentOnANamedStudentIsShown() throws Exception {
        enterClass();
        // Targets student id 2 while the logged-in user is 1; the dialog is still shown.
        device.send("{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"classcomment\",\"data\":{\"stuname\":\"Li Lei\","
                + "\"score\":\"+2\",\"typeid\":\"1\",\"typename\":\"Good answer\",\"stuids\":[\"2\"]}}");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rl_comment_view) != null);
        Dialog comment = ShadowDialog.getLatestDialog();
        assertTrue(comment.findViewById(R.id.rl_comment_view).isShown());
        assertEquals("+2", ((TextView) comment.findViewById(R.id.tv_type_score_comment)).getText().toString());
        assertEquals("Good answer", ((TextView) comment.findViewById(R.id.tv_type_comment)).getText().toString());
        // waitFor advances the looper clock, which lets the dialog's own dismiss timer fire.
        waitFor(() -> !comment.isShowing());
    }
}
