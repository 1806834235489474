package com.brasavia.college.inclass.model;

import android.text.TextUtils;

import org.json.JSONArray;

import java.util.List;

/**
 * The student's answer to one question, as a respond view reports it for submitting.
 */
public class AnswerResultInfo {
    public String questionId;
    public int order;
    public QuestionTypeBean type;
    public boolean raiseHands;
    /**
     * null or "" when nothing was entered; a subject answer with images has "" here and the
     * images in photos.
     */
    public String answer;
    /**
     * Images to upload with the answer; null when there are none.
     */
    public List<NsUploadFile> photos;
    /**
     * Stays 1 unless a respond view sets another group.
     */
    public int quesgroup = 1;

    /**
     * The uploaded file names as a JSON array, e.g. ["<md5>.jpg"]; "[]" without photos.
     */
    public String getPhotoJsonString() {
        // The names keep the order of photos. Without photos the result is "[]".
        JSONArray array = new JSONArray();
        if (photos != null) {
            for (NsUploadFile photo : photos) {
                array.put(photo.name);
            }
        }
        return array.toString();
    }

    /**
     * Answered when there is answer text or at least one photo.
     */
    public boolean isAnswer() {
        // A subject answer made only of images has "" as its text, yet it counts as answered
        // through photos.
        return !TextUtils.isEmpty(answer) || (photos != null && !photos.isEmpty());
    }
}
