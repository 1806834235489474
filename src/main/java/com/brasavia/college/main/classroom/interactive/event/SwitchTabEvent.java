/*
 * Pairs a tag string with a QuestionCmdBean; both are public fields set by the constructor.
 */
package com.brasavia.college.main.classroom.interactive.event;

import com.brasavia.college.inclass.model.QuestionCmdBean;

public class SwitchTabEvent {

    public QuestionCmdBean mData;
    public String mTag;

    public SwitchTabEvent(String tag, QuestionCmdBean data) {
        mTag = tag;
        mData = data;
    }
}
