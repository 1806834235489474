/*
 * Bundles the submit JSON with the total number of questions and the number left unanswered;
 * mNotAnswerCount starts at -1 and mSubmitJson at null.
 */
package com.brasavia.college.inclass.model;

import org.json.JSONObject;

public class SubmitInfo {
    public JSONObject mSubmitJson = null;
    public int mQuestionTotalNum;
    public int mNotAnswerCount = -1;

}
