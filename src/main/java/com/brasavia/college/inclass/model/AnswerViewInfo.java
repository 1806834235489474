/*
 * Holds one question, as filled by QuestionCmdBean.parseQuestions, along with the answer state
 * used for display. Fields are public and mostly set directly; a few have accessors.
 */
package com.brasavia.college.inclass.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AnswerViewInfo implements Serializable {
    public String quesid; //问题ID
    /**
     * Set through QuestionTypeBean.parse, so an unknown string becomes none.
     */
    public QuestionTypeBean questype; //"choice",choice 选择  judge 判断  subject 主观
    public String stype;     //子类型，默认 normal
    public String correctResult; //正确答案
    public int order; //试题顺序
    /**
     * The parser uses the same default of 5 when the JSON lacks the key.
     */
    public int optionscount = 5; //  选择题的选项数量
    public String options; //选项描述文字
    public int maxQuesOrder;// 该试题组总共有多少题
    public String questionName; //描述
    public int quesgroup = 1;  //试题分组
    public int gnumorder = 1;   //同一组的第几题    同一组试题编号唯一
    /**
     * The parser sets this to true when the question JSON has no integer quesgroup, while
     * quesgroup itself then falls back to 1.
     */
    public boolean isOldBlank = false;
    public List<OptionExt> optionExts;
    public String desc = "";
    public String analysis = "";
    /**
     * Starts as an empty list, so it is never null unless reassigned.
     */
    public List<NsUploadFile> mNsUploadFiles = new ArrayList<>();
    /**
     * Raw "answer" text; correctResult holds the same value URL-decoded.
     */
    public String answer;
    public String sender;
    public String showtype;
    public boolean raiseHands;
    /**
     * Null when the command had no imgpaths array.
     */
    public List<String> pics;
    /**
     * Starts empty rather than null.
     */
    private String txtAnswer = "";

    public int getGnumorder() {
        return gnumorder;
    }

    public void setGnumorder(int gnumorder) {
        this.gnumorder = gnumorder;
    }

    @Override
    public String toString() {
        // Leaves out gnumorder, answer, sender, showtype, raiseHands, pics and txtAnswer.
        return "AnswerViewInfo{" +
                "quesid='" + quesid + '\'' +
                ", questype=" + questype +
                ", stype='" + stype + '\'' +
                ", correctResult='" + correctResult + '\'' +
                ", order=" + order +
                ", optionscount=" + optionscount +
                ", options='" + options + '\'' +
                ", maxQuesOrder=" + maxQuesOrder +
                ", questionName='" + questionName + '\'' +
                ", quesgroup=" + quesgroup +
                ", isOldBlank=" + isOldBlank +
                ", desc='" + desc + '\'' +
                ", analysis='" + analysis + '\'' +
                ", optionExts=" + optionExts +
                ", mNsUploadFiles=" + mNsUploadFiles +
                '}';
    }

    public QuestionTypeBean getQuestype() {
        return questype;
    }

    public int getQuesgroup() {
        return quesgroup;
    }

    public String getTxtAnswer() {
        return txtAnswer;
    }

    public void setTxtAnswer(String txtAnswer) {
        this.txtAnswer = txtAnswer;
    }

    public int getOrder() {
        return order;
    }

    public String getQuesid() {
        return quesid;
    }
}
