/*
 * Shows a dialog that AndPermission calls before it continues an overlay permission request, and
 * hands the user's choice back through the given executor.
 */
package com.brasavia.lib_common.permission;

import android.content.Context;

import com.brasavia.lib_design.widget.CommonDialog;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

/**
 * 权限请求自定义提示
*/
public class OverlayRationale implements Rationale<Void> {

    @Override
    public void showRationale(Context context, Void data, final RequestExecutor executor) {
        // Confirm resumes the request with execute() and cancel ends it with cancel().
        // setCancelable(false) is set so the dialog is closed by one of these buttons and the
        // executor is not left waiting.
        new CommonDialog.Builder(context)
                .setTitle("允许打开悬浮窗权限，\n开启后可完整体验。")
                .setConfirm("去授权").setCancel("取消").setCancelable(false)
                .setListener(new CommonDialog.DialogClickListener() {
                    @Override
                    public void onConfirmClick() {
                        executor.execute();
                    }

                    @Override
                    public void onCancelClick() {
                        executor.cancel();
                    }
                }).show();
    }
}
