/*
 * A true/false answer view built on two radio buttons, optional icon overlays and two result
 * markers. onCreateView restores a saved answer of "1" or "0", picks the labels from showtype, and
 * wires listeners that write the current choice back into the AnswerViewInfo it was given.
 * getRespondResult turns the checked state into a new AnswerResultInfo, and setCorrectAnswer marks
 * the options against the answer key. The views that onCreateView, onClick and setCorrectAnswer
 * use are assigned in initView, so initView must have run first.
 */
package com.brasavia.college.inclass.view.answer;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brasavia.college.R;
import com.brasavia.college.inclass.model.AnswerResultInfo;
import com.brasavia.college.inclass.model.AnswerViewInfo;
import com.brasavia.lib_common.utils.ToastUtil;

/**
 * 判断题作答view
 */
public class JudgeRespondView extends BaseRespondView implements View.OnClickListener {
    private RadioButton mRadRight, mRadError;
    private ImageView mIvRight, mIvError;
    private ImageView mImageViewRight, mImageViewError;
    /**
     * Set to true only when showtype is "icon" and reset on each onCreateView; while it is true,
     * onClick also swaps the overlay images.
     */
    private boolean isPic = false;
    public JudgeRespondView(Context context) {
        super(context, null);
    }

    public JudgeRespondView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected View initView() {
        mRootView = View.inflate(mContext, R.layout.comm_judge_view, null);
        txtOrder = mRootView.findViewById(R.id.tv_order);
        mRadRight = mRootView.findViewById(R.id.rad_right);
        mRadError = mRootView.findViewById(R.id.rad_error);
        btnRaiseHands = mRootView.findViewById(R.id.btn_raiseHands);
        // These clicks go to onClick, which sets both buttons explicitly so that checking one
        // option unchecks the other.
        mRadRight.setOnClickListener(this);
        mRadError.setOnClickListener(this);
        mIvRight = mRootView.findViewById(R.id.iv_right);
        mIvError = mRootView.findViewById(R.id.iv_error);
        mImageViewRight = mRootView.findViewById(R.id.imv_right_result);
        mImageViewError = mRootView.findViewById(R.id.imv_error_result);
        return mRootView;
    }

    @Override
    public void onCreateView(AnswerViewInfo info) {
        mRespondInfo = info;
        isPic = false;
        mIvRight.setVisibility(View.GONE);
        mIvError.setVisibility(View.GONE);
        // "1" checks the true option and "0" checks the false one. Any other value, such as an
        // empty string, leaves both buttons as they already were.
        if (info.getTxtAnswer().equals("1")) {
            mRadRight.setChecked(true);
            mRadError.setChecked(false);
            onAnswerClick();
        } else if (info.getTxtAnswer().equals("0")) {
            mRadRight.setChecked(false);
            mRadError.setChecked(true);
            onAnswerClick();
        }
        // An empty or null showtype gives the default labels. "en", "icon" and "if" each select
        // their own labels, and any other value leaves the labels unchanged.
        if (TextUtils.isEmpty(info.showtype)) {
            mRadRight.setText(R.string.answer_judge_true);
            mRadError.setText(R.string.answer_judge_false);
        } else if ("en".equals(info.showtype)) {
            mRadRight.setText(R.string.answer_judge_true_en);
            mRadError.setText(R.string.answer_judge_false_en);
        } else if ("icon".equals(info.showtype)) {
            isPic = true;
            mRadRight.setText("");
            mRadError.setText("");
            mIvRight.setVisibility(View.VISIBLE);
            mIvError.setVisibility(View.VISIBLE);
            // Each pair here matches what onClick sets for the same choice. With no saved answer,
            // both overlays show the image used for an unchosen option.
            if (info.getTxtAnswer().equals("1")) {
                mIvRight.setImageResource(R.mipmap.icon_correct_n);
                mIvError.setImageResource(R.mipmap.icon_error_s);
            } else if (info.getTxtAnswer().equals("0")) {
                mIvRight.setImageResource(R.mipmap.icon_correct_s);
                mIvError.setImageResource(R.mipmap.icon_error_n);
            } else {
                mIvRight.setImageResource(R.mipmap.icon_correct_s);
                mIvError.setImageResource(R.mipmap.icon_error_s);
            }
        } else if ("if".equals(info.showtype)) {
            mRadRight.setText(R.string.answer_judge_true_if);
            mRadError.setText(R.string.answer_judge_false_if);
        }
        // These listeners are attached after the restore above, so the restore does not trigger
        // them. Each check change recomputes the answer from both buttons through
        // getRespondResult, so the text answer becomes "1", "0" or null.
        mRadRight.setOnCheckedChangeListener((buttonView, isChecked) -> info.setTxtAnswer(getRespondResult().answer));
        mRadError.setOnCheckedChangeListener((buttonView, isChecked) -> info.setTxtAnswer(getRespondResult().answer));
        txtOrder.setText(String.valueOf(info.getOrder()));
        btnRaiseHands.setSelected(info.raiseHands);
        // Flips the flag on the shared info, which getRespondResult then reads. The toast appears
        // only when the hand goes up, not when it goes down.
        btnRaiseHands.setOnClickListener(v -> {
            info.raiseHands = !info.raiseHands;
            v.setSelected(info.raiseHands);
            if (info.raiseHands) {
                ToastUtil.showToast(mContext, "已举手", 2);
            }
            onAnswerClick();
        });
    }

    @Override
    public AnswerResultInfo getRespondResult() {
        // A fresh object is built on every call and also stored in resultInfo, so each call
        // replaces the previous result.
        resultInfo = new AnswerResultInfo();
        resultInfo.questionId = mRespondInfo.quesid;
        resultInfo.order = mRespondInfo.order;
        resultInfo.type = mRespondInfo.questype;
        resultInfo.answer = "";
        resultInfo.photos = null;
        resultInfo.raiseHands = mRespondInfo.raiseHands;
        String answer = "";
        // If this runs before initView has assigned the buttons, answer stays "". Once the buttons
        // exist, answer becomes null when neither button is checked.
        if (mRadRight != null && mRadError != null) {
            // 两个选项都未选中时答案为null
            answer = null;
            if (mRadRight.isChecked()) {
                answer = "1";
            } else if (mRadError.isChecked()) {
                answer = "0";
            }
        }
        resultInfo.answer = answer;
        return resultInfo;
    }

    /**
     * 设置答案
     */
    @Override
    public void setCorrectAnswer(AnswerViewInfo questionInfo) {
        // A null key or a null key answer returns early and leaves any markers from an earlier
        // call untouched.
        if (questionInfo == null || questionInfo.answer == null) {
            return;
        }
        // Both markers are hidden first so that a repeated call cannot leave a stale marker
        // visible.
        mImageViewRight.setVisibility(View.GONE);
        mImageViewError.setVisibility(View.GONE);
        // Trace with key "1" and the false option chosen: the true marker shows answer_right,
        // revealing the correct option, and the false marker shows answer_wrong. With key "0" and
        // the false option chosen, only the false marker appears, showing answer_right. An empty
        // key still sets the image on the chosen marker but keeps it hidden.
        if (mRadRight.isChecked()) {
            if (!TextUtils.isEmpty(questionInfo.answer)) {
                mImageViewRight.setVisibility(View.VISIBLE);
            }
            if ("1".equals(questionInfo.answer)) {
                mImageViewRight.setImageResource(R.mipmap.answer_right);
            } else {
                mImageViewRight.setImageResource(R.mipmap.answer_wrong);
            }
        } else {
            if ("1".equals(questionInfo.answer)) {
                mImageViewRight.setVisibility(View.VISIBLE);
                mImageViewRight.setImageResource(R.mipmap.answer_right);
            }
        }

        if (mRadError.isChecked()) {
            if (!TextUtils.isEmpty(questionInfo.answer)) {
                mImageViewError.setVisibility(View.VISIBLE);
            }
            if ("0".equals(questionInfo.answer)) {
                mImageViewError.setImageResource(R.mipmap.answer_right);
            } else {
                mImageViewError.setImageResource(R.mipmap.answer_wrong);
            }
        } else {
            if ("0".equals(questionInfo.answer)) {
                mImageViewError.setVisibility(View.VISIBLE);
                mImageViewError.setImageResource(R.mipmap.answer_right);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // An id that matches neither option changes nothing, but onAnswerClick is still called
        // below.
        switch (v.getId()) {
            case R.id.rad_right:
                mRadRight.setChecked(true);
                mRadError.setChecked(false);
                if (isPic) {
                    mIvRight.setImageResource(R.mipmap.icon_correct_n);
                    mIvError.setImageResource(R.mipmap.icon_error_s);
                }
                break;
            case R.id.rad_error:
                mRadRight.setChecked(false);
                mRadError.setChecked(true);
                if (isPic) {
                    mIvRight.setImageResource(R.mipmap.icon_correct_s);
                    mIvError.setImageResource(R.mipmap.icon_error_n);
                }
                break;
            default:
                break;
        }
        onAnswerClick();
    }

}
