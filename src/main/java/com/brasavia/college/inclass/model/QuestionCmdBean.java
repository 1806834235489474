/*
 * Parses a question command JSON object into a bean holding the question list, image urls and
 * display flags, and keeps local submit state for it. parseNewCmd reads the top-level keys, hands
 * the "questions" array to parseQuestions to build one AnswerViewInfo per element, and uses
 * parsePicUrls for "imgpaths". submitted, endSubmit and submitAnswerTime are not read from JSON;
 * callers set them through their setters.
 */
package com.brasavia.college.inclass.model;

import android.text.TextUtils;

import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_websocket.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionCmdBean {
    public static final String QUESTION_CMD_INFO = "question_cmd_info";
    public String sortid;
    public String senderid;
    public String workid;
    public String workname;
    public long createdtime;
    public QuestionTypeBean questionTypeBean;
    public String h5restype = "";
    public String h5Url = "";
    public String h5data = "";
    public String resourse17url = "";
    public String showtype = "";
    public List<AnswerViewInfo> questions;
    /**
     * Null when the command has no imgpaths array.
     */
    public List<String> picUrls;
    /**
     * The parser stores -1 when stugroup is missing.
     */
    public int stugroup;
    /**
     * Filled only when "questions" holds a JSON object with a username.
     */
    public String randResult = "";
    public int lookEachOther = 0;//答案对照
    public int isvertical = 0;//答案竖向展示
    /**
     * -1 means no group is selected; GroupHelper.getSelectGroupName then returns its default
     * label.
     */
    public int groupIndex = -1;//小组选择
    /**
     * Not set by parseNewCmd.
     */
    public long createdLocalTime;
    private boolean submitted; //是否已提交
    private boolean endSubmit;//是否被结束提交
    private long submitAnswerTime = 0;//答案提交时间

    public static QuestionCmdBean parseNewCmd(JSONObject data) {
        QuestionCmdBean bean = new QuestionCmdBean();
        bean.sortid = data.optString("sortid");
        bean.senderid = data.optString("sender");
        bean.workid = data.optString("workid");
        bean.workname = data.optString("workname");
        bean.showtype = data.optString("showtype", "");
        bean.questions = parseQuestions(data);
        bean.picUrls = parsePicUrls(data.optJSONArray("imgpaths"));
        bean.stugroup = data.optInt("stugroup", -1);
        bean.createdtime = data.optLong("createdtime");
        // questype wins; qtype is used only when questype is missing or empty, so
        // {"qtype":"judge"} gives judge.
        bean.questionTypeBean = QuestionTypeBean.parse(data.optString("questype"));
        if (TextUtils.isEmpty(data.optString("questype"))) {
            bean.questionTypeBean = QuestionTypeBean.parse(data.optString("qtype"));
        }
        bean.h5Url = data.optString("h5_url");
        // Keeps the whole command text, not just one field.
        bean.h5data = data.toString();
        bean.resourse17url = data.optString("resourse17url");
        bean.h5restype = data.optString("h5restype");
        // optString turns a JSON number into text, so both 1 and "1" parse to 1; a missing or
        // empty value keeps the default 0.
        if (!TextUtils.isEmpty(data.optString("lookEachOther"))) {
            bean.lookEachOther = Integer.valueOf(data.optString("lookEachOther"));
        }
        if (!TextUtils.isEmpty(data.optString("isvertical"))) {
            bean.isvertical = Integer.valueOf(data.optString("isvertical"));
        }

        // "questions" is read a second time as text. When it holds an object, its URL-decoded
        // username becomes randResult; when it holds an array, new JSONObject throws
        // JSONException, which is caught, and randResult stays "".
        String strQuestions = data.optString("questions");
        if (!TextUtils.isEmpty(strQuestions)) {
            JSONObject jsonName = null;
            try {
                jsonName = new JSONObject(strQuestions);
                bean.randResult = URLDecoder.decode(jsonName.optString("username"),"UTF-8");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }


        return bean;
    }

    /**
     * An element that throws JSONException is skipped while the rest are kept. Every question also
     * receives the command's own sender, showtype and a fresh list of its imgpaths.
     */
    private static List<AnswerViewInfo> parseQuestions(JSONObject data) {
        JSONArray questions = data.optJSONArray("questions");
        List<AnswerViewInfo> list = new ArrayList<>();
        if (questions != null) {
            for (int i = 0; i < questions.length(); i++) {
                try {
                    JSONObject jsonInfo = questions.getJSONObject(i);
                    AnswerViewInfo info = new AnswerViewInfo();
                    info.pics = parsePicUrls(data.optJSONArray("imgpaths"));
                    info.sender = data.optString("sender");
                    info.order = jsonInfo.optInt("order");
                    info.raiseHands = jsonInfo.optBoolean("raiseHands");
                    info.quesid = jsonInfo.optString("quesid");
                    // The same "answer" value is stored here URL-decoded and stored raw in answer
                    // below.
                    info.correctResult = StringUtils.urldecode(jsonInfo.optString("answer"));
                    info.questype = QuestionTypeBean.parse(jsonInfo.optString("questype"));
                    // A missing or empty stype becomes "normal".
                    info.stype = jsonInfo.has("stype") && !TextUtils.isEmpty(jsonInfo.getString("stype")) ? jsonInfo.getString("stype") : "normal";
                    info.optionscount = jsonInfo.optInt("optionscount", 5);
                    info.quesgroup = jsonInfo.optInt("quesgroup", 1);
                    info.options = jsonInfo.optString("options");
                    // optInt with default -1 tells a missing quesgroup apart from the default of 1
                    // applied above.
                    info.isOldBlank = jsonInfo.optInt("quesgroup", -1) == -1;
                    info.answer = jsonInfo.optString("answer");
                    info.maxQuesOrder = jsonInfo.optInt("maxQuesOrder", 1);
                    info.questionName = StringUtils.urldecode(jsonInfo.optString("questionName"));
                    info.desc = StringUtils.urldecode(jsonInfo.optString("desc"));
                    info.analysis = StringUtils.urldecode(jsonInfo.optString("analysis"));
                    info.showtype = data.optString("showtype", "");


                    // Each entry needs both id and desc; if either is missing, getString throws
                    // and the whole question is dropped. Without options_ext, optionExts stays
                    // null.
                    JSONArray ext = jsonInfo.optJSONArray("options_ext");

                    if (ext != null) {
                        info.optionExts = new ArrayList<>(ext.length());
                        for (int j = 0; j < ext.length(); j++) {
                            JSONObject json = ext.getJSONObject(j);
                            String id = json.getString("id");
                            String desc = StringUtils.urldecode(json.getString("desc"));
                            info.optionExts.add(new OptionExt(id, desc));
                        }
                    }

                    list.add(info);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return list;
    }

    /**
     * Returns null rather than an empty list when the array is missing, so callers must check for
     * null.
     */
    private static List<String> parsePicUrls(JSONArray jsonArray) {
        if (jsonArray == null) {
            LogUtils.eTag("parsePicUrls 失败，picsJsonArray is null");
            return null;
        } else {
            List<String> picUrls = new ArrayList<>();

            for (int j = 0; j < jsonArray.length(); j++) {
                String path = jsonArray.optString(j);
                picUrls.add(path);
            }
            return picUrls;
        }
    }

    public long getSubmitAnswerTime() {
        return submitAnswerTime;
    }

    public void setSubmitAnswerTime(long submitAnswerTime) {
        this.submitAnswerTime = submitAnswerTime;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public boolean isEndSubmit() {
        return endSubmit;
    }

    public void setEndSubmit(boolean endSubmit) {
        this.endSubmit = endSubmit;
    }

    /**
     * Compares against the command-level type, not the type of each question.
     */
    public boolean isSubject() {
        return questionTypeBean == QuestionTypeBean.subject;
    }

}
