/*
 * Overlay for a random pick. startRand shows the full card while picking, and showResult puts the
 * name in both the card and the compact label. When canShowContent is true, the card collapses to
 * the label 2000 ms later; the timer thread posts that change to mHandler so the views change on
 * its looper. miniTask holds the one pending collapse, which startRand and each new result cancel.
 */
package com.brasavia.college.inclass.view.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brasavia.college.R;

import java.util.Timer;
import java.util.TimerTask;

public class RandomQuestionView extends RelativeLayout {

    private TextView tv_name;
    private View cl_rand;
    private TextView tv_mine_rand;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this view.
     */
    private Handler mHandler=new Handler();
    private Timer timer;
    private TimerTask miniTask;

    public RandomQuestionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_question_rand, this);
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        tv_name = findViewById(R.id.tv_name);
        tv_mine_rand = findViewById(R.id.tv_mine_rand);
        cl_rand = findViewById(R.id.cl_rand);

        cl_rand.setOnTouchListener((v, event) -> true);

        timer=new Timer();
    }

    public void startRand() {
        // A collapse still pending from an earlier result must not fold the new round.
        if (miniTask != null) miniTask.cancel();
        setVisibility(VISIBLE);
        cl_rand.setVisibility(VISIBLE);
        tv_mine_rand.setVisibility(GONE);
        tv_name.setText("随机中");
    }

    /**
     * True only after a collapse, since showMiniResult is the only place that hides the card.
     */
    public boolean isShowMini() {
        return cl_rand.getVisibility() == GONE;
    }

    private void showMiniResult() {
        tv_mine_rand.setVisibility(VISIBLE);
        cl_rand.setVisibility(GONE);
    }

    public void showResultEnd(boolean canShowContent) {
        showResult("随机结束",canShowContent);
    }

    public void showResult(String name, boolean canShowContent) {
        setVisibility(VISIBLE);
        cl_rand.setVisibility(VISIBLE);
        // String.valueOf turns a null name into the text 'null'.
        tv_name.setText(String.valueOf(name));
        tv_mine_rand.setText(String.valueOf(name));
        tv_mine_rand.setVisibility(GONE);
        // Cancelling first restarts the 2000 ms on each result, and a result without content
        // cancels a collapse that an earlier result scheduled.
        if (miniTask != null) miniTask.cancel();
        if (canShowContent) {
            timer.schedule(miniTask = new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showMiniResult();
                        }
                    });
                }
            }, 2000);
        }
    }

    public void hide() {
        setVisibility(GONE);
    }
}
