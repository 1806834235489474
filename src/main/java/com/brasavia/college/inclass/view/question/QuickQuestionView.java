/*
 * Overlay for a quick-answer round with two forms: a full card (cl_quick) and a compact button
 * (tv_mine_quick). isMini records which form the user chose. Tapping tv_show_mini sets it,
 * showHasContent and showNoContent clear it and restart the round, and showQuickEnd and
 * showHaveQuicked read it to pick the form for their ended or answered state. Both answer buttons
 * report to the listener's onQuickButtonClick, which decides what an answer does.
 */
package com.brasavia.college.inclass.view.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.coorchice.library.SuperTextView;
import com.brasavia.college.R;

public class QuickQuestionView extends RelativeLayout implements View.OnClickListener {
    private ImageView ivQuick;
    private TextView tvAnswerIn;
    private TextView tvAnswerPrompt;
    private SuperTextView stvQuickAnswer;
    private View cl_quick;
    private TextView tv_show_mini;
    private TextView tv_mine_quick;

    private OnQuickButtonListener onQuickButtonListener;
    /**
     * True after the user collapses to the compact button; only the two round-start methods reset
     * it.
     */
    private boolean isMini;


    public QuickQuestionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_question_quick, this);
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        ivQuick = findViewById(R.id.iv_quick);
        tvAnswerIn = findViewById(R.id.tv_answer_in);
        tvAnswerPrompt = findViewById(R.id.tv_answer_prompt);
        stvQuickAnswer = findViewById(R.id.stv_quick_answer);
        cl_quick = findViewById(R.id.cl_quick);
        tv_show_mini = findViewById(R.id.tv_show_mini);
        tv_mine_quick = findViewById(R.id.tv_mine_quick);

        stvQuickAnswer.setOnClickListener(this);
        tv_show_mini.setOnClickListener(this);
        tv_mine_quick.setOnClickListener(this);

        // Returning true consumes every touch on the card, so those touches stop there instead of
        // reaching views beneath it.
        cl_quick.setOnTouchListener((v, event) -> true);

        stvQuickAnswer.setVisibility(VISIBLE);
    }

    public void setOnQuickButtonListener(OnQuickButtonListener onQuickButtonListener) {
        this.onQuickButtonListener = onQuickButtonListener;
    }

    /**
     * Starts a round with the full card and the collapse link shown; showNoContent starts the same
     * round without the link.
     */
    public void showHasContent() {
        isMini = false;
        setVisibility(VISIBLE);
        resetState(VISIBLE);
    }

    public void showNoContent() {
        isMini = false;
        setVisibility(VISIBLE);
        resetState(GONE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * The answer button is hidden and the compact button gets a gray background, and the form
     * shown follows isMini.
     */
    public void showQuickEnd() {
        stvQuickAnswer.setVisibility(GONE);
        setVisibility(VISIBLE);
        tvAnswerIn.setText("抢答结束");
        tvAnswerPrompt.setText("");
        tv_mine_quick.setText("已结束");
        tv_mine_quick.setBackgroundResource(R.drawable.btn_gray);
        if (isMini) {
            cl_quick.setVisibility(GONE);
            tv_mine_quick.setVisibility(VISIBLE);
        } else {
            cl_quick.setVisibility(VISIBLE);
            tv_mine_quick.setVisibility(GONE);
        }
    }

    /**
     * canShowContent decides only the collapse link, and only when the full form is shown.
     */
    public void showHaveQuicked(boolean canShowContent) {
        setVisibility(VISIBLE);
        stvQuickAnswer.setVisibility(GONE);
        tvAnswerIn.setText("已抢答");
        tvAnswerPrompt.setText("请在大屏上查看抢答结果");
        tv_mine_quick.setText("已抢答");
        tv_mine_quick.setBackgroundResource(R.drawable.btn_gray);
        if (isMini) {
            cl_quick.setVisibility(GONE);
            tv_mine_quick.setVisibility(VISIBLE);
        } else {
            cl_quick.setVisibility(VISIBLE);
            tv_mine_quick.setVisibility(GONE);
            tv_show_mini.setVisibility(canShowContent ? VISIBLE : GONE);
        }
    }

    /**
     * Undoes what the ended and answered states change: the answer button is shown again, and the
     * compact button gets white text and the red background back. The argument sets only
     * tv_show_mini's visibility.
     */
    private void resetState(int visible) {
        stvQuickAnswer.setVisibility(VISIBLE);
        cl_quick.setVisibility(VISIBLE);
        tv_show_mini.setVisibility(visible);
        tv_mine_quick.setVisibility(GONE);
        tvAnswerIn.setText("抢答中...");
        tvAnswerPrompt.setText("点击下方按钮立即抢答");
        tv_mine_quick.setText("抢答");
        tv_mine_quick.setTextColor(getResources().getColor(R.color.white));
        tv_mine_quick.setBackgroundResource(R.drawable.btn_red);
    }


    @Override
    public void onClick(View v) {
        // Both answer buttons share one callback, and the view changes nothing itself on a tap.
        switch (v.getId()) {
            case R.id.stv_quick_answer:
            case R.id.tv_mine_quick: {
                if (onQuickButtonListener != null) {
                    onQuickButtonListener.onQuickButtonClick();
                }
            }
            break;
            // Collapsing is remembered in isMini, so a later ended or answered state stays compact
            // until a new round starts.
            case R.id.tv_show_mini: {
                isMini = true;
                cl_quick.setVisibility(GONE);
                tv_mine_quick.setVisibility(VISIBLE);
                if (onQuickButtonListener != null) {
                    onQuickButtonListener.onShowContentClick();
                }
            }
            break;
        }
    }

    public interface OnQuickButtonListener {
        void onQuickButtonClick();

        void onShowContentClick();

    }
}
