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
import com.brasavia.college.inclass.view.group_select.GroupSelectDialog;
import com.brasavia.college.main.classroom.interactive.connect.NsConnectHelper;
import com.brasavia.device.ClassroomDevice;
import com.brasavia.lib_common.multicast.DeviceFindWithIpListModel;
import com.brasavia.lib_common.multicast.MultiCastHelper;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.GsonUtil;
import com.brasavia.lib_design.widget.CommonDialog;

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
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Questions sent from the classroom device stand-in, answered and submitted in the class screen. */
@RunWith(RobolectricTestRunner.class)
public class AnswerFragmentTest {
    private static final String CHOICE = "{\"type\":\"cls\",\"sortid\":\"ra.savework\",\"questype\":\"choice\",\"workid\":\"w1\","
            + "\"workname\":\"Circles\",\"createdtime\":1,\"imgpaths\":[\"q1.png\"],\"questions\":[{\"quesid\":\"w1q1\","
            + "\"order\":1,\"questype\":\"choice\",\"optionscount\":4,\"quesgroup\":1,\"answer\":\"C\",\"questionName\":\"Q\"}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private ClassroomDevice device;
    private ActivityController<InClassActivity> inClass;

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
        if (inClass != null) {
            inClass.pause().stop().destroy(); // off the event bus, so the next test's question reaches only its own screen
        }
        NsConnectHelper.getInstance().destroyConnect();
        device.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Connects as a tap on the device's row does, opens the class screen and sends the question. */
    private InClassActivity openQuestion(String question) throws Exception {
        NsConnectHelper.getInstance().connectLightClass(MultiCastHelper.convert(
                GsonUtil.json2Bean(device.announcement(), DeviceFindWithIpListModel.class)));
        waitFor(() -> console.toString().contains("subscribed"));
        inClass = Robolectric.buildActivity(InClassActivity.class, new Intent(app, InClassActivity.class)).setup();
        InClassActivity activity = inClass.get();
        device.send(question);
        waitFor(() -> activity.findViewById(R.id.btn_submit) != null && activity.findViewById(R.id.btn_submit).isShown());
        return activity;
    }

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
        submit.performClick();
        assertEquals("请先答题后再提交!", ShadowToast.getTextOfLatestToast());
        List<CheckBox> boxes = boxes(activity.findViewById(R.id.rl_box_group));
        assertEquals(4, boxes.size());
        boxes.get(0).performClick();
        boxes.get(2).performClick();
        submit.performClick();
        CommonDialog confirm = (CommonDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirm).performClick();
        waitFor(() -> device.received().stream().anyMatch(s -> s.contains("ra.saveworkanswer")));
        String sent = device.received().stream().filter(s -> s.contains("ra.saveworkanswer")).findFirst().get();
        assertTrue(sent, sent.contains("A,C"));
        waitFor(() -> "已提交".equals(submit.getText().toString()));
    }

    @Test
    public void submittingAfterEndQuestionIsRefused() throws Exception {
        InClassActivity activity = openQuestion(CHOICE);
        boxes(activity.findViewById(R.id.rl_box_group)).get(2).performClick();
        device.send("{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"endquestion\",\"workid\":\"w1\"}");
        TextView submit = activity.findViewById(R.id.btn_submit);
        waitFor(() -> "已结束".equals(submit.getText().toString()));
        submit.performClick();
        assertEquals("已经结束答题,无法继续作答哦!", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertTrue(device.received().stream().noneMatch(s -> s.contains("ra.saveworkanswer")));
    }

    /** A judge answer goes as "1"/"0", a blank URL-encoded with its group, a raised hand as 1; endquestion marks them. */
    @Test
    public void judgeAndBlankAnswersReachTheDeviceAndAreMarkedAtTheEnd() throws Exception {
        InClassActivity activity = openQuestion("{\"type\":\"cls\",\"sortid\":\"ra.savework\",\"questype\":\"judge\",\"workid\":\"w4\","
                + "\"createdtime\":1,\"questions\":[{\"quesid\":\"j1\",\"order\":1,\"questype\":\"judge\",\"answer\":\"1\"},"
                + "{\"quesid\":\"f1\",\"order\":2,\"questype\":\"blankfilling\",\"quesgroup\":2,\"answer\":\"%E7%BA%A2\"}]}");
        activity.findViewById(R.id.rad_error).performClick();
        activity.findViewById(R.id.btn_raiseHands).performClick();
        ((TextView) activity.findViewById(R.id.et_fill_blank)).setText("红");
        activity.findViewById(R.id.btn_submit).performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm).performClick();
        waitFor(() -> device.received().stream().anyMatch(s -> s.contains("ra.saveworkanswer")));
        String sent = device.received().stream().filter(s -> s.contains("ra.saveworkanswer")).findFirst().get();
        assertTrue(sent, sent.contains("{\"answer\":\"0\",\"raiseHands\":1,\"quesid\":\"j1\""));
        assertTrue(sent, sent.contains("{\"answer\":\"%E7%BA%A2\",\"raiseHands\":0,\"quesid\":\"f1\",\"questype\":\"blankfilling\","
                + "\"order\":2,\"imgpaths\":[],\"quesgroup\":2}"));
        device.send("{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"endquestion\",\"workid\":\"w4\"}");
        waitFor(() -> activity.findViewById(R.id.imv_result).isShown());
        assertTrue(activity.findViewById(R.id.imv_right_result).isShown() && activity.findViewById(R.id.imv_error_result).isShown());
    }

    /** A grouped question is not sent until a group is chosen; the chosen group goes with the answer. */
    @Test
    public void groupedQuestionNeedsAGroupWhichGoesWithTheAnswer() throws Exception {
        InClassActivity activity = openQuestion(CHOICE.replace("\"workid\"", "\"stugroup\":4,\"workid\""));
        GroupSelectDialog groups = (GroupSelectDialog) ShadowDialog.getLatestDialog();
        groups.dismiss();
        boxes(activity.findViewById(R.id.rl_box_group)).get(1).performClick();
        activity.findViewById(R.id.btn_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(groups.isShowing());
        RecyclerView list = groups.findViewById(R.id.rv_group);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        groups.findViewById(R.id.tv_sure).performClick();
        assertEquals("第2组", ((TextView) activity.findViewById(R.id.tv_group)).getText().toString());
        assertTrue(device.received().stream().noneMatch(s -> s.contains("ra.saveworkanswer")));
        activity.findViewById(R.id.btn_submit).performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm).performClick();
        waitFor(() -> device.received().stream().anyMatch(s -> s.contains("\"groupindex\":1")));
    }

    /** With lookEachOther set, the classmates' answers the device sends are shown once this student has submitted. */
    @Test
    public void classmatesAnswersShownAfterSubmitting() throws Exception {
        InClassActivity activity = openQuestion(CHOICE.replace("\"workid\"", "\"lookEachOther\":1,\"workid\""));
        device.send("{\"type\":\"cls\",\"sortid\":\"control\",\"questype\":\"sendAnswerInfo\",\"args\":{\"workid\":\"w1\","
                + "\"answers\":[{\"userid\":\"2\",\"username\":\"%E6%9D%8E%E5%9B%9B\",\"answers\":[{\"imgpaths\":[\"a1.png\"]}]}]}}");
        RecyclerView classmates = activity.findViewById(R.id.rv_student);
        waitFor(() -> classmates.getAdapter().getItemCount() == 1);
        assertFalse(classmates.isShown());
        boxes(activity.findViewById(R.id.rl_box_group)).get(2).performClick();
        activity.findViewById(R.id.btn_submit).performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm).performClick();
        waitFor(() -> classmates.isShown() && classmates.getChildCount() == 1);
        assertEquals("李四", ((TextView) classmates.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertTrue(activity.findViewById(R.id.img_stu).isShown());
    }
}
