/*
 * Choice answer view that shows one checkbox per option in a four-column grid, labelled with
 * FormatUtils.getENByNumber. Checked options are saved back into the AnswerViewInfo as a
 * comma-joined string, and the same string restores the checks when the view is rebuilt. The
 * hand-raise button toggles a flag on the same info. getRespondResult reads the adapter's current
 * check states, and setCorrectAnswer marks the options using the correct-answer string.
 */
package com.brasavia.college.inclass.view.answer;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.college.R;
import com.brasavia.college.inclass.adapter.CheckBoxGroupAdapter;
import com.brasavia.college.inclass.model.AnswerResultInfo;
import com.brasavia.college.inclass.model.AnswerViewInfo;
import com.brasavia.college.inclass.model.QuestionTypeBean;
import com.brasavia.lib_common.utils.FormatUtils;
import com.brasavia.lib_common.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：单选 多选 判断 大题选择小题
 */
public class ChoiceRespondView extends BaseRespondView {

    /**
     * Holds the option models; it is the source of truth for which boxes are checked.
     */
    private CheckBoxGroupAdapter mCheckBoxGroupAdapter;

    public ChoiceRespondView(Context context) {
        super(context, null);
    }

    public ChoiceRespondView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View initView() {
        mRootView = View.inflate(mContext, R.layout.comm_choice_view, null);
        txtOrder = mRootView.findViewById(R.id.tv_order);
        btnRaiseHands = mRootView.findViewById(R.id.btn_raiseHands);
        RecyclerView recyclerViewGroup = mRootView.findViewById(R.id.rl_box_group);
        mCheckBoxGroupAdapter = new CheckBoxGroupAdapter(R.layout.view_answer_checkbox);
        recyclerViewGroup.setAdapter(mCheckBoxGroupAdapter);
        // Four options per row.
        recyclerViewGroup.setLayoutManager(new GridLayoutManager(mContext, 4));
        return mRootView;
    }

    @Override
    public void onCreateView(AnswerViewInfo info) {
        mRespondInfo = info;
        ArrayList<CheckBoxGroupAdapter.CheckBoxModel> checkBoxModels = new ArrayList<>();
        // One model per option, from 0 up to optionscount - 1.
        for (int i = 0; i < mRespondInfo.optionscount; i++) {
            CheckBoxGroupAdapter.CheckBoxModel checkBoxModel = new CheckBoxGroupAdapter.CheckBoxModel();
            checkBoxModel.letter = FormatUtils.getENByNumber(i);
            // An option starts checked when the saved text answer contains its label; this is a
            // substring test, not an exact match per item.
            checkBoxModel.isChecked = mRespondInfo.getTxtAnswer() != null && mRespondInfo.getTxtAnswer().contains(FormatUtils.getENByNumber(i));
            checkBoxModels.add(checkBoxModel);
        }
        mCheckBoxGroupAdapter.replaceData(checkBoxModels);
        mCheckBoxGroupAdapter.setOnCheckListener(() -> {
            // Each check change stores the rebuilt answer string in the info, so a later
            // onCreateView restores the same boxes.
            mRespondInfo.setTxtAnswer(getRespondResult().answer);
            onAnswerClick();
        });

        txtOrder.setText(String.valueOf(mRespondInfo.getOrder()));

        btnRaiseHands.setSelected(mRespondInfo.raiseHands);
        btnRaiseHands.setOnClickListener(v -> {
            // XOR with true flips the flag. The toast appears only on raising, but the listener is
            // told in both directions.
            mRespondInfo.raiseHands ^= true;
            v.setSelected(mRespondInfo.raiseHands);
            if (mRespondInfo.raiseHands) {
                ToastUtil.showToast(mContext, "已举手", 2);
            }
            onAnswerClick();
        });
    }


    @Override
    public AnswerResultInfo getRespondResult() {
        // A fresh result object is built on every call from the adapter data and info fields.
        resultInfo = new AnswerResultInfo();
        resultInfo.questionId = mRespondInfo.quesid;
        resultInfo.order = mRespondInfo.order;
        resultInfo.type = QuestionTypeBean.choice;
        resultInfo.raiseHands = mRespondInfo.raiseHands;
        List<CheckBoxGroupAdapter.CheckBoxModel> data = mCheckBoxGroupAdapter.getData();
        StringBuilder tempResult = new StringBuilder();
        for (CheckBoxGroupAdapter.CheckBoxModel datum : data) {
            // Each checked option adds a comma plus its label; unchecked options add nothing.
            tempResult.append(datum.isChecked ? "," + datum.letter : "");
        }
        // Drops the leading comma. Example: boxes labelled b and d checked gives ",b,d", so the
        // answer is "b,d". With none checked the builder is empty and the answer is null.
        resultInfo.answer = tempResult.length() >= 2 ? tempResult.substring(1) : null;
        resultInfo.photos = null;
        return resultInfo;
    }

    @Override
    public void setCorrectAnswer(AnswerViewInfo info) {
        String answer = info.answer;
        if (!TextUtils.isEmpty(answer)) {
            List<CheckBoxGroupAdapter.CheckBoxModel> data = mCheckBoxGroupAdapter.getData();
            for (CheckBoxGroupAdapter.CheckBoxModel model : data) {
                // An option is highlighted if the student checked it or it is in the correct
                // answer.
                model.bShowResult = model.isChecked;
                if (answer.contains(model.letter)) {
                    model.bShowResult = true;
                }
                // result is true only for labels the correct answer contains, again by substring
                // test.
                model.result = answer.contains(model.letter);
            }
            // Redraws all rows with the new marks. An empty correct answer leaves the view
            // unchanged.
            mCheckBoxGroupAdapter.notifyDataSetChanged();
        }
    }
}
