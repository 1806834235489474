/*
 * Drives the main screen through its three bottom tabs in one Robolectric run. A user is stored
 * through UserHelper before the activity is built, so the profile page has a name and school to
 * show. Every tap is followed by idling the main looper, so fragment changes and posted work
 * finish before the asserts. The run ends on the two-press exit path.
 */
package com.brasavia.college.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brasavia.college.R;
import com.brasavia.college.main.classroom.ClassRoomFragment;
import com.brasavia.college.main.study.StudyFragment;
import com.brasavia.college.main.user.MineFragment;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Tabs switch the page and the marked tab; the bar hides while the code field has focus; back twice exits. */
    @Test
    public void tabsSwitchAndBackTwiceExits() {
        // Set before the activity is built; the name and school are read back from the profile
        // page further down.
        UserBean user = new UserBean();
        user.setId("1");
        user.setRealname("张三");
        user.setSchool_name("第一师范学院");
        UserHelper.setUserBean(user);
        // setup() runs the lifecycle through resume, and visible() attaches the window; isShown()
        // is only true for views in an attached, visible hierarchy.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Flushes work posted to the main thread during startup before the first asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // Expected colours come from the same resources the activity uses, so the checks follow
        // any change to the palette.
        int select = activity.getResources().getColor(R.color.text_main_tab_select);
        int normal = activity.getResources().getColor(R.color.text_main_tab_normal);
        TextView classroom = activity.findViewById(R.id.tv_tab_classroom);
        TextView study = activity.findViewById(R.id.tv_tab_study);
        TextView mine = activity.findViewById(R.id.tv_tab_user);
        // The classroom page is the default: it is shown and its tab is in the selected colour.
        assertTrue(activity.findFragment(ClassRoomFragment.class).getView().isShown());
        assertEquals(select, classroom.getCurrentTextColor());

        study.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findFragment(StudyFragment.class).getView().isShown());
        assertFalse(activity.findFragment(ClassRoomFragment.class).getView().isShown());
        assertEquals(select, study.getCurrentTextColor());
        assertEquals(normal, classroom.getCurrentTextColor());
        // Index 1 of getCompoundDrawables is the top drawable, and the shadow reports which
        // resource it was loaded from. The study tab must now carry icon_study_s and the classroom
        // tab icon_class_n.
        assertEquals(R.mipmap.icon_study_s, shadowOf(study.getCompoundDrawables()[1]).getCreatedFromResId());
        assertEquals(R.mipmap.icon_class_n, shadowOf(classroom.getCompoundDrawables()[1]).getCreatedFromResId());

        mine.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View page = activity.findFragment(MineFragment.class).getView();
        assertTrue(page.isShown());
        assertEquals("张三", ((TextView) page.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("第一师范学院", ((TextView) page.findViewById(R.id.tv_school)).getText().toString());
        assertEquals(normal, study.getCurrentTextColor());

        // Back on the classroom page, the invite-code field is on screen and can take focus.
        classroom.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the group hides its views when the bar is laid out again
        activity.findViewById(R.id.et_invitate_code).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        // While the field has focus, the tab views report not shown; clearing focus brings them
        // back.
        assertFalse(classroom.isShown());
        activity.findViewById(R.id.et_invitate_code).clearFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(classroom.isShown());

        // The first back press only warns with a toast and keeps the activity. The second press
        // finishes it, with no clock advance between the two presses.
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
