/*
 * Tests the screen-broadcast player end to end under Robolectric with native graphics. setUp
 * installs VideoHost's AVC decoder, starts a ClassroomDevice, connects NsConnectManger to its
 * websocket and resumes the command queue. broadcast then pushes a command and builds the
 * PlayerActivity the app starts. The player works on its own thread, so waitFor mixes real sleeps
 * with main-looper time. MediaPlayer.sPlayer is non-null while a native session is live, and
 * tearDown waits for it to clear before disconnecting and stopping the device.
 */
package com.brasavia.rtsp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.brasavia.college.R;
import com.brasavia.college.main.classroom.interactive.command.CmdQueueDispatcher;
import com.brasavia.college.main.classroom.interactive.connect.NsConnectManger;
import com.brasavia.college.main.classroom.interactive.event.ControlEvent;
import com.brasavia.device.ClassroomDevice;
import com.brasavia.host.VideoHost;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Watching the teacher's screen: the device stand-in's screenbroad command opens the player, which
 * plays the stand-in's H.264 stream through the native stand-in (stubs/native) up to its key frame;
 * open=0 closes it; leaving it shows the floating button that brings it back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ClassroomDevice device;
    /**
     * Set by broadcast. A test that destroys the player itself sets it back to null, so tearDown
     * skips it.
     */
    private ActivityController<PlayerActivity> player;

    @Before
    public void setUp() throws Exception {
        VideoHost.installAvcDecoder();
        // Both port arguments are 0. The addresses the test uses come from wsUrl() and
        // streamPort().
        device = new ClassroomDevice(0, 0, System.out);
        device.start();
        NsConnectManger.getInstance().init(app).connect(device.wsUrl());
        // as InClassActivity does while the student is in class
        CmdQueueDispatcher.instance().resume();
    }

    @After
    public void tearDown() throws Exception {
        if (player != null) {
            // Destroy comes first, then the wait for sPlayer to clear, and only then is the
            // connection torn down.
            player.pause().stop().destroy();
            // the player's own thread ends the native session
            waitFor(() -> MediaPlayer.sPlayer == null);
        }
        NsConnectManger.getInstance().destroy();
        device.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked once before sleeping, so one that already holds returns at
        // once. Otherwise there are up to 300 rounds of 20 ms, about 6 s, and each round moves the
        // main looper's clock by the same 20 ms so that delayed posts fire.
        boolean held = condition.getAsBoolean();
        for (int i = 0; i < 300 && !held; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            held = condition.getAsBoolean();
        }
        assertTrue(held);
    }

    private static <T> T waitFor(Supplier<T> next) throws InterruptedException {
        Object[] found = new Object[1];
        // Keeps the first non-null result in a one-element array, since a lambda can't assign a
        // local variable.
        waitFor(() -> (found[0] = next.get()) != null);
        @SuppressWarnings("unchecked") T t = (T) found[0];
        return t;
    }

    /** Sends the command once the app has subscribed to the device, and opens the player it starts. */
    private PlayerActivity broadcast(String command) throws Exception {
        // Resent until send returns 1, which per the doc above happens once the app has
        // subscribed.
        waitFor(() -> device.send(command) == 1);
        Intent intent = waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent, so the activity receives the broadcast's extras.
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        // the surface the GPU renderer would give the TextureView starts the player
        assertEquals(1, VideoHost.attachSurfaces(player.get().getWindow().getDecorView()));
        return player.get();
    }

    @Test
    public void screenBroadcastPlaysToTheKeyFrameAndCloses() throws Exception {
        PlayerActivity activity = broadcast(device.screenBroad(1, "tcp"));
        View loading = activity.findViewById(R.id.cl_loading_view);
        // The loading view shows at first; its change to GONE is the sign that playback has got
        // going.
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor(() -> loading.getVisibility() == View.GONE);

        // open=0 tells the app to close the player.
        device.send(device.screenBroad(0, "tcp"));
        waitFor(activity::isFinishing);
    }

    @Test
    public void restartPendingWhenThePlayerIsClosedStartsNoPlayer() throws Exception {
        broadcast(device.screenBroad(1, "tcp"));
        // Waits until a native session is live before sending the second open command.
        waitFor(() -> MediaPlayer.sPlayer != null);
        // the teacher opens the broadcast again: the playing player stops, the restart follows 1 s later
        device.send(device.screenBroad(1, "tcp"));
        waitFor(() -> MediaPlayer.sPlayer == null);
        // The player is closed while the restart is still pending.
        player.pause().stop().destroy();
        player = null;
        // 100 rounds of 20 ms make 2 s, past the 1 s restart delay, so a restart that fired would
        // have set sPlayer.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertNull(MediaPlayer.sPlayer);
    }

    private List<View> windows() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Robolectric's shadow lists the views added through the window manager, with the newest
        // last.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    @Test
    public void floatingButtonAfterBackReopensThePlayer() throws Exception {
        PlayerActivity activity = broadcast(device.screenBroad(1, "multicast"));
        // Back finishes the activity and starts PlayerService.
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);

        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = windows();
        // The floating button is the last window added.
        View button = windows.get(windows.size() - 1);
        assertEquals(R.id.iv_play_controller, button.getId());
        // hidden while the app is in the background, shown again when it is back
        EventBus.getDefault().post(new ControlEvent(ControlEvent.APP_LEAVE));
        // Checked right after the post, with no idle.
        assertFalse(windows().contains(button));
        EventBus.getDefault().post(new ControlEvent(ControlEvent.APP_BACK));
        // The button comes back only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows().contains(button));
        long down = SystemClock.uptimeMillis();
        // A tap at (20, 150), with down and up 80 ms apart.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 150, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, 20, 150, 0));

        // The tap makes the service stop itself and start PlayerActivity again.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertNotNull(reopened);
        assertEquals(PlayerActivity.class.getName(), reopened.getComponent().getClassName());
        // The saved broadcast data still names the device's stream port, so the reopened player
        // plays the same stream.
        assertTrue(PlayerActivity.getBroadData().contains("\"port\":\"" + device.streamPort() + "\""));
    }
}
