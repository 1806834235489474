/*
 * Drives the in-class answer screen end to end under Robolectric. Each test starts a
 * ClassroomDevice that logs to an in-memory console, connects to it through NsConnectHelper and
 * opens InClassActivity. It then pushes question or control JSON with device.send and checks what
 * came back through device.received(). The device's network threads and the main looper run
 * together through waitFor and idle, which sleep real time and idle the shadow looper in 20 ms
 * steps. setUp stores a logged-in user before any screen is built. tearDown destroys the activity
 * before closing the connection and the device, and the last two tests build the tab adapter and
 * the bottom dialog without any connection.
 */
package com.brasavia.college.inclass.fragment;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.college.R;
import com.brasavia.college.inclass.InClassActivity;
import com.brasavia.college.inclass.WebPathConfig;
import com.brasavia.college.inclass.adapter.CustomNavigatorAdapter;
import com.brasavia.college.inclass.view.BottomSelectDialog;
import com.brasavia.college.inclass.view.MyPagerTitleView;
import com.brasavia.college.inclass.view.group_select.GroupSelectDialog;
import com.brasavia.college.main.classroom.interactive.connect.NsConnectHelper;
import com.brasavia.device.ClassroomDevice;
import com.brasavia.lib_common.multicast.DeviceFindWithIpListModel;
import com.brasavia.lib_common.multicast.MultiCastHelper;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.GsonUtil;
import com.brasavia.lib_design.widget.CommonDialog;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Questions sent from the classroom device stand-in, answered and submitted in the class screen. */
@RunWith(RobolectricTestRunner.class)
public class AnswerFragmentTest {
    /**
     * A single choice question w1q1 with four options, group 1, key "C" and one image. Other tests
     * derive variants by replacing "\"workid\"", which puts the new key just before workid, or by
     * removing the whole workid pair with its comma so the JSON stays valid.
     */
    private static final String CHOICE = "{\"type\":\"cls\",\"sortid\":\"ra.savework\",\"questype\":\"choice\",\"workid\":\"w1\","
            + "\"workname\":\"Circles\",\"createdtime\":1,\"imgpaths\":[\"q1.png\"],\"questions\":[{\"quesid\":\"w1q1\","
            + "\"order\":1,\"questype\":\"choice\",\"optionscount\":4,\"quesgroup\":1,\"answer\":\"C\",\"questionName\":\"Q\"}]}";
    /**
     * Robolectric's application context, used for the activity intent and the tab adapter.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the device's log. openQuestion polls it for "subscribed" to know the connection is up.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private ClassroomDevice device;
    /**
     * Set only by openQuestion, so it stays null in tests that never open the class screen, which
     * tearDown checks.
     */
    private ActivityController<InClassActivity> inClass;

    @Before
    public void setUp() throws Exception {
        // The print stream autoflushes, so each logged line is in console as soon as the device
        // writes it, which is what the polling relies on.
        device = new ClassroomDevice(0, 0, new PrintStream(console, true, "UTF-8"));
        device.start();
        UserBean user = new UserBean();
        user.setId("1");
        user.setRealname("张三");
        // The class screen reads the current user from UserHelper, so the user is stored before
        // any screen or connection exists.
        UserHelper.setUserBean(user);
    }

    @After
    public void tearDown() {
        if (inClass != null) {
            inClass.pause().stop().destroy(); // off the event bus, so the next test's question reaches only its own screen
        }
        // The connection is closed only after the screen is gone, and the device is stopped last.
        NsConnectHelper.getInstance().destroyConnect();
        device.stop();
    }

    /**
     * The condition is checked before each round, so an already true condition costs no sleep. It
     * gets at most 250 rounds of 20 ms sleep plus 20 ms of looper time, about 5 s of wall time,
     * before the final assert fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the app run for ms, in steps, as its looper and its background threads do. */
    private static void idle(int ms) throws InterruptedException {
        // Integer division sets the number of rounds. For example, 3000 ms gives 150 rounds of 20
        // ms, and anything under 20 ms gives none.
        for (int i = 0; i < ms / 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Connects as a tap on the device's row does, opens the class screen and sends the question. */
    private InClassActivity openQuestion(String question) throws Exception {
        // The device's announcement JSON is turned into the same model that discovery produces and
        // connected as a tapped row would be. Waiting for "subscribed" makes sure the link is up
        // before the screen opens and the question goes out.
        NsConnectHelper.getInstance().connectLightClass(MultiCastHelper.convert(
                GsonUtil.json2Bean(device.announcement(), DeviceFindWithIpListModel.class)));
        waitFor(() -> console.toString().contains("subscribed"));
        // setup() runs create, start and resume, so the screen is live before the question is
        // sent.
        inClass = Robolectric.buildActivity(InClassActivity.class, new Intent(app, InClassActivity.class)).setup();
        InClassActivity activity = inClass.get();
        device.send(question);
        // The null check comes first because the submit button only exists once the question has
        // been drawn.
        waitFor(() -> activity.findViewById(R.id.btn_submit) != null && activity.findViewById(R.id.btn_submit).isShown());
        return activity;
    }

    /**
     * Collects CheckBoxes depth first in layout order, so index 0 is the first option. A view that
     * is neither a CheckBox nor a ViewGroup adds nothing.
     */
    private static List<CheckBox> boxes(View root) {
        List<CheckBox> list = new ArrayList<>();
        if (root instanceof CheckBox) {
            list.add((CheckBox) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                list.addAll(boxes(((ViewGroup) root).getChildAt(i)));
            }
        }
        return list;
    }

    @Test
    public void choiceAnsweredAndSubmittedReachesTheDevice() throws Exception {
        InClassActivity activity = openQuestion(CHOICE);
        TextView submit = activity.findViewById(R.id.btn_submit);
        // With no box ticked, submit only shows the answer-first toast and opens no confirm
        // dialog.
        submit.performClick();
        assertEquals("请先答题后再提交!", ShadowToast.getTextOfLatestToast());
        List<CheckBox> boxes = boxes(activity.findViewById(R.id.rl_box_group));
        assertEquals(4, boxes.size());
        // Ticking indexes 0 and 2 picks options A and C, which the payload carries joined as
        // "A,C".
        boxes.get(0).performClick();
        boxes.get(2).performClick();
        submit.performClick();
        // The latest dialog after a ticked submit is the confirm dialog, and its confirm button
        // sends the answer.
        CommonDialog confirm = (CommonDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirm).performClick();
        waitFor(() -> device.received().stream().anyMatch(s -> s.contains("ra.saveworkanswer")));
        String sent = device.received().stream().filter(s -> s.contains("ra.saveworkanswer")).findFirst().get();
        assertTrue(sent, sent.contains("A,C"));
        // The button's label changes to the submitted text once the send completes.
        waitFor(() -> "已提交".equals(submit.getText().toString()));
    }

    @Test
    public void submittingAfterEndQuestionIsRefused() throws Exception {
        InClassActivity activity = openQuestion(CHOICE);
        boxes(activity.findViewById(R.id.rl_box_group)).get(2).performClick();
        // endquestion for the same workid w1 ends answering on this screen.
        device.send("{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"endquestion\",\"workid\":\"w1\"}");
        TextView submit = activity.findViewById(R.id.btn_submit);
        waitFor(() -> "已结束".equals(submit.getText().toString()));
        submit.performClick();
        assertEquals("已经结束答题,无法继续作答哦!", ShadowToast.getTextOfLatestToast());
        // Gives any stray send 300 ms to reach the device before checking that none arrived.
        Thread.sleep(300);
        assertTrue(device.received().stream().noneMatch(s -> s.contains("ra.saveworkanswer")));
    }

    /** A judge answer goes as "1"/"0", a blank URL-encoded with its group, a raised hand as 1; endquestion marks them. */
    @Test
    public void judgeAndBlankAnswersReachTheDeviceAndAreMarkedAtTheEnd() throws Exception {
        // Judge question j1 has key "1", and blank question f1 in group 2 has a URL-encoded key.
        InClassActivity activity = openQuestion("{\"type\":\"cls\",\"sortid\":\"ra.savework\",\"questype\":\"judge\",\"workid\":\"w4\","
                + "\"createdtime\":1,\"questions\":[{\"quesid\":\"j1\",\"order\":1,\"questype\":\"judge\",\"answer\":\"1\"},"
                + "{\"quesid\":\"f1\",\"order\":2,\"questype\":\"blankfilling\",\"quesgroup\":2,\"answer\":\"%E7%BA%A2\"}]}");
        // Choosing rad_error sends the judge answer as "0". The raise-hands button sets raiseHands
        // to 1 on this question only, while the blank question goes with 0.
        activity.findViewById(R.id.rad_error).performClick();
        activity.findViewById(R.id.btn_raiseHands).performClick();
        ((TextView) activity.findViewById(R.id.et_fill_blank)).setText("红");
        activity.findViewById(R.id.btn_submit).performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm).performClick();
        waitFor(() -> device.received().stream().anyMatch(s -> s.contains("ra.saveworkanswer")));
        String sent = device.received().stream().filter(s -> s.contains("ra.saveworkanswer")).findFirst().get();
        assertTrue(sent, sent.contains("{\"answer\":\"0\",\"raiseHands\":1,\"quesid\":\"j1\""));
        // The assertion matches the exact field order of the serialized question, so any change in
        // that order breaks it.
        assertTrue(sent, sent.contains("{\"answer\":\"%E7%BA%A2\",\"raiseHands\":0,\"quesid\":\"f1\",\"questype\":\"blankfilling\","
                + "\"order\":2,\"imgpaths\":[],\"quesgroup\":2}"));
        device.send("{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"endquestion\",\"workid\":\"w4\"}");
        // After endquestion the judge answer "0" differs from key "1" and the blank answer equals
        // its key, so both the wrong mark and the right mark must show.
        waitFor(() -> activity.findViewById(R.id.imv_result).isShown());
        assertTrue(activity.findViewById(R.id.imv_right_result).isShown() && activity.findViewById(R.id.imv_error_result).isShown());
    }

    /** A grouped question is not sent until a group is chosen; the chosen group goes with the answer. */
    @Test
    public void groupedQuestionNeedsAGroupWhichGoesWithTheAnswer() throws Exception {
        // A question with stugroup opens the group dialog on its own.
        InClassActivity activity = openQuestion(CHOICE.replace("\"workid\"", "\"stugroup\":4,\"workid\""));
        GroupSelectDialog groups = (GroupSelectDialog) ShadowDialog.getLatestDialog();
        // Dismissing the dialog here makes the later submit bring it back.
        groups.dismiss();
        boxes(activity.findViewById(R.id.rl_box_group)).get(1).performClick();
        activity.findViewById(R.id.btn_submit).performClick();
        // Runs the main looper's pending work before checking that submit reshowed the group
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(groups.isShowing());
        RecyclerView list = groups.findViewById(R.id.rv_group);
        // Row position 1 is the second group. It shows as the second group's label and is sent as
        // "groupindex":1, so the index sent counts from 0.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        groups.findViewById(R.id.tv_sure).performClick();
        assertEquals("第2组", ((TextView) activity.findViewById(R.id.tv_group)).getText().toString());
        // Choosing a group alone sends nothing, and the answer waits for submit and confirm.
        assertTrue(device.received().stream().noneMatch(s -> s.contains("ra.saveworkanswer")));
        activity.findViewById(R.id.btn_submit).performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm).performClick();
        waitFor(() -> device.received().stream().anyMatch(s -> s.contains("\"groupindex\":1")));
    }

    /** With lookEachOther set, the classmates' answers the device sends are shown once this student has submitted. */
    @Test
    public void classmatesAnswersShownAfterSubmitting() throws Exception {
        // lookEachOther set to 1 lets this student see classmates' answers after submitting.
        InClassActivity activity = openQuestion(CHOICE.replace("\"workid\"", "\"lookEachOther\":1,\"workid\""));
        device.send("{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"sendAnswerInfo\",\"args\":{\"workid\":\"w1\","
                + "\"answers\":[{\"userid\":\"2\",\"username\":\"%E6%9D%8E%E5%9B%9B\",\"answers\":[{\"imgpaths\":[\"a1.png\"]}]}]}}");
        RecyclerView classmates = activity.findViewById(R.id.rv_student);
        // The list's adapter fills with the one classmate while the list itself stays hidden.
        waitFor(() -> classmates.getAdapter().getItemCount() == 1);
        assertFalse(classmates.isShown());
        boxes(activity.findViewById(R.id.rl_box_group)).get(2).performClick();
        activity.findViewById(R.id.btn_submit).performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm).performClick();
        // After submitting, the list shows with exactly one row.
        waitFor(() -> classmates.isShown() && classmates.getChildCount() == 1);
        assertEquals("李四", ((TextView) classmates.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertTrue(activity.findViewById(R.id.img_stu).isShown());
    }

    /** Records what a subscriber throws while handling an event. */
    public static class SubscriberFailures {
        /**
         * Filled by EventBus on whichever thread posted the failing event. The test reads it only
         * after waitFor has settled.
         */
        final List<Throwable> thrown = new ArrayList<>();

        @Subscribe
        public void onFailure(SubscriberExceptionEvent event) {
            // EventBus posts a SubscriberExceptionEvent when a subscriber method throws, so every
            // exception raised by the screen's handlers lands here.
            thrown.add(event.throwable);
        }
    }

    /**
     * A question without a workid opens an empty answer screen that outlasts going away and back and
     * whose submit does nothing; classmates' answers sent before any question are ignored, the next
     * question shows, and an empty command keeps it.
     */
    @Test
    public void commandsWithoutAWorkidLeaveTheAnswerScreenWorking() throws Exception {
        SubscriberFailures failures = new SubscriberFailures();
        // Registered on the default bus before the screen opens, and removed in finally so it does
        // not stay subscribed for later tests.
        EventBus.getDefault().register(failures);
        try {
            // The question carries no workid, so the screen opens with no answer content.
            InClassActivity activity = openQuestion(CHOICE.replace("\"workid\":\"w1\",", ""));
            inClass.pause().resume(); // the student leaves the app and comes back
            // Submitting on this empty screen must not throw, and the failures list checks that.
            activity.findViewById(R.id.btn_submit).performClick();
            // Classmates' answers for w1 arrive before any w1 question exists and must be ignored
            // without error.
            device.send("{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"sendAnswerInfo\",\"args\":{\"workid\":\"w1\","
                    + "\"answers\":[{\"userid\":\"2\",\"username\":\"%E6%9D%8E%E5%9B%9B\",\"answers\":[]}]}}");
            device.send(CHOICE);
            waitFor(() -> activity.findViewById(R.id.rl_box_group) != null && boxes(activity.findViewById(R.id.rl_box_group)).size() == 4);
            // The list is the assertion message, so a failure prints what was thrown.
            assertTrue(failures.thrown.toString(), failures.thrown.isEmpty());
            // A null update is the empty command, and the four option boxes must still be there
            // afterwards.
            activity.findFragment(AnswerFragment.class).notifyDataChanged(null);
            waitFor(() -> activity.findViewById(R.id.rl_box_group) != null && boxes(activity.findViewById(R.id.rl_box_group)).size() == 4);
        } finally {
            EventBus.getDefault().unregister(failures);
        }
    }

    /** A question image that fails is retried in its row only until that row shows the next question's image. */
    @Test
    public void failedImageIsNotRetriedIntoTheNextQuestionsRow() throws Exception {
        // WEB_PORT is static, so the old value is saved and restored in finally. Meanwhile image
        // URLs point at the device's web server.
        String port = WebPathConfig.WEB_PORT;
        WebPathConfig.WEB_PORT = String.valueOf(device.webPort());
        try {
            String question = CHOICE.replace("\"workid\"", "\"sender\":\"teacher1\",\"workid\"")
                    .replace("[\"q1.png\"]", "[\"q1.png\",\"q2.png\"]");
            // Image names the device does not serve make the first question's image loads fail and
            // trigger the retry toast.
            InClassActivity activity = openQuestion(question.replace("q1.png", "gone1.png").replace("q2.png", "gone2.png"));
            waitFor(() -> ShadowToast.showedToast("尝试重新加载图片"));
            idle(200);
            // Clears the toasts seen so far, so only retry toasts shown after the next question
            // count.
            ShadowToast.reset();
            // Replacing "w1" also turns quesid w1q1 into w2q1, and two options give two boxes,
            // which marks when the new question is drawn.
            device.send(question.replace("w1", "w2").replace("\"optionscount\":4", "\"optionscount\":2"));
            waitFor(() -> boxes(activity.findViewById(R.id.rl_box_group)).size() == 2);
            // 150 rounds of 20 ms, enough time for a retry of the old failed rows to show its
            // toast if one were still scheduled.
            idle(3000);
            assertFalse(ShadowToast.showedToast("尝试重新加载图片"));
        } finally {
            WebPathConfig.WEB_PORT = port;
        }
    }

    /** The question tabs are named from each command's workname (one without it is numbered) and drawn in the set colours. */
    @Test
    public void questionTabWithoutAWorknameIsNumbered() {
        // The second command has no workname. The third constructor argument is passed as null.
        CustomNavigatorAdapter tabs = new CustomNavigatorAdapter(new CommonNavigator(app),
                Arrays.asList("{\"workid\":\"w1\",\"workname\":\"Circles\"}", "{\"workid\":\"w2\"}"), null);
        assertEquals("Circles", ((TextView) tabs.getTitleView(app, 0)).getText().toString());
        // The tab at index 1 is numbered index plus one, so it shows the label for question 2.
        assertEquals("题目2", ((TextView) tabs.getTitleView(app, 1)).getText().toString());
        MyPagerTitleView title = (MyPagerTitleView) tabs.getTitleView(app, 0);
        // Deselecting sets the deselected colour, which must be the opaque value 0xFF0299FF.
        title.onDeselected(0, 2);
        assertEquals(0xFF0299FF, title.getCurrentTextColor());
    }

    /** A row of the photo source dialog built disabled cannot be picked; an enabled one can. */
    @Test
    public void disabledRowOfTheSourceDialogCannotBePicked() {
        List<String> picked = new ArrayList<>();
        // A plain Activity hosts the dialog. The photo row is built with false, and the album row
        // uses the constructor without a flag.
        BottomSelectDialog dialog = new BottomSelectDialog(Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                (position, name) -> picked.add(name), Arrays.asList(
                new BottomSelectDialog.DialogItemBean(R.string.dialog_image_select_from_photo, false),
                new BottomSelectDialog.DialogItemBean(R.string.dialog_image_select_from_album)));
        dialog.show();
        ViewGroup rows = dialog.findViewById(R.id.ll_content);
        // Clicking the disabled row leaves the dialog open and never calls the listener.
        rows.getChildAt(0).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(picked.isEmpty());
        rows.getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        // Picking the enabled row dismisses the dialog and passes the row's string resource text
        // to the listener.
        assertEquals(Arrays.asList("从相册选择"), picked);
    }
}
