/*
 * Builds the answer-sheet submission for a set of questions. getSubmitJson takes a map of answer
 * views and formats each view's result into one question object with a string template. It joins
 * those objects into a JSONArray and wraps the array with user, work and timing fields through
 * getDraftSubmitJson. Along the way it counts unanswered questions against the total taken from
 * the command bean at construction, and it returns both counts with the JSON in one reused
 * SubmitInfo.
 */
package com.brasavia.college.inclass.controller;

import com.brasavia.college.inclass.model.AnswerResultInfo;
import com.brasavia.college.inclass.model.QuestionCmdBean;
import com.brasavia.college.inclass.model.SubmitInfo;
import com.brasavia.college.inclass.view.answer.BaseRespondView;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_websocket.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 试卷结果组装的
 */
public class QuestionController {
    /**
     * One instance is reused by every getSubmitJson call, so a caller keeping an earlier result
     * sees it overwritten.
     */
    private SubmitInfo submitInfo;
    private String TAG = "QuestionController";
    /**
     * Replaced by the caller's map on each getSubmitJson call; the map's iteration order sets the
     * array order.
     */
    private Map<String, BaseRespondView> mBaseAnswerMap = new LinkedHashMap<>();
    private int mQuestionTotalNum = 0;
    /**
     * Recomputed on every build, starting from the total.
     */
    private int mNotAnswerCount = 0;
    /**
     * 单题答案的json模板
     */
    private String jsontemplate = "{\"answer\":\"%s\",\"raiseHands\":%d,\"quesid\":\"%s\",\"questype\":\"%s\",\"order\":%d,\"imgpaths\":%s,\"quesgroup\":%d}";
    private QuestionCmdBean questionCmdBean;

    public QuestionController(QuestionCmdBean questionCmdBean) {
        this.questionCmdBean = questionCmdBean;
        // The total is fixed at construction from the command's question list.
        mQuestionTotalNum = questionCmdBean.questions.size();
    }

    public JSONObject getDraftSubmitJson(String answerId, String workid, Object answerResultArraysJson, String answerTime, int groupIndex) {
        UserBean userBean = UserHelper.getUserBean();
        // The real name is URL-encoded before it goes into the JSON; the avatar and id are put as
        // they are.
        String username = StringUtils.urlencode(userBean.getRealname());
        String userid = userBean.getId();
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("avatar", userBean.getAvatar());
            json.put("workid", workid);
            json.put("sortid", "ra.saveworkanswer");
            json.put("userid", userid);
            json.put("createdtime", System.currentTimeMillis());
            json.put("answerid", answerId);
            json.put("endtime", answerTime);
            json.put("type", "cls");
            json.put("answers", answerResultArraysJson);
            json.put("groupindex", groupIndex);
        } catch (JSONException e) {
            LogUtils.eTag(TAG, "待提交的json拼接失败 error: " + e);
        }
        LogUtils.iTag(TAG, "待提交的json :" + json);
        return json;
    }

    public SubmitInfo getSubmitJson(Map<String, BaseRespondView> baseAnswerMap, String answerId,
                                    String workid, String answerTime, int groupindex) {
        // The map must be set before getDraftAnswerResultJson runs, since that method reads this
        // field.
        mBaseAnswerMap = baseAnswerMap;
        if (submitInfo == null) {
            submitInfo = new SubmitInfo();
        }
        submitInfo.mSubmitJson =
                getDraftSubmitJson(answerId, workid, getDraftAnswerResultJson(), answerTime, groupindex);
        submitInfo.mNotAnswerCount = mNotAnswerCount;
        submitInfo.mQuestionTotalNum = mQuestionTotalNum;
        return submitInfo;
    }

    private Object getDraftAnswerResultJson() {
        // Every question starts as unanswered and each answered view subtracts one: 5 questions
        // with 3 views, 2 of them answered, give 3 unanswered; questions without a view stay
        // counted.
        mNotAnswerCount = mQuestionTotalNum;
        JSONArray jsonArray = null;
        StringBuilder stringBuilder = new StringBuilder();
        int index = 0;
        AnswerResultInfo answerResultInfo;
        String answerResultJson;
        if (mBaseAnswerMap != null) {
            stringBuilder.append("[");
            for (BaseRespondView baseAnswerView : mBaseAnswerMap.values()) {
                answerResultInfo = baseAnswerView.getRespondResult();
                // String.format fills the template: raiseHands becomes 1 or 0, and imgpaths is
                // inserted as raw text, so getPhotoJsonString must yield a JSON value.
                answerResultJson = String.format(jsontemplate,
                        answerResultInfo.answer,
                        answerResultInfo.raiseHands ? 1 : 0,
                        answerResultInfo.questionId,
                        answerResultInfo.type,
                        answerResultInfo.order,
                        answerResultInfo.getPhotoJsonString(),
                        answerResultInfo.quesgroup);

                // A comma before every entry except the first keeps the array text well formed.
                stringBuilder.append(index == 0 ? "" : ",");
                stringBuilder.append(answerResultJson);
                index++;
                mNotAnswerCount = mNotAnswerCount - (answerResultInfo.isAnswer() ? 1 : 0);
            }
            stringBuilder.append("]");
        }
        // With a null map the builder is empty, the parse fails and null is returned; an empty map
        // yields an empty array.
        try {
            jsonArray = new JSONArray(stringBuilder.toString());
        } catch (JSONException e) {
            LogUtils.eTag(TAG, "答案json拼接失败 error: " + e);
            return null;
        }
        return jsonArray;
    }
}
