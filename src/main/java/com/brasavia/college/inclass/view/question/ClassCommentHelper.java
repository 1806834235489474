/*
 * Shows class comments, calling show() before setting the model so the dialog's views already
 * exist.
 */
package com.brasavia.college.inclass.view.question;

import android.content.Context;

import com.brasavia.college.inclass.model.ClassCommentModel;

public class ClassCommentHelper {
    private ClassCommentDialog dialog;
    private Context mContext;

    public ClassCommentHelper(Context context) {
        mContext = context;
    }

    public void showDialog(ClassCommentModel classCommentModel) {
        // A dialog that is still showing is reused, so a new comment replaces the current one and
        // restarts its 2000 ms.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new ClassCommentDialog(mContext);
        }
        dialog.show();
        dialog.setClassCommentModel(classCommentModel);
    }
}
