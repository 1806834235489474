/*
 * Fill-in-the-blank answer view built on one EditText. The stored answer is URL-encoded with
 * Uri.encode and shown decoded with Uri.decode. Every text change and focus change notifies the
 * listener, and every text change also writes the encoded answer back into the AnswerViewInfo.
 * setCorrectAnswer compares that encoded answer with each comma-separated correct answer and shows
 * a right or wrong icon.
 */
package com.brasavia.college.inclass.view.answer;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.brasavia.college.R;
import com.brasavia.college.inclass.model.AnswerResultInfo;
import com.brasavia.college.inclass.model.AnswerViewInfo;
import com.brasavia.college.inclass.model.QuestionTypeBean;
import com.brasavia.lib_common.utils.ToastUtil;

import java.util.Locale;

/**
 * 描述：填空题
 */
public class FillRespondView extends BaseRespondView implements View.OnFocusChangeListener {

    private EditText mEditText;
    /**
     * Right or wrong icon, made visible once a correct answer is known.
     */
    private ImageView mImageViewResult;

    public FillRespondView(Context context) {
        super(context, null);
    }

    public FillRespondView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View initView() {
        mRootView = View.inflate(mContext, R.layout.comm_filling_view, null);
        txtOrder = mRootView.findViewById(R.id.tv_order);
        btnRaiseHands = mRootView.findViewById(R.id.btn_raiseHands);
        mEditText = mRootView.findViewById(R.id.et_fill_blank);
        mImageViewResult = mRootView.findViewById(R.id.imv_result);
        return mRootView;
    }

    @Override
    public void onCreateView(AnswerViewInfo info) {
        mRespondInfo = info;
        // Keeps the keyboard out of fullscreen or extract mode and shows a Next action key.
        mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_ACTION_NEXT);
        // Losing or gaining focus also notifies the listener, through onFocusChange below.
        mEditText.setOnFocusChangeListener(this);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onAnswerClick();

                // Stores the encoded, trimmed text, so the info always holds the form that
                // getRespondResult sends.
                info.setTxtAnswer(getRespondResult().answer);
            }
        });
        // The watcher is already attached, so this setText fires afterTextChanged once. That
        // notifies the listener and re-stores the answer.
        mEditText.setText(Uri.decode(info.getTxtAnswer()));
        // Shows the question group number rather than the order.
        txtOrder.setText(String.format(Locale.CHINA, "%d", info.getQuesgroup()));
        // Only the first blank of a group (gnumorder 1 or less) shows the number. INVISIBLE keeps
        // its space, so blanks stay aligned.
        if (info.getGnumorder() > 1) {
            txtOrder.setVisibility(INVISIBLE);
        } else {
            txtOrder.setVisibility(VISIBLE);
        }
        btnRaiseHands.setSelected(mRespondInfo.raiseHands);
        // Same toggle as the choice view: flip the flag, toast only when raised, notify either
        // way.
        btnRaiseHands.setOnClickListener(v -> {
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
        resultInfo = new AnswerResultInfo();
        resultInfo.questionId = mRespondInfo.quesid;
        resultInfo.order = mRespondInfo.order;
        resultInfo.type = QuestionTypeBean.blankfilling ;
        resultInfo.raiseHands = mRespondInfo.raiseHands;
        String fillAnswer = mEditText.getText().toString();
        // Trims, then percent-encodes; for example "a b " becomes "a%20b".
        fillAnswer = Uri.encode(fillAnswer.trim());
        resultInfo.answer = ("" + fillAnswer).trim();
        resultInfo.photos = null;
        // The group is copied so results from blanks in one group can be linked.
        resultInfo.quesgroup = mRespondInfo.quesgroup;
        return resultInfo;
    }

    @Override
    public void setCorrectAnswer(AnswerViewInfo info) {
        // The icon is shown only when a correct answer exists.
        if (!TextUtils.isEmpty(info.answer)) {
            mImageViewResult.setVisibility(VISIBLE);
        }

        boolean isRight = false;
        if (info.answer != null && !TextUtils.isEmpty(info.answer)) {
            // Several accepted answers may be given, separated by commas. Example: "3,three"
            // accepts either piece.
            String[] answers = info.answer.split(",");
            for (String answer : answers) {
                // Compared with the encoded answer from the last getRespondResult call, so text
                // that encoding changes must match in its encoded form.
                if (!TextUtils.isEmpty(answer) && answer.equals(resultInfo.answer)) {
                    isRight = true;
                }
            }
        }

        if (isRight) {
            mImageViewResult.setImageResource(R.mipmap.answer_right);
        } else {
            mImageViewResult.setImageResource(R.mipmap.answer_wrong);
        }
    }

    /**
     * Any focus change, gained or lost, reports a change to the listener.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        onAnswerClick();
    }


}
