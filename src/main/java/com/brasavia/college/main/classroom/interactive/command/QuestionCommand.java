/*
 * Turns a question command JSON into a QuestionCmdBean and acts on it, handling only the
 * "ra.savework" and "ra.setwork" sort ids. execute rejects a bean that has no questions unless its
 * type is one of five types that carry none, then branches. A savework command resets the submit
 * and share flags on the QuestionHelper singleton, closes pages above InClassActivity and stops
 * PlayerService. 200 ms later it stores the question locally and posts a tab switch. A setwork
 * command is forwarded as an AnswerEvent that carries the bean.
 */
package com.brasavia.college.main.classroom.interactive.command;

import android.os.Handler;
import android.text.TextUtils;

import com.brasavia.college.inclass.InClassActivity;
import com.brasavia.college.inclass.fragment.AnswerFragment;
import com.brasavia.college.inclass.model.QuestionCmdBean;
import com.brasavia.college.inclass.model.QuestionTypeBean;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.college.main.classroom.interactive.event.AnswerEvent;
import com.brasavia.college.main.classroom.interactive.event.SwitchTabEvent;
import com.brasavia.lib_common.utils.ActivityUtils;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.ServiceUtils;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.rtsp.PlayerService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionCommand extends BaseCommand {
    private static final String TAG = "QuestionCmdBean";

    public QuestionCommand(CmdType cmdType, JSONObject commandJson) {
        super(cmdType, commandJson);
    }

    /**
     * 解析题目指令，仅处理 ra.savework 和 ra.setwork
     */
    private static QuestionCmdBean parseQuestionCmdJson(JSONObject json) {
        if (json == null)
            return null;
        String sortid = json.optString("sortid");
        // Any other sortid yields null, which execute reports as an unsupported question type.
        if (!"ra.savework".equals(sortid) && !"ra.setwork".equals(sortid)) {
            return null;
        }
        return QuestionCmdBean.parseNewCmd(json);
    }

    /**
     * A null array returns null rather than an empty list; otherwise the elements are copied in
     * order as strings.
     */
    private static List<String> parsePicUrls(JSONArray picsJsonArray) {
        if (picsJsonArray == null) {
            LogUtils.e("parsePicUrls 失败，picsJsonArray is null");
            return null;
        }
        List<String> pics = new ArrayList<>();
        for (int i = 0; i < picsJsonArray.length(); i++) {
            pics.add(picsJsonArray.optString(i));
        }
        return pics;
    }

    @Override
    public void execute() {
        if (getCommandJson() == null)
            return;
        String questype = getCommandJson().optString("questype");
        if (questype == null) {
            return;
        }
        LogUtils.iTag(TAG, "执行指令 题目:" + getCommandJson().toString());
        QuestionCmdBean qInfo = parseQuestionCmdJson(getCommandJson());
        // Because && binds tighter than ||, the toast fires when qInfo is null, or when the
        // question list is null or empty and the type is none of share, quick, rand, randEnd or
        // h5; a quick question with an empty list therefore passes.
        if (qInfo == null || (qInfo.questions == null || qInfo.questions.size() == 0)
                && qInfo.questionTypeBean != QuestionTypeBean.share && qInfo.questionTypeBean != QuestionTypeBean.quick
                && qInfo.questionTypeBean != QuestionTypeBean.rand && qInfo.questionTypeBean != QuestionTypeBean.randEnd
                && qInfo.questionTypeBean != QuestionTypeBean.h5 ) {
            ToastUtil.showToast("不支持的题目类型");
            return;
        }
        String sortid = qInfo.sortid;
        if ("ra.savework".equals(sortid)) {
            // setIsEndSubmit(false) leaves the end-share flag as it was, so share questions reopen
            // it explicitly below.
            QuestionHelper.getInstance().setIsEndSubmit(false);
            if (qInfo.questionTypeBean == QuestionTypeBean.share) {
                QuestionHelper.getInstance().setIsEndShare(false);
            }
            int delayMillis = 200;
            // The posted block runs only after the finishToActivity and stopService calls below
            // have run synchronously, so the new question is stored and shown once the previous
            // answer page is gone.
            new Handler().postDelayed(() -> {
                // With isReceive true the bean is persisted only if its workid differs from the
                // stored one.
                QuestionHelper.getInstance().setLocalQuestionInfo(qInfo, true);
                ClassRoomGlobal.getInstance().setCanSubmit(true);
                //非h5题目才切换到答题tab
                if (TextUtils.isEmpty(qInfo.h5Url)) {
                    EventBus.getDefault().post(new SwitchTabEvent(AnswerFragment.class.getSimpleName(), qInfo));
                }
            }, delayMillis);
            //切换题目之前先关闭上一个答题页面
            ActivityUtils.finishToActivity(InClassActivity.class, false, true);
            ServiceUtils.stopService(PlayerService.class);
        } else if ("ra.setwork".equals(sortid)) {
            // The workid goes into the event alongside the full bean, which is attached
            // separately.
            AnswerEvent answerEvent = new AnswerEvent(AnswerEvent.SETWORK, qInfo.workid);
            answerEvent.setCmdBean(qInfo);
            EventBus.getDefault().post(answerEvent);
        }
    }
}
