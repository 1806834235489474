/*
 * Tests the hand-writing board with native graphics. They cover opening it from a subject
 * question, drawing and returning saved pages to the answer, the pen, eraser, undo and page-limit
 * rules, long-press clear on undo, and the answer screen's screenshot stored as a class note. Each
 * test runs against a ClassroomDevice started in setUp, whose web port and WebSocket URL are wired
 * into the app's config. Helpers open a question by posting a SwitchTabEvent, poll with waitFor
 * while draining the main looper, and draw with synthetic touch strokes whose colour is then
 * checked in the resulting bitmaps.
 */
package com.brasavia.college.inclass;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brasavia.college.R;
import com.brasavia.college.inclass.adapter.WhiteBoardAdapter;
import com.brasavia.college.inclass.fragment.AnswerFragment;
import com.brasavia.college.inclass.model.QuestionCmdBean;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.college.main.classroom.interactive.connect.NsConnectManger;
import com.brasavia.college.main.classroom.interactive.event.SwitchTabEvent;
import com.brasavia.college.main.study.classnote.ClassNote;
import com.brasavia.college.main.study.classnote.ClassNoteFolder;
import com.brasavia.college.main.study.classnote.ClassNoteHelper;
import com.brasavia.device.ClassroomDevice;
import com.brasavia.lib_common.config.DirPath;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_design.graffiti.PenToolBarView;
import com.brasavia.lib_design.graffiti.TouchView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Hand-writing on question images (SubjectRespondView -> HandWriteActivity -> back) and the answer
 * screen's screenshot into class notes, with the question images served by the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandWriteActivityTest {
    /**
     * Started afresh for each test and stopped in tearDown.
     */
    private ClassroomDevice device;

    @Before
    public void setUp() throws Exception {
        // Device log lines go to System.out here.
        device = new ClassroomDevice(0, 0, System.out);
        device.start();
        // As after connecting to the device: images come from its web port on the ws host.
        WebPathConfig.WEB_PORT = String.valueOf(device.webPort());
        // Points the connection's sender at the device's WebSocket URL, so traffic during the
        // tests reaches this device.
        NsConnectManger.getInstance().init(RuntimeEnvironment.getApplication()).getSender().setWsUrl(device.wsUrl());
        ClassRoomGlobal.getInstance().setCanSubmit(true);
        // The logged-in student; its id is later checked on the saved class note.
        UserBean user = new UserBean();
        user.setId("stu7");
        user.setRealname("Li Lei");
        UserHelper.setUserBean(user);
    }

    @After
    public void tearDown() {
        // Destroys the connection before stopping the device, the reverse of the setup order.
        NsConnectManger.getInstance().destroy();
        device.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, running queued main-looper tasks
        // each round because the app's callbacks run there. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the answer screen as a question command from the device does. */
    private Activity openQuestion(String json) throws Exception {
        Activity inClass = Robolectric.buildActivity(InClassActivity.class).setup().visible().get();
        // The question JSON is parsed into the bean the event carries; the target tab is named by
        // AnswerFragment's simple class name.
        EventBus.getDefault().post(new SwitchTabEvent(AnswerFragment.class.getSimpleName(),
                QuestionCmdBean.parseNewCmd(new JSONObject(json))));
        // The zoom RecyclerView appearing marks the answer fragment's layout as inflated.
        waitFor(() -> inClass.findViewById(R.id.mZoomRecyclerView) != null);
        return inClass;
    }

    /** A one-finger stroke across the middle of view, sent through the window as a finger would. */
    private static void stroke(Activity activity, View view) {
        // Events go through the decor view so the whole hierarchy, including the pager, handles
        // them as real touches.
        View root = activity.getWindow().getDecorView();
        // A frame, as a device draws between touches: it ends the pager's page scroll.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The stroke runs horizontally along the view's vertical centre, in window coordinates.
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // DOWN at 30% of the width, ten MOVEs 4% apart at 10 ms steps ending at 70%, then UP at
        // 70% after 120 ms. E.g. on a 1000 px wide view x goes 300, 340, ... 700.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() * 0.3f, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    at[0] + view.getWidth() * (0.3f + 0.04f * i), y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, at[0] + view.getWidth() * 0.7f, y, 0));
        // Runs redraws and callbacks queued by the touches before the caller inspects pixels.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean reddish(int pixel) {
        // Red must exceed both green and blue by more than 60; e.g. (200,100,100) passes,
        // (150,100,100) does not.
        return Color.red(pixel) > Color.green(pixel) + 60 && Color.red(pixel) > Color.blue(pixel) + 60;
    }

    @Test
    public void writingOnTheQuestionImageReturnsItAsAnAnswerImage() throws Exception {
        // A subject question with one image and one sub-question, sent by teacher1.
        Activity inClass = openQuestion("{\"sortid\":\"ra.savework\",\"questype\":\"subject\",\"workid\":\"hw1\","
                + "\"sender\":\"teacher1\",\"imgpaths\":[\"q2.png\"],\"questions\":[{\"quesid\":\"hw1q1\",\"order\":1,"
                + "\"questype\":\"subject\",\"quesgroup\":1}]}");
        // The write panel exists before it is shown, so both checks are needed.
        waitFor(() -> inClass.findViewById(R.id.rl_panel_write) != null && inClass.findViewById(R.id.rl_panel_write).isShown());
        inClass.findViewById(R.id.rl_panel_write).performClick();
        // The click starts the board for a result; Robolectric records the intent and request code
        // instead of launching it.
        ShadowActivity.IntentForResult started = shadowOf(inClass).getNextStartedActivityForResult();
        assertEquals(2003, started.requestCode);
        assertEquals(Collections.singletonList("http://127.0.0.1:" + device.webPort() + "/upload/teacher1/q2.png"),
                started.intent.getStringArrayListExtra("img_list"));

        // Built from the recorded intent so the board receives the same img_list.
        HandWriteActivity write = Robolectric.buildActivity(HandWriteActivity.class, started.intent).setup().visible().get();
        ViewPager pager = write.findViewById(R.id.view_pager);
        TouchView page = ((WhiteBoardAdapter) pager.getAdapter()).getViewArr().get(0);
        // The picture must be loaded before the unannotated bitmap is taken as the baseline.
        waitFor(() -> hasPicture(page));
        Bitmap blank = page.loadBitmap();
        stroke(write, page);
        write.findViewById(R.id.tv_write_confirm).performClick();
        // Confirming saves and finishes asynchronously, hence the wait.
        waitFor(write::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
        Intent data = shadowOf(write).getResultIntent();
        ArrayList<String> paths = data.getStringArrayListExtra(HandWriteActivity.IMAGE_KEY);
        assertEquals(1, paths.size());
        // Saved pages are written under the hand-write target directory.
        assertTrue(paths.get(0).startsWith(DirPath.getSaveHandWriteTargetDir()));
        Bitmap saved = BitmapFactory.decodeFile(paths.get(0));
        // The saved page holds the picture and the red stroke across its middle row.
        int x = saved.getWidth() / 2;
        int y = saved.getHeight() / 2;
        assertTrue(reddish(saved.getPixel(x, y)));
        // Comparing with the same point on the unannotated page shows the stroke changed it, not
        // just that the picture was already red there.
        assertNotEquals(blank.getPixel(blank.getWidth() / 2, blank.getHeight() / 2), saved.getPixel(x, y));

        // Feeds the board's result back to the class screen, as the system would for request 2003.
        shadowOf(inClass).receiveResult(started.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView answers = inClass.findViewById(R.id.rv_question_images);
        // The answer's image list now holds the one saved page and is visible.
        assertEquals(1, answers.getAdapter().getItemCount());
        assertTrue(answers.isShown());
    }

    private static boolean hasPicture(TouchView page) {
        // The page's content frame holds the picture's ImageView under the PaintView.
        ViewGroup content = (ViewGroup) page.getChildAt(0);
        return ((ImageView) content.getChildAt(0)).getDrawable() != null;
    }

    /**
     * Opens the board directly with an image list, the hand-write source type and maxPic, which
     * limits how many changed pages confirm accepts.
     */
    private static HandWriteActivity openBoard(ArrayList<String> pics, int maxPic) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HandWriteActivity.class)
                .putStringArrayListExtra("img_list", pics)
                .putExtra("from", HandWriteActivity.TYPE_FROM_HARDWRITE)
                .putExtra("maxPic", maxPic);
        return Robolectric.buildActivity(HandWriteActivity.class, intent).setup().visible().get();
    }

    @Test
    public void boardToolsPagesAndLimits() {
        // A question without images opens one blank page; close discards.
        HandWriteActivity blank = openBoard(new ArrayList<>(), 5);
        // An empty image list still yields one page.
        assertEquals(1, ((ViewPager) blank.findViewById(R.id.view_pager)).getAdapter().getCount());
        blank.findViewById(R.id.tv_write_confirm).performClick();
        assertEquals("当前没有批注", ShadowToast.getTextOfLatestToast());
        blank.findViewById(R.id.ll_close).performClick();
        assertTrue(blank.isFinishing());
        // Closing sets no OK result, so the caller gets RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(blank).getResultCode());

        // Two empty paths give two blank pages, with maxPic 1.
        HandWriteActivity write = openBoard(new ArrayList<>(Arrays.asList("", "")), 1);
        ViewPager pager = write.findViewById(R.id.view_pager);
        SparseArray<TouchView> pages = ((WhiteBoardAdapter) pager.getAdapter()).getViewArr();
        // Blue, large pen from the size dialog; the eraser takes the stroke off again.
        write.findViewById(R.id.pen_blue).performClick();
        // The size choice lives in a popup opened by the pen click, taken here as the
        // application's latest popup window.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.large).performClick();
        stroke(write, pages.get(0));
        int mid = pages.get(0).loadBitmap().getPixel(pages.get(0).getWidth() / 2, pages.get(0).getHeight() / 2);
        // Blue exceeding red by more than 60 at the centre shows the chosen pen colour reached the
        // page.
        assertTrue(Color.blue(mid) > Color.red(mid) + 60);
        write.findViewById(R.id.eraser).performClick();
        stroke(write, pages.get(0));
        // Erasing along the same path restores the page's white background at the centre.
        assertEquals(Color.WHITE, pages.get(0).loadBitmap().getPixel(pages.get(0).getWidth() / 2, pages.get(0).getHeight() / 2));
        write.findViewById(R.id.undo).performClick();
        // Next page; two changed pages exceed maxPic 1, and undo on the second brings it back.
        write.findViewById(R.id.next).performClick();
        // Lets the pager's page-change scroll finish before checking the current item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pager.getCurrentItem());
        write.findViewById(R.id.pen_red).performClick();
        stroke(write, pages.get(1));
        write.findViewById(R.id.tv_write_confirm).performClick();
        assertEquals("批注超过上限", ShadowToast.getTextOfLatestToast());
        // Undo acts on the current page only: page 1 loses its stroke while page 0 still counts as
        // changed.
        write.findViewById(R.id.undo).performClick();
        assertTrue(pages.get(0).isPanChange());
        assertFalse(pages.get(1).isPanChange());
    }

    @Test
    public void longPressOnUndoClearsWithoutAnUndo() {
        // One blank page; the toolbar listener is replaced to record which callback the press
        // fires.
        HandWriteActivity write = openBoard(new ArrayList<>(Collections.singletonList("")), 1);
        List<String> calls = new ArrayList<>();
        ((PenToolBarView) write.findViewById(R.id.pen_tool_bar)).setPenToolBarListener(new PenToolBarView.PenToolBarListener() {
            @Override
            public void onPenClick(String key, int size) {
            }

            @Override
            public void onEraserClick() {
            }

            @Override
            public void onUndoClick() {
                calls.add("undo");
            }

            @Override
            public void onClearClick() {
                calls.add("clear");
            }

            @Override
            public void onScreenShotClick() {
            }
        });
        // A finger held on undo past the long-press time, then lifted.
        View undo = write.findViewById(R.id.undo);
        long down = SystemClock.uptimeMillis();
        undo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing the looper clock a full second passes the long-press timeout while the finger
        // is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        undo.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one call: the long press fires clear, and lifting the finger afterwards fires no
        // undo.
        assertEquals(Collections.singletonList("clear"), calls);
    }

    @Test
    public void screenshotOfAnnotatedQuestionIsAClassNote() throws Exception {
        // Set before the question opens; the note later stores them as its teacher id and class
        // id.
        ClassRoomGlobal.getInstance().setTeaId("teacher1");
        ClassRoomGlobal.getInstance().setInClassTime("1700000000000");
        // A share question with one image and no sub-questions, which shows the pv_draw board.
        Activity inClass = openQuestion("{\"sortid\":\"ra.savework\",\"questype\":\"share\",\"workid\":\"hw2\","
                + "\"sender\":\"teacher1\",\"imgpaths\":[\"q1.png\"],\"questions\":[]}");
        View board = inClass.findViewById(R.id.pv_draw);
        waitFor(board::isShown);
        // Draws with the current pen; the final pixel check expects the stroke to be reddish.
        stroke(inClass, board);
        inClass.findViewById(R.id.screenshot).performClick();
        // ToastUtil.success shows its text in a coloured TextView.
        waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() instanceof TextView
                && "截图已保存至学习-学习笔记".equals(((TextView) ShadowToast.getLatestToast().getView()).getText().toString()));

        // The note is read as the first one in the first folder, so this test expects the note
        // store to start empty.
        List<ClassNoteFolder> folders = ClassNoteHelper.findAllFolder().blockingFirst();
        ClassNote note = folders.get(0).getClassNotes().get(0);
        assertEquals("stu7", note.getStuId());
        assertEquals("teacher1", note.getTeaId());
        assertEquals("1700000000000", note.getClassId());
        // The screenshot file lies under the shoot-screen directory.
        assertTrue(note.getLocalPath().startsWith(DirPath.getShootScreenDir()));
        // The question area with the red stroke across its middle.
        Bitmap shot = BitmapFactory.decodeFile(note.getLocalPath());
        assertTrue(reddish(shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2)));
    }
}
