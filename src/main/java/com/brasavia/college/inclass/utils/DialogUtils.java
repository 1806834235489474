/*
 * Static helpers for two dialogs. One is a quit confirmation that closes the NsConnectManger
 * connection and finishes the given activity on confirm. The other is a preconfigured spinner
 * progress dialog.
 */
package com.brasavia.college.inclass.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.brasavia.college.main.classroom.interactive.connect.NsConnectManger;
import com.brasavia.lib_design.widget.CommonDialog;

public class DialogUtils {

    public static void showQuitDialog(final Activity waitQuitActivity) {
        // Cancel does nothing beyond closing the dialog; only confirm tears down the connection
        // and the activity.
        CommonDialog.show(waitQuitActivity, "确定退出吗?", new CommonDialog.DialogClickListener() {
            @Override
            public void onCancelClick() {

            }

            @Override
            public void onConfirmClick() {
                // 关闭socket链接
                NsConnectManger.getInstance().destroy();
                waitQuitActivity.finish();
            }
        });
    }

    /**
     * Returns the dialog without showing it, so the caller must call show(). It cannot be closed
     * by back or by an outside touch, so the caller must also dismiss it.
     */
    public static ProgressDialog createSpinnerProgressDialog(String msg, Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }
}
