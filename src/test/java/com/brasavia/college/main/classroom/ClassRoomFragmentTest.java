/*
 * Runs the classroom page end to end against a BackendServer loaded from a seed file, with
 * HttpPath pointed at it so the app's requests reach that server. Location comes from simulated
 * GPS fixes on the shadow LocationManager. Server replies arrive asynchronously, so waitFor polls
 * a condition while draining the main looper. Check-in is the gate: until it succeeds, tapping
 * another tab leaves the pager on page 0. After it, the barrage and discussion pages open, and the
 * barrage list pages through the server's rows.
 */
package com.brasavia.college.main.classroom;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brasavia.backend.BackendServer;
import com.brasavia.college.R;
import com.brasavia.college.main.MainActivity;
import com.brasavia.college.main.classroom.barrage.BarrageAdapter;
import com.brasavia.college.main.classroom.barrage.BarrageModel;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
 * The classroom tabs against the backend stand-in (seed: user 1 张三, check-in code ABC123 of
 * interaction 501): check-in with a location fix, the tabs it unlocks, and the barrage.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassRoomFragmentTest {
    /**
     * Collects what the backend prints, so tests can assert on its log lines, such as a recorded
     * check-in.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Port 0, with the address read back through url() rather than built by hand.
        backend = new BackendServer(0, "stubs/backend/seed.json", new PrintStream(console, true, "UTF-8"));
        backend.start();
        // Comes after start(), so the URL the app uses is the one the server answers on.
        HttpPath.setUrl(backend.url());
        // Granted up front, so the page's permission checks pass without any prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserBean user = new UserBean();
        user.setId("1");
        user.setRealname("张三");
        user.setSchoolid("1");
        UserHelper.setUserBean(user);
        // ClassRoomGlobal is a process-wide singleton, so the interaction id and last check-in id
        // are reset here; otherwise a check-in from an earlier test would carry over.
        ClassRoomGlobal.getInstance().setInteractiveId(null);
        ClassRoomGlobal.getInstance().setLastCheckInId("");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** what the host's `location` command does */
    private static void setLocation(double latitude, double longitude) {
        // Enables location and the GPS provider before delivering the fix, and stamps the fix with
        // the current time.
        ShadowLocationManager manager = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        manager.setLocationEnabled(true);
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        manager.simulateLocation(fix);
    }

    /**
     * Polls at most 250 times with 20 ms sleeps, about five seconds. It idles the main looper
     * after each sleep so callbacks posted by background work run. The final assert fails the test
     * if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** the view showing exactly this text */
    private static View byText(View view, String text) {
        // Depth-first search that returns the first TextView, in child order, whose text equals
        // the given string, or null if none does.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tapTab(Activity activity, String title) {
        // A title not found in the indicator gives null, and this call then throws a
        // NullPointerException.
        byText(activity.findViewById(R.id.tab_indicator), title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the main screen, once the check-in page has its location fix */
    private static MainActivity startLocated() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The button's text switching to 重新定位 marks that a fix has arrived. setLocation must run
        // first, or this wait times out.
        waitFor(() -> "重新定位".equals(text(activity, R.id.tv_resume_locate)));
        return activity;
    }

    private static void checkIn(Activity activity, String code) {
        ((TextView) activity.findViewById(R.id.et_invitate_code)).setText(code);
        activity.findViewById(R.id.tv_checkin).performClick();
    }

    @Test
    public void checkInUnlocksBarrageAndDiscussTabs() throws Exception {
        setLocation(39.9042, 116.4074);
        MainActivity activity = startLocated();
        ViewPager pager = activity.findViewById(R.id.pager_main);
        // The fix is shown with five decimals and a comma, so 39.9042 appears as 39.90420.
        assertEquals("39.90420, 116.40740", text(activity, R.id.tv_locate));
        // Before check-in, tapping 弹幕 stays on page 0 and shows a toast instead.
        tapTab(activity, "弹幕");
        assertEquals(0, pager.getCurrentItem());
        assertEquals("请先签到", ShadowToast.getTextOfLatestToast());

        checkIn(activity, "ABC123");
        waitFor(() -> "签到成功".equals(text(activity, R.id.tv_show)));
        // A successful check-in stores the server's interaction id in ClassRoomGlobal.
        assertEquals("501", ClassRoomGlobal.getInstance().getInteractiveId());
        // The log line carries the position twice: first as latitude, longitude with five
        // decimals, then in brackets with longitude first, 116.4074 before 39.9042.
        assertTrue(console.toString("UTF-8").contains("张三 checked in to 高等数学 第3讲 at 39.90420, 116.40740 (116.4074, 39.9042)"));
        tapTab(activity, "讨论");
        // Pager indices follow tab order: 讨论 is page 2 and 弹幕 is page 1.
        assertEquals(2, pager.getCurrentItem());
        tapTab(activity, "弹幕");
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void checkInNeedsLocationAndSixCharacterCode() throws Exception {
        // no fix within the timeout: the failure state, and the button sends nothing
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("定位中...", text(activity, R.id.tv_locate));
        // Thirty-one seconds of main-looper time pass with no fix. This is past the page's wait,
        // so the location text is cleared and the button offers 打开定位.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("", text(activity, R.id.tv_locate));
        assertEquals("打开定位", text(activity, R.id.tv_resume_locate));
        // Tapped with no fix, nothing reaches the server, as the console check further down
        // confirms.
        checkIn(activity, "ABC123");
        setLocation(39.9042, 116.4074);
        // The same button restarts location now that a fix is set, and turns to 重新定位 once the fix
        // lands.
        activity.findViewById(R.id.tv_resume_locate).performClick();
        waitFor(() -> "重新定位".equals(text(activity, R.id.tv_resume_locate)));
        // Five characters is one short of six, so the code is rejected before sending: the result
        // text stays empty and the server logs no check-in.
        checkIn(activity, "ABC12");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(activity, R.id.tv_show));
        assertFalse(console.toString("UTF-8").contains("checked in"));

        // a wrong code: the server's message, and the other tabs stay locked
        checkIn(activity, "XYZ999");
        waitFor(() -> "签到失败".equals(text(activity, R.id.tv_show)));
        // The toast carries the server's own message for the rejected code.
        assertEquals("签到码错误", ShadowToast.getTextOfLatestToast());
        tapTab(activity, "讨论");
        // After the failed check-in, 讨论 still leaves the pager on page 0.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager_main)).getCurrentItem());
    }

    @Test
    public void barrageSendThenList() throws Exception {
        // eleven barrage of a classmate (user 2) in interaction 501 before this user opens the tab
        for (int i = 1; i <= 11; i++) {
            // Posted straight to the server over HTTP, outside the app. realname is sent
            // percent-encoded, and the content runs from b1 to b11.
            URL url = new URL(backend.url() + "/api/saveBarrage?userId=2&realname=%E6%9D%8E%E5%9B%9B&interactId=501&content=b" + i);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Each save must answer 200, so all eleven rows exist before the app asks for them.
            assertEquals(200, connection.getResponseCode());
            connection.disconnect();
        }
        setLocation(39.9042, 116.4074);
        MainActivity activity = startLocated();
        checkIn(activity, "ABC123");
        waitFor(() -> "签到成功".equals(text(activity, R.id.tv_show)));
        tapTab(activity, "弹幕");

        // the newest page, newest at the bottom; scrolling up brings the older one
        RecyclerView list = activity.findViewById(R.id.rv_list);
        // The first load brings a page of ten, the newest rows, with b11 last at index 9; with
        // eleven rows on the server, one older row remains.
        waitFor(() -> rows(list).size() == 10);
        assertEquals("b11", rows(list).get(9));
        // Scrolling to the top loads the older page; its single row, b1, goes in at index 0,
        // giving 11.
        list.scrollToPosition(0);
        waitFor(() -> rows(list).size() == 11);
        assertEquals("b1", rows(list).get(0));

        // an empty text is not sent; a sent one is appended at the bottom as the user's own
        TextView input = activity.findViewById(R.id.et_barrage);
        View send = activity.findViewById(R.id.iv_barrage_send);
        // Whitespace-only input is not sent, so only 老师好 goes out.
        input.setText("   ");
        send.performClick();
        input.setText("老师好");
        send.performClick();
        waitFor(() -> rows(list).contains("老师好"));
        // The list now holds the newest ten of the twelve rows: b3 to b11, then the new one. The
        // older b1 and b2 are no longer held.
        assertEquals(Arrays.asList("b3", "b4", "b5", "b6", "b7", "b8", "b9", "b10", "b11", "老师好"), rows(list));
        // The input is cleared after a successful send.
        assertEquals("", input.getText().toString());
    }

    /** the barrage rows the list shows, as contents */
    private static List<String> rows(RecyclerView list) {
        List<String> contents = new ArrayList<>();
        // Reads the adapter's data rather than the views, so rows that are off screen count too.
        for (BarrageModel.DataBean.RowsBean row : ((BarrageAdapter) list.getAdapter()).getData()) {
            contents.add(row.getContent());
        }
        return contents;
    }
}
