/*
 * Tests the shared CommonDialog, CommonLoadView, CommonProgressView and WaterRippleView on a
 * visible Robolectric activity. held reads, by reflection, the private static lists these classes
 * keep their shown instances in, so tests can check that entries are dropped. tearDown empties
 * both overlay lists and destroys the activity unless a test already did, so static state doesn't
 * carry over into the next test.
 */
package com.brasavia.lib_design.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brasavia.lib_design.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shared dialog and overlays: the static lists they keep let go of what is gone, the load
 * overlay's cancel prompt, and the ripple's rings.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonWidgetTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own created, resumed
     * and visible activity.
     */
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup().visible();

    @After
    public void tearDown() {
        // The static lists outlive any one activity, so they are emptied after each test.
        CommonLoadView.removeAll();
        CommonProgressView.removeAll();
        // Skipped when the test has already destroyed the activity itself.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** The private static list a widget class keeps its shown instances in. */
    private static List<?> held(Class<?> type, String field) throws Exception {
        // The field is static, so get takes null. The name must match the class's own field, or
        // getDeclaredField throws NoSuchFieldException.
        Field list = type.getDeclaredField(field);
        list.setAccessible(true);
        return (List<?>) list.get(null);
    }

    private static void tap(View view) {
        // Down and up at the same point 80 ms apart make a tap. The idle then runs whatever the
        // tap posted.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogLeavesTheListWhenItsActivityIsDestroyed() throws Exception {
        CommonDialog dialog = CommonDialog.show(controller.get(), "提示");
        assertTrue(held(CommonDialog.class, "dialogList").contains(dialog));
        // The token is taken before destroy, because the windows to close are looked up by it.
        IBinder token = controller.get().getWindow().getAttributes().token;
        controller.pause().stop().destroy();
        // As a device closes the windows an activity leaves at its destroy (Robolectric's destroy
        // removes only the activity's own window): WindowManagerGlobal.closeAll(token, ...).
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        windows.getClass().getMethod("closeAll", IBinder.class, String.class, String.class)
                .invoke(windows, token, "Activity", "Activity");
        // The idle runs the dismissal callbacks posted by closeAll; after that the dialog must be
        // gone from dialogList.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(held(CommonDialog.class, "dialogList").contains(dialog));
    }

    @Test
    public void tapOnLoadViewAsksToCancelAndConfirmingRemovesIt() throws Exception {
        // A one-element array lets the lambda count calls to the cancel callback.
        int[] cancelled = {0};
        CommonLoadView loadView = CommonLoadView.show(controller.get(), "加载中", () -> cancelled[0]++);
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertEquals(content, loadView.getParent());

        // A tap doesn't remove the overlay; it opens a CommonDialog asking for confirmation.
        tap(loadView);
        CommonDialog prompt = (CommonDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        // Confirming must call the cancel callback once, detach the overlay and remove it from
        // loadViews.
        prompt.findViewById(R.id.confirm).performClick();

        assertEquals(1, cancelled[0]);
        assertNull(loadView.getParent());
        assertFalse(held(CommonLoadView.class, "loadViews").contains(loadView));
    }

    @Test
    public void confirmedCancelRemovesTheProgressViewFromTheList() throws Exception {
        int[] cancelled = {0};
        CommonProgressView progressView = CommonProgressView.show(controller.get(), "正在下载...", () -> cancelled[0]++);
        // The progress overlay responds to performClick, so no touch events are needed here.
        progressView.performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm).performClick();

        assertEquals(1, cancelled[0]);
        assertNull(progressView.getParent());
        // CommonProgressView's list field is also named loadViews.
        assertFalse(held(CommonProgressView.class, "loadViews").contains(progressView));
    }

    @Test
    public void rippleDropsFadedRings() {
        WaterRippleView ripple = new WaterRippleView(controller.get());
        int[] circles = {0};
        // The canvas subclass only counts drawCircle calls; the small bitmap exists just to back
        // the canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                circles[0]++;
            }
        };
        // A ring fades in (100 - 60) dp frames and a new one starts every third of that: the
        // centre circle and at most four rings per frame, however long it runs.
        for (int frame = 0; frame < 2000; frame++) {
            // The counter is reset each frame, so the bound of five applies per frame.
            circles[0] = 0;
            // onDraw is called directly, with no layout. 2000 frames run far past one ring's
            // lifetime, so faded rings must be dropped for the count to stay bounded.
            ripple.onDraw(canvas);
            assertTrue("frame " + frame + " drew " + circles[0], circles[0] <= 5);
        }
    }
}
