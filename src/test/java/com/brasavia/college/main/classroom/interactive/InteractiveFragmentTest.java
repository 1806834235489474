/*
 * Tests of the classroom list on the main screen's 互动 tab, run against a ClassroomDevice whose
 * console output goes into a buffer, so each test can wait for the log lines it expects. setUp
 * gives the device a unique id, starts it, signs in user "1" 张三 and resets static state that leaks
 * between tests. tearDown closes the activity, then the NsConnectHelper connection, then the
 * device. The helper wifi switches the shadow Wi-Fi on or off. waitFor keeps polling a condition
 * while it lets real time pass for the socket threads and moves the paused main looper forward.
 */
package com.brasavia.college.main.classroom.interactive;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.college.R;
import com.brasavia.college.inclass.InClassActivity;
import com.brasavia.college.main.MainActivity;
import com.brasavia.college.main.classroom.interactive.adapter.InteractiveAdapter;
import com.brasavia.college.main.classroom.interactive.connect.NsConnectHelper;
import com.brasavia.college.main.classroom.interactive.connect.NsSender;
import com.brasavia.device.ClassroomDevice;
import com.brasavia.lib_common.multicast.DeviceFindModel;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.SPManager;
import com.brasavia.lib_common.utils.TimeUtils;
import com.brasavia.lib_common.utils.WifiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finding the classroom device stand-in by its multicast announcement on this host, and entering
 * the class by tapping its row; without Wi-Fi the list gives way to the empty view.
 */
@RunWith(RobolectricTestRunner.class)
public class InteractiveFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Autoflushing UTF-8 stream over this buffer, so console.toString() already holds every line
     * the device has printed.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * System.nanoTime makes the id differ between tests and between runs, so rowOfDevice only
     * matches this test's device.
     */
    private final String deviceId = "test-" + System.nanoTime();
    private ClassroomDevice device;
    /**
     * Stays null in tests that never build MainActivity, such as
     * reConnectOpensOnTheAddressItIsGiven, which is why tearDown checks it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // an id of its own, so other stand-ins announcing on this host are told apart
        System.setProperty("device.id", deviceId);
        device = new ClassroomDevice(0, 0, new PrintStream(console, true, "UTF-8"));
        // Cleared right after construction, so the id does not stay in the JVM-wide properties for
        // later tests.
        System.clearProperty("device.id");
        device.start();
        UserBean user = new UserBean();
        // The id and name set here are what the device logs on subscription: "1 张三 subscribed" is
        // the line the tests wait for.
        user.setId("1");
        user.setRealname("张三");
        UserHelper.setUserBean(user);
        ShadowSettings.setCanDrawOverlays(true);
        // process-wide state of earlier tests: WifiUtils keeps the managers of the first application
        // it saw, and the fast-click guard a time of a clock that starts again in each test
        ReflectionHelpers.setStaticField(WifiUtils.class, "sWifiManager", null);
        ReflectionHelpers.setStaticField(WifiUtils.class, "sConnManger", null);
        ReflectionHelpers.setStaticField(TimeUtils.class, "sLastClickTime", 0L);
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        // The helper is a process-wide singleton, so its connection is torn down here or the next
        // test would inherit it.
        NsConnectHelper.getInstance().destroyConnect();
        device.stop();
    }

    /**
     * Checks first, then runs up to 400 rounds of 20 ms real sleep plus 20 ms of looper time,
     * about 8 s in all. The final assertTrue fails the test on timeout, not a silent return.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean held = condition.getAsBoolean();
        for (int i = 0; i < 400 && !held; i++) {
            // Real sleep gives the device's and the app's network threads time to run, because
            // Robolectric's looper clock does not advance them.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            held = condition.getAsBoolean();
        }
        assertTrue(held);
    }

    /** The phone on a Wi-Fi of this host's loopback network, as the host driver sets it. */
    private void wifi(boolean on) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Classroom");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds the address in little-endian byte order, so reversing 0x7f000001 gives
        // 0x0100007f, which reads as 127.0.0.1. Off uses 0, meaning no address.
        dhcp.ipAddress = on ? Integer.reverseBytes(0x7f000001) : 0;
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Searches the adapter's data, not the views, and returns -1 when no row carries this test's
     * device id. Announcements from other devices on the host are skipped.
     */
    private int rowOfDevice(RecyclerView list) {
        List<DeviceFindModel> models = ((InteractiveAdapter) list.getAdapter()).getData();
        for (int i = 0; i < models.size(); i++) {
            if (deviceId.equals(models.get(i).device)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void foundDeviceIsListedAndTappingItEntersTheClass() throws Exception {
        wifi(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity activity = main.get();
        ArrayList<View> tabs = new ArrayList<>();
        // Finds the tab by its visible label and clicks the first view that matches.
        activity.getWindow().getDecorView().findViewsWithText(tabs, "互动", View.FIND_VIEWS_WITH_TEXT);
        tabs.get(0).performClick();
        View empty = activity.findViewById(R.id.layout_connect_empty);
        RecyclerView list = activity.findViewById(R.id.rv_deviceList);
        Thread.sleep(2500); // announcements arrive, but without Wi-Fi none is listed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(empty.isShown());
        assertFalse(list.isShown());

        // Switching Wi-Fi on with no other step must be enough for the device's next announcement
        // to show up as a row.
        wifi(true);
        waitFor(() -> rowOfDevice(list) >= 0 && list.isShown());
        int row = rowOfDevice(list);
        // Works because waitFor has already seen the list shown, so the row's view holder has been
        // laid out.
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        assertEquals("Classroom 101", ((TextView) item.findViewById(R.id.tv_class_name)).getText().toString());
        assertEquals("未连接过", ((TextView) item.findViewById(R.id.tv_connect_time)).getText().toString());

        item.performClick();
        waitFor(() -> console.toString().contains("1 张三 subscribed"));
        // getNextStartedActivity removes one intent from the queue on each call, so the loop moves
        // past any other started activities until it reaches InClassActivity.
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && InClassActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertFalse(SPManager.getDeviceTimeStamp(deviceId).isEmpty());
    }

    @Test
    public void classNamesAreShownDecodedOrAsSent() {
        // The activity only supplies a Context. The adapter is attached to a separate RecyclerView
        // that is not part of the screen.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        DeviceFindModel encoded = new DeviceFindModel();
        // "%20" is a valid escape and is expected to decode to a space. "达标率100%" has a bare
        // percent sign and is expected to show as sent. A model with no classname shows "".
        encoded.classname = "Classroom%20102";
        DeviceFindModel plain = new DeviceFindModel();
        plain.classname = "达标率100%";
        DeviceFindModel unnamed = new DeviceFindModel();
        RecyclerView list = new RecyclerView(main.get());
        list.setLayoutManager(new LinearLayoutManager(main.get()));
        list.setAdapter(new InteractiveAdapter(new ArrayList<>(Arrays.asList(encoded, plain, unnamed))));
        // An exact 480×1600 measure and layout creates view holders for all three rows, which
        // findViewHolderForAdapterPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        String[] names = {"Classroom 102", "达标率100%", ""};
        for (int i = 0; i < names.length; i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(names[i], ((TextView) item.findViewById(R.id.tv_class_name)).getText().toString());
        }
    }

    @Test
    public void reConnectOpensOnTheAddressItIsGiven() throws Exception {
        NsSender sender = new NsSender(app, 1);
        try {
            // The address is taken from the device itself, so the test checks that reConnect uses
            // the URL it is given.
            sender.reConnect(device.wsUrl());
            waitFor(() -> console.toString().contains("1 张三 subscribed"));
            assertEquals(device.wsUrl(), sender.getWsUrl());
        } finally {
            // In finally, so the socket is closed even when an assertion above fails.
            sender.disConnect();
        }
    }
}
