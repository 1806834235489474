/*
 * Tests binding a school and name after login, and the school search screen, against a backend
 * started per test from the seed file with its log on System.out. The bind test logs in as the
 * seed user without a school and checks that the form refuses first without a school, then without
 * a name. It feeds the search screen's pick back through receiveResult and waits for MainActivity.
 * The search tests page and filter the list, and the last one swaps RxJava's computation and io
 * schedulers for TestSchedulers, so the pause after typing and the start of requests move only
 * when the test advances them.
 */
package com.brasavia.college.login.school;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.backend.BackendServer;
import com.brasavia.college.R;
import com.brasavia.college.login.LoginActivity;
import com.brasavia.college.login.LoginConstant;
import com.brasavia.college.login.view.InputView;
import com.brasavia.college.login.school.adapter.SearchSchoolAdapter;
import com.brasavia.college.main.MainActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static com.brasavia.college.login.LoginFragmentTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Binding school and name (seed user 13800000002 has none), and the school search (25 schools). */
@RunWith(RobolectricTestRunner.class)
public class BindSchoolFragmentTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // SPUtils keeps its store across tests
        SPUtils.getInstance("COLLEGE").clear(true);
        UserHelper.setUserBean(null);
        backend = new BackendServer(0, "stubs/backend/seed.json", System.out);
        backend.start();
        HttpPath.setUrl(backend.url());
    }

    @After
    public void tearDown() {
        backend.stop();
        SPUtils.getInstance("COLLEGE").clear(true);
    }

    @Test
    public void bindSchoolAndNameThenOpenMain() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup().visible();
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.et_nameInput)).setText("13800000002");
        ((EditText) activity.findViewById(R.id.et_pwdInput)).setText("123456");
        activity.findViewById(R.id.tv_Login).performClick();
        waitUntil(() -> activity.findFragment(BindSchoolFragment.class) != null);
        View form = activity.findFragment(BindSchoolFragment.class).getView();

        // Submitting with no school shows the input_school toast.
        form.findViewById(R.id.tv_login).performClick();
        assertEquals(activity.getString(R.string.input_school), ShadowToast.getTextOfLatestToast());
        // The overlay on the school input opens SearchSchoolActivity for a result instead of
        // taking typed text.
        form.findViewById(R.id.view_intercept_school).performClick();
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchSchoolActivity.class.getName(), search.intent.getComponent().getClassName());
        // the search screen's pick comes back as its result
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, new Intent()
                .putExtra(LoginConstant.KEY_SCHOOL_ID, "12").putExtra(LoginConstant.KEY_SCHOOL_NAME, "长河师范学院"));
        // The returned name fills the school input, and the returned id "12" is what later becomes
        // the stored school id.
        assertEquals("长河师范学院", ((InputView) form.findViewById(R.id.iv_school_input)).getText());
        form.findViewById(R.id.tv_login).performClick();
        assertEquals(activity.getString(R.string.input_name), ShadowToast.getTextOfLatestToast());

        ((InputView) form.findViewById(R.id.iv_name_input)).setText("李四");
        form.findViewById(R.id.tv_login).performClick();
        // A valid form finishes the login screen and starts MainActivity, with the stored user
        // taking the bound school and name.
        waitUntil(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2", UserHelper.getUId());
        assertEquals("12", UserHelper.getSchoolId());
        assertEquals("李四", UserHelper.getRealname());
        assertEquals("长河师范学院", UserHelper.getUserBean().getSchool_name());
        // The controller is local to this test, so the screen is destroyed here rather than in
        // tearDown.
        controller.pause().stop().destroy();
    }

    @Test
    public void searchPagesFiltersAndReturnsThePick() throws Exception {
        ActivityController<SearchSchoolActivity> controller = Robolectric.buildActivity(SearchSchoolActivity.class).setup().visible();
        SearchSchoolActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.rv_school_list);
        SearchSchoolAdapter adapter = (SearchSchoolAdapter) list.getAdapter();
        // The first page loads 20 schools.
        waitUntil(() -> adapter.getData().size() == 20);
        // showing the end of the list loads the next page
        list.scrollToPosition(20);
        // Gives the scroll 100 ms of looper time so the end of the list is reached and the next
        // page requested. 20 plus the remaining 5 gives all 25.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitUntil(() -> adapter.getData().size() == 25);

        ((TextView) activity.findViewById(R.id.edt_search_input)).setText("师范");
        // The keyword narrows the list to 4 schools.
        waitUntil(() -> adapter.getData().size() == 4);
        // Lets the list lay out its rows, so a view holder exists for position 2, the third row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(activity.isFinishing());
        // Picking a row finishes the screen with RESULT_OK and the school's id and name as extras.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("12", shadowOf(activity).getResultIntent().getStringExtra(LoginConstant.KEY_SCHOOL_ID));
        assertEquals("长河师范学院", shadowOf(activity).getResultIntent().getStringExtra(LoginConstant.KEY_SCHOOL_NAME));
        controller.pause().stop().destroy();

        // cancel returns nothing
        SearchSchoolActivity cancelled = Robolectric.buildActivity(SearchSchoolActivity.class).setup().get();
        cancelled.findViewById(R.id.tv_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertNull(shadowOf(cancelled).getResultIntent());
    }

    @Test
    public void searchTypedWhileTheLastOneRunsListsTheNewKeyword() throws Exception {
        // the clocks of the search box's pause and of the requests' start, moved by the test
        TestScheduler typing = new TestScheduler();
        TestScheduler requests = new TestScheduler();
        // Both handlers must be set before the activity is built so its chains pick up the test
        // schedulers. Passing null in finally restores RxJava's default schedulers for later
        // tests.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> typing);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> requests);
        ActivityController<SearchSchoolActivity> controller = Robolectric.buildActivity(SearchSchoolActivity.class).setup().visible();
        try {
            SearchSchoolActivity activity = controller.get();
            SearchSchoolAdapter adapter = (SearchSchoolAdapter) ((RecyclerView) activity.findViewById(R.id.rv_school_list)).getAdapter();
            // the opening search (every school) is sent, and still runs when 师范 is typed
            typing.advanceTimeBy(200, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            ((TextView) activity.findViewById(R.id.edt_search_input)).setText("师范");
            typing.advanceTimeBy(200, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            // Starts both queued requests at once, the opening search and the keyword search.
            requests.triggerActions();
            waitUntil(() -> adapter.getData().size() == 4);
            // Waits a further 500 ms so that a late reply to the opening search, if it came, would
            // have replaced the list. The list must still hold the 4 keyword results.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4, adapter.getData().size());
            assertEquals("长河师范学院", adapter.getData().get(2).getSchool_name());
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
            RxJavaPlugins.setIoSchedulerHandler(null);
            controller.pause().stop().destroy();
        }
    }
}
