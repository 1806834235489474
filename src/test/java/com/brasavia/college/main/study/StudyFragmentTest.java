/*
 * Tests of the 学习 tab's class-note list and the gallery a folder opens. note() writes a ClassNote
 * row through LitePal and, unless asked not to, a small PNG at the row's path. openStudy() builds
 * a fresh MainActivity, switches to the tab and waits for the refresh spinner to stop, after which
 * the tests read row texts by adapter position. NATIVE graphics mode lets bitmaps really be
 * encoded and drawn, which both the PNG files and whiteDotX need.
 */
package com.brasavia.college.main.study;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.brasavia.college.R;
import com.brasavia.college.main.MainActivity;
import com.brasavia.college.main.study.classnote.ClassNote;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_design.gallery.Gallery;
import com.brasavia.lib_design.gallery.ImageBrowseActivity;
import com.brasavia.lib_design.gallery.MultiImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 学习 tab's class notes, saved through ClassNote.save() as the screenshot jobs do, and the
 * gallery a folder opens. LitePal is used before any startup job has run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudyFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** the logged-in user, one per test: the database outlives a test */
    private String user;

    private void login(String id) {
        UserBean bean = new UserBean();
        bean.setId(id);
        bean.setRealname("张三"); // later tests' socket messages carry the name
        UserHelper.setUserBean(bean);
        user = id;
    }

    /**
     * Up to 250 rounds of 20 ms real sleep plus 20 ms of looper time, about 5 s. The condition is
     * checked again for the final assert.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** a note of the user at 2024-03-DAY HH:MM local time, with an image file unless missing */
    private String note(String classId, String teacher, int day, int hour, int minute, boolean missing) throws Exception {
        Calendar time = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the timestamp and file name depend only
        // on the given day, hour and minute in the local time zone.
        time.clear();
        time.set(2024, Calendar.MARCH, day, hour, minute);
        // Class id plus timestamp gives each note its own file, for example "c1-<millis>.png".
        File file = new File(app.getFilesDir(), classId + "-" + time.getTimeInMillis() + ".png");
        // A missing note still gets its row and path, but no file, so the list load finds it gone.
        if (!missing) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // An 8×6 PNG is enough to be a real, decodable image.
                Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        ClassNote note = new ClassNote();
        note.setLocalPath(file.getAbsolutePath());
        note.setStuId(user);
        note.setTimestamp(time.getTimeInMillis());
        note.setTeaName(teacher);
        note.setClassId(classId);
        assertTrue(note.save());
        return file.getAbsolutePath();
    }

    /** the 学习 tab of the main screen, once its list has loaded */
    private static StudyFragment openStudy() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        activity.findViewById(R.id.tv_tab_study).performClick();
        StudyFragment study = activity.findFragment(StudyFragment.class);
        SwipeRefreshLayout refresh = study.getView().findViewById(R.id.mSwipeRefreshLayout);
        waitFor(() -> !refresh.isRefreshing());
        return study;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Newest day first, one header per day, one folder per class; a note whose file is gone is deleted. */
    @Test
    public void notesGroupedByDayAndClass() throws Exception {
        login("801");
        StudyFragment study = openStudy();
        View page = study.getView();
        assertTrue(page.findViewById(R.id.ic_defult).isShown());

        note("c1", "王老师", 5, 9, 0, false);
        note("c1", "王老师", 5, 9, 40, false);
        note("c2", "李老师", 6, 14, 0, false);
        note("c2", "李老师", 6, 14, 20, true);
        note("c2", "李老师", 6, 14, 30, false);
        SwipeRefreshLayout refresh = page.findViewById(R.id.mSwipeRefreshLayout);
        // Marks the refresh as started, as a pull would, so the wait below ends only once the
        // reload has switched it off.
        refresh.setRefreshing(true);
        study.onRefresh(); // what the pull calls
        waitFor(() -> !refresh.isRefreshing());

        RecyclerView list = page.findViewById(R.id.mRecyclerView);
        assertTrue(list.isShown());
        assertFalse(page.findViewById(R.id.ic_defult).isShown());
        // Four rows: the day-6 header and its c2 folder, then the day-5 header and its c1 folder.
        // Headers come at positions 0 and 2.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("2024年3月6号", text(list, 0, R.id.tv_folder_title));
        assertEquals("授课教师：李老师", text(list, 1, R.id.tv_tea_name));
        // Three c2 notes were saved but the 14:20 one has no file, so the folder counts 2 and
        // spans 14:00 to 14:30.
        assertEquals("2张", text(list, 1, R.id.tv_image_count));
        assertEquals("14:00~14:30", text(list, 1, R.id.tv_time_span));
        assertEquals("2024年3月5号", text(list, 2, R.id.tv_folder_title));
        assertEquals("授课教师：王老师", text(list, 3, R.id.tv_tea_name));
        assertEquals("09:00~09:40", text(list, 3, R.id.tv_time_span));
        // Five rows were saved for user 801 and one is deleted on load, which leaves 4.
        assertEquals(4, LitePal.where("stuId = ?", user).find(ClassNote.class).size());
    }

    /** A folder opens the gallery at its oldest image; turning the page moves the indicator's dot. */
    @Test
    public void folderOpensGallery() throws Exception {
        login("802");
        String first = note("c3", "赵老师", 7, 8, 0, false);
        String second = note("c3", "赵老师", 7, 8, 30, false);
        RecyclerView list = openStudy().getView().findViewById(R.id.mRecyclerView);
        // Position 0 is the day header and 1 is the c3 folder.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageBrowseActivity.class.getName(), intent.getComponent().getClassName());
        List<String> paths = new ArrayList<>();
        for (MultiImage image : intent.<MultiImage>getParcelableArrayListExtra(Gallery.KEY_IMAGES)) {
            paths.add(image.getOPath());
        }
        // The 8:00 note comes before the 8:30 one, so the gallery's images run oldest first.
        assertEquals(Arrays.asList(first, second), paths);

        ImageBrowseActivity gallery = Robolectric.buildActivity(ImageBrowseActivity.class, intent).setup().visible().get();
        ViewPager pager = gallery.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // Waits for the first page's image to be set, since it loads after the activity is shown.
        waitFor(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        View dots = gallery.findViewById(R.id.magic_indicator);
        int before = whiteDotX(dots);
        pager.setCurrentItem(1); // the page a swipe turns to
        // Runs the queued page-change work so the indicator is redrawn before it is sampled.
        shadowOf(Looper.getMainLooper()).idle();
        // before >= 0 makes sure a white dot was found at all, so a view with no dot cannot pass.
        assertTrue(before >= 0 && whiteDotX(dots) > before);
    }

    /** x of the indicator's current (white) dot */
    private static int whiteDotX(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            if (bitmap.getPixel(x, bitmap.getHeight() / 2) == 0xFFFFFFFF) {
                return x;
            }
        }
        return -1;
    }
}
