/*
 * Builds the dialog that AndPermission shows before a runtime request continues, choosing its text
 * from the first requested permission and letting the user resume or abandon the request.
 */
package com.brasavia.lib_common.permission;

import android.Manifest;
import android.content.Context;

import com.brasavia.lib_common.R;
import com.brasavia.lib_design.widget.CommonDialog;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

/**
 * 权限请求自定义提示
 */
public final class RuntimeRationale implements Rationale<List<String>> {

    @Override
    public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {
        // Fallback text made from the app name plus the joined group names from
        // PermissionUtils.getPermissionText. It is used when the first permission matches no case
        // below.
        String text = "请授予" + context.getString(R.string.app_name) + PermissionUtils.getPermissionText(context, permissions) + "权限";
        // Only the first entry decides the text, e.g. [CAMERA, RECORD_AUDIO] shows the camera
        // message with no mention of the microphone. The write and read storage permissions share
        // one message.
        switch (permissions.get(0)) {
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                text = "允许获取位置权限，\n开启后连接同屏更方便。";
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                text = "允许使用存储权限，\n开启后可完整体验移动授课助手。";
                break;
            case Manifest.permission.RECORD_AUDIO:
                text = "允许打开麦克风权限，\n开启后录制才有声音。";
                break;
            case Manifest.permission.CAMERA:
                text = "允许打开相机权限，\n开启后才可进行拍照。";
                break;
            default:
                break;
        }
        // Confirm calls execute() to continue the request and cancel calls cancel() to stop it.
        // The dialog is non-cancelable, so the choice is made through a button.
        new CommonDialog.Builder(context)
                .setTitle(text)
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
