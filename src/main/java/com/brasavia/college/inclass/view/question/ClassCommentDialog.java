/*
 * Pop-up that shows one class comment, with its icon and score styled by whether the score is
 * positive, then dismisses itself after 2000 ms. A comment with no student name is shown only to
 * users listed in its student ids; for anyone else the dialog is dismissed. The auto-dismiss runs
 * on a java.util.Timer owned by the dialog and cancelled when it is dismissed.
 */
package com.brasavia.college.inclass.view.question;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brasavia.college.R;
import com.brasavia.college.inclass.model.ClassCommentModel;
import com.brasavia.lib_common.user.UserHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ClassCommentDialog extends Dialog {

    private Context mContext;

    private RelativeLayout rl_comment_view;
    private ImageView iv_type_comment;
    private TextView tv_type_score_comment;
    private TextView tv_type_comment;

    /**
     * One timer thread per dialog. dismissTask holds the pending auto-dismiss so that a later
     * comment can cancel it.
     */
    private Timer timer = new Timer();
    private TimerTask dismissTask;

    ClassCommentDialog(Context context) {
        super(context, R.style.DialogMircoTheme);
        mContext = context;
        // A dismissed dialog is not shown again (a new comment gets a new dialog), so its timer
        // thread ends with it.
        setOnDismissListener(dialog -> timer.cancel());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_class_comment);
        initView();
    }

    private void initView() {
        rl_comment_view = findViewById(R.id.rl_comment_view);
        iv_type_comment = findViewById(R.id.iv_type_comment);
        tv_type_score_comment = findViewById(R.id.tv_type_score_comment);
        tv_type_comment = findViewById(R.id.tv_type_comment);
    }

    /**
     * Views are looked up in onCreate, so this must be called after show(), as ClassCommentHelper
     * does. A null model changes nothing.
     */
    void setClassCommentModel(ClassCommentModel classCommentModel) {
        if (classCommentModel == null) {
            return;
        }
        // stuName为空时 只有stuids中的学生可以看见
        if (TextUtils.isEmpty(classCommentModel.getStuname())) {
            List<String> stuids = classCommentModel.getStuids();
            boolean isContain = false;
            // With no logged-in user it returns before showing the comment or scheduling the
            // auto-dismiss.
            if(UserHelper.getUserBean()==null){
                return;
            }
            String userId = UserHelper.getUId();
            // A match needs a non-empty user id. For example, ids a and b with user b shows the
            // comment, while an empty id list dismisses the dialog.
            for (String id : stuids) {
                if (!TextUtils.isEmpty(userId) && TextUtils.equals(id, userId)) {
                    isContain = true;
                }
            }
            if (!isContain) {
                dismiss();
                return;
            }
        }
        rl_comment_view.setVisibility(View.VISIBLE);
        setCommentView(classCommentModel);

        // Every call schedules an auto-dismiss 2000 ms later and cancels the one an earlier
        // comment scheduled, so a new comment stays its full 2000 ms.
        if (dismissTask != null) {
            dismissTask.cancel();
        }
        // purge drops the cancelled task from the timer's queue.
        timer.purge();
        timer.schedule(dismissTask = new TimerTask() {
            @Override
            public void run() {
                if (isShowing()) {
                    dismiss();
                }
            }
        }, 2000);
    }

    private void setCommentView(ClassCommentModel classCommentModel) {
        // Any score containing '+' counts as positive. '+2' loads icon_right and leaves the row
        // unselected; '-1' loads icon_bad and marks the row selected for its other style.
        boolean isAdd = classCommentModel.getScore().contains("+");
        Glide.with(mContext).load(isAdd ? R.mipmap.icon_right : R.mipmap.icon_bad).into(iv_type_comment);
        tv_type_score_comment.setText(classCommentModel.getScore());
        rl_comment_view.setSelected(!isAdd);
        tv_type_comment.setText(classCommentModel.getTypename());
    }
}
