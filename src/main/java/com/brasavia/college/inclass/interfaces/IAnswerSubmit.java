/*
 * A contract for submitting an answer: execute takes JSON parameters and a list of files and calls
 * back on success; SubmitState names the stages of a submission.
 */
package com.brasavia.college.inclass.interfaces;

import java.util.List;

import org.json.JSONObject;

public interface IAnswerSubmit<T> {

    void execute(JSONObject param, List<T> files, OnSubmitSuccess onSubmitSuccess);

    void resetSubmitState();

    void cancel();

    void destroy();

    enum SubmitState {
        UNSUBMIT,
        SUBMITING,
        SUBMIT_COMPLETE
    }

    interface OnSubmitSuccess {
        void onSuccess();
    }
}
