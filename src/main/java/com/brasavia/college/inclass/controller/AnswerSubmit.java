/*
 * Submits an answer sheet. execute stores the answer JSON and listener, then checks that every
 * listed photo file exists. With no photos it sends the answer at once; otherwise it hands the
 * list to a BatchUpload with itself as the progress callback. Each upload callback only posts a
 * message to a main-looper Handler, which drives a reused progress dialog, cancels the whole batch
 * on one failure, and sends the answer once all uploads finish. Sending works only while
 * NsConnectManger is connected, and it moves the state to SUBMIT_COMPLETE and notifies the
 * listener.
 */
package com.brasavia.college.inclass.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brasavia.college.inclass.interfaces.IAnswerSubmit;
import com.brasavia.college.inclass.model.NsUploadFile;
import com.brasavia.college.inclass.upload.BatchUpload;
import com.brasavia.college.inclass.upload.IBatchUpload;
import com.brasavia.college.inclass.utils.DialogUtils;
import com.brasavia.college.main.classroom.interactive.connect.NsConnectManger;
import com.brasavia.lib_common.utils.FileUtils;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.ToastUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * 试卷答案提交
 */
public class AnswerSubmit implements IAnswerSubmit<NsUploadFile>, IBatchUpload {
    private static final String TAG = "AnswerSubmit";
    /**
     * Set in the constructor and never null until destroy() clears it.
     */
    private BatchUpload mUpload;
    /**
     * Answer payload held from execute() until the uploads finish, then sent as a string.
     */
    private JSONObject mAnswerResult;
    private Context mContext;
    /**
     * Goes from UNSUBMIT to SUBMITING in execute(), to SUBMIT_COMPLETE only after a successful
     * send, and back to UNSUBMIT through resetSubmitState() or cancel().
     */
    private IAnswerSubmit.SubmitState mSubmitState;
    private IAnswerSubmit.OnSubmitSuccess mListener;
    private Handler mHandler;

    public AnswerSubmit(Context ctx, BatchUpload upload) {
        mContext = ctx;
        mUpload = upload;
        mSubmitState = SubmitState.UNSUBMIT;
        // A null upload is rejected at construction, so later upload calls can assume one exists.
        if (mUpload == null) {
            throw new RuntimeException("上传接口不能为空");
        }
        // mHandler is always null at this point, so each instance gets a fresh handler; binding it
        // to the main looper lets callbacks from any thread update dialogs and toasts.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case UPLOAD_ONCE_START: {
                            // arg1 carries the zero-based index, so index 0 is shown as 上传第1个图片.
                            int index = msg.arg1;
                            String tip = getUploadMsgString(index + 1);
                            showUploadProgressDialog(tip);
                            break;
                        }
                        case UPLOAD_ONCE_SUCESS:
                            break;
                        case UPLOAD_ONCE_FAIL: {
                            // One failed photo cancels the whole batch rather than skipping that
                            // file.
                            if (mUpload != null) {
                                mUpload.cancelUpload();
                            }
                            dismissUploadProgressDialog();
                            // The toast appears only when the connection is down; other failures
                            // just close the dialog.
                            if (!NsConnectManger.getInstance().isConnect()) {
                                ToastUtil.showToast("请先加入班级");
                            }
                        }
                        break;
                        case UPLOAD_ALL_FINISH: {
                            dismissUploadProgressDialog();
                            ToastUtil.showToast("相片上传完成");
                            // The answer is sent only once every photo has reported finished.
                            sendAnswerResult();
                        }
                        break;
                        case UPLOAD_CANCEL: {
                            dismissUploadProgressDialog();
                            ToastUtil.showToast("上传取消");
                        }
                        break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    private void sendAnswerResult() {
        // With no execute() call, or a null answer passed to it, the method stops here and the
        // state is left unchanged.
        if (mAnswerResult == null) {
            ToastUtil.showToast("提交失败,提交的内容为空");
            LogUtils.eTag(TAG, "提交失败,提交的内容为空");
            return;
        }
        // When disconnected, the state stays as it was and the listener is not called.
        if (NsConnectManger.getInstance().isConnect()) {
            NsConnectManger.getInstance().getSender().sendSubsendCommand(mAnswerResult.toString());
            LogUtils.eTag(TAG, "提交成功，" + mAnswerResult.toString());
            mSubmitState = SubmitState.SUBMIT_COMPLETE;
            if (mListener != null) {
                mListener.onSuccess();
            }
        } else {
            ToastUtil.showToast("连接断开,发送失败");
        }
    }

    private String getUploadMsgString(int index) {
        return String.format("上传第%s个图片", index);
    }

    @Override
    public void execute(JSONObject answerResult, List<NsUploadFile> uploadFiles, OnSubmitSuccess lsn) {
        mListener = lsn;
        mAnswerResult = answerResult;
        mSubmitState = SubmitState.SUBMITING;
        LogUtils.eTag("uploadphoto", "开始提交: " + System.currentTimeMillis());
        startSubmit(uploadFiles);
    }

    private void startSubmit(List<NsUploadFile> uploadFiles) {
        LogUtils.eTag("提交", "开始提交, connected " + NsConnectManger.getInstance().isConnect());
        // Every path is checked before anything uploads; one missing file aborts the whole
        // submission with a toast.
        for (NsUploadFile file : uploadFiles) {
            if (!FileUtils.isFileExists(file.path)) {
                ToastUtil.showToast(file.path + "路径的图片不存在，请重新选择提交");
                return;
            }
        }
        //没有需要上传的图片，直接提交答案
        if (uploadFiles.size() == 0) {
            // With an empty list, the answer goes out at once, skipping BatchUpload and the
            // dialog.
            sendAnswerResult();
            return;
        }
        // Passing this registers the IBatchUpload callbacks below for the batch.
        mUpload.execute(uploadFiles, this);
    }

    @Override
    public void onOnceUploadStart(String id, String path, int currentIndex) {
        // Callbacks only enqueue messages; the index goes in arg1, and the handler never reads
        // arg2.
        mHandler.sendMessage(mHandler.obtainMessage(UPLOAD_ONCE_START, currentIndex, currentIndex));
    }

    @Override
    public void onOnceUploadSuccess(String id, String path) {
        mHandler.sendMessage(mHandler.obtainMessage(UPLOAD_ONCE_SUCESS));
    }

    @Override
    public void onOnceUploadFail(String id, String path) {
        mHandler.sendMessage(mHandler.obtainMessage(UPLOAD_ONCE_FAIL));
    }

    @Override
    public void onCancelUpload() {
        mHandler.sendMessage(mHandler.obtainMessage(UPLOAD_CANCEL));
    }

    @Override
    public void onAllUploadFinish() {
        mHandler.sendMessage(mHandler.obtainMessage(UPLOAD_ALL_FINISH));
        LogUtils.eTag("uploadphoto", "上传完成: " + System.currentTimeMillis());

    }

    /**
     * Created lazily on the first upload start and reused for later photos and submissions.
     */
    private ProgressDialog uploadProgressDialog;

    private void showUploadProgressDialog(final String msg) {
        if (uploadProgressDialog == null) {
            uploadProgressDialog = DialogUtils.createSpinnerProgressDialog(msg, mContext);
            // The positive button runs cancel(), which dismisses the dialog and cancels the batch.
            uploadProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消上传", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel();
                }
            });
        }
        uploadProgressDialog.setMessage(msg);
        // A failure from show() is caught and logged, so message handling goes on.
        try {
            uploadProgressDialog.show();
        } catch (Exception e) {
            LogUtils.eTag("", "");
        }
    }

    public void dismissUploadProgressDialog() {
        if (uploadProgressDialog != null) {
            uploadProgressDialog.dismiss();
        }
    }

    /**
     * Handler message codes; only UPLOAD_ONCE_START carries data, in arg1.
     */
    private static final int UPLOAD_ONCE_START = 0;
    private static final int UPLOAD_ONCE_SUCESS = 1;
    private static final int UPLOAD_ONCE_FAIL = 2;
    private static final int UPLOAD_ALL_FINISH = 3;
    private static final int UPLOAD_CANCEL = 4;

    public boolean isSubmitComplete() {
        // mSubmitState is set in the constructor and never assigned null, so this equals call has
        // a non-null receiver.
        return mSubmitState.equals(SubmitState.SUBMIT_COMPLETE);
    }

    @Override
    public void resetSubmitState() {
        mSubmitState = SubmitState.UNSUBMIT;
    }

    public SubmitState getmSubmitState() {
        return mSubmitState;
    }

    @Override
    public void cancel() {
        dismissUploadProgressDialog();
        // The state resets only while the upload still exists, that is, before destroy().
        if (mUpload != null) {
            mUpload.cancelUpload();
            resetSubmitState();
        }
    }

    @Override
    public void destroy() {
        // After destroy() this object cannot be reused, because mUpload and mHandler are null and
        // a later upload callback would throw. A progress dialog still showing goes with it.
        dismissUploadProgressDialog();
        if (mListener != null) {
            mListener = null;
        }
        if (mUpload != null) {
            mUpload.destroy();
            mUpload = null;
        }
        if (mHandler != null) {
            // Drops queued upload messages so none reaches the handler logic after destroy().
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }
}
