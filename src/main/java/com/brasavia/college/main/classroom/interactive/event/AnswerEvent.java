/*
 * Carries an answer-related state code for subscribers, optionally with a work id and a
 * QuestionCmdBean attached after construction through setCmdBean.
 */
package com.brasavia.college.main.classroom.interactive.event;

import com.brasavia.college.inclass.model.QuestionCmdBean;

public class AnswerEvent {
    /**
     * These five constants are consecutive values, 4882 to 4886, meant for mState.
     */
    public static final int CANSUBMIT = 4882;
    public static final int ENDSUBMIT = 4883;
    public static final int CLOSE = 4884;
    public static final int SETWORK = 4885;
    public static final int CLOSESHARE = 4886;
    public int mState;
    public QuestionCmdBean mCmdBean;
    public String workid;

    public AnswerEvent(int state, String workid) {
        mState = state;
        this.workid = workid;
    }

    /**
     * Leaves workid and mCmdBean null.
     */
    public AnswerEvent(int state) {
        mState = state;
    }

    public QuestionCmdBean getCmdBean() {
        return mCmdBean;
    }

    public void setCmdBean(QuestionCmdBean cmdBean) {
        mCmdBean = cmdBean;
    }
}
