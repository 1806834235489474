/*
 * Uploads one local file at a time to the connected peer through the websocket sender, in chunks
 * of at most 32 KB, with the pace set by the peer's replies. uploadFile stores the file and
 * listener in the singleton and sends an upload request. Replies fed into processParam either
 * finish at once, when the peer reports the same md5, or make upload send the chunk that starts at
 * the offset the peer says it has received. When that offset reaches the file length, uploadFinish
 * sends a finish command and reports success. mInfo, uploadListener and mIsClosedUpload are shared
 * by every step, so a new uploadFile call replaces the state of the current transfer.
 */
package com.brasavia.college.inclass.helper;

import android.text.TextUtils;

import com.brasavia.college.inclass.model.NsUploadFile;
import com.brasavia.college.inclass.upload.IUploadListener;
import com.brasavia.college.main.classroom.interactive.connect.NsConnectManger;
import com.brasavia.college.main.classroom.interactive.connect.NsSender;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.FileUtils;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_websocket.param.Param;
import com.brasavia.lib_websocket.param.ParamCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ClsUploadHelper {
    public static final int LIGHT_CLASS_SERVICE_ID = 1;
    private static final String TAG = "ClsUploadHelper";
    /**
     * Each call to upload reads at most this many bytes (32768).
     */
    private static final int upload_by_ws_size = 32 * 1024; //ws传输文件 分片大小
    private static ClsUploadHelper instance;
    /**
     * Set by setClosedUpload and reset to false by every uploadFile call; while true, processParam
     * drops replies, so the transfer stops after the chunk in flight.
     */
    private boolean mIsClosedUpload;
    /**
     * The file being uploaded; every callback reads its name and path at call time.
     */
    private NsUploadFile mInfo;

    private ClsUploadHelper() {
    }

    /**
     * Double-checked creation: the lock is taken only while instance is still null.
     */
    public static ClsUploadHelper getInstance() {
        if (instance == null) {
            synchronized (ClsUploadHelper.class) {
                if (instance == null) {
                    instance = new ClsUploadHelper();
                }
            }
        }
        return instance;
    }


    //取消上传
    public void setClosedUpload(boolean isClosedUpload) {
        mIsClosedUpload = isClosedUpload;
    }

    private IUploadListener uploadListener;

    //上传文件
    public void uploadFile(NsUploadFile uploadFile, IUploadListener listener) {
        // Cleared first so that a cancel from an earlier upload does not block this one.
        mIsClosedUpload = false;
        mInfo = uploadFile;
        uploadListener = listener;
        LogUtils.iTag(TAG, "开始上传文件,info=" + uploadFile.toString());
        // md5 and type come from the NsUploadFile constructor; mInfo is already set, so the
        // failure callback reports this file's name and path.
        if (TextUtils.isEmpty(uploadFile.md5) || TextUtils.isEmpty(uploadFile.type) || !FileUtils.isFileExists(uploadFile.path)) {
            LogUtils.iTag(TAG, "文件不存在");
            onFail("文件不存在");
            return;
        }
        // The peer's answer to this request comes back through processParam as chat.onupload_req.
        sendUploadReqCommand();
    }

    /**
     * 处理上传回执
     * 参数2: 文件名(含扩展名)
     * 参数3: 文件md5 或 已接收的偏移量
     */
    public void processParam(Param cmd) {
        if (mIsClosedUpload) {
            LogUtils.iTag(TAG, "取消上传");
            return;
        }
        String sendMethod = cmd.getMethod();
        // Answer to the upload request; parameter 3 is the md5 of the copy the peer holds, if it
        // has one.
        if (sendMethod.equalsIgnoreCase("chat.onupload_req")) {
            String fileName = cmd.getString(2);
            String md5 = cmd.getString(3);
            // mInfo.name is md5 plus extension, so a different name means the reply belongs to
            // another file.
            if (!TextUtils.equals(fileName, mInfo.name)) {
                onFail("非当前文件");
                return;
            }
            if (TextUtils.equals(md5, mInfo.md5)) {
                //pc端已经存在，直接推送成功
                LogUtils.iTag(TAG, "文件pc端已经存在,推送成功");
                uploadFinish();
                return;
            }
            //无文件 或者MD5不对，重传
            upload(mInfo.path, 0, 0);
        } else if (sendMethod.equalsIgnoreCase("chat.onupload")) {
            // Acknowledgement of a sent chunk; parameter 3 is the received offset, which becomes
            // the next read position.
            String fileName = cmd.getString(2);
            String recieveInfo = cmd.getString(3);
            if (!TextUtils.equals(fileName, mInfo.name)) {
                onFail("非当前文件");
                return;
            }
            //未收到偏移量，从头上传
            if (TextUtils.equals("", recieveInfo)) {
                upload(mInfo.path, 0, 0);
                return;
            }
            //接收不为空，获取文件接收偏移量
            long position = Long.valueOf(recieveInfo);
            // Example: 65536 of 100000 bytes received gives progress 0.65536.
            float progress = ((float) position) / mInfo.length;
            upload(mInfo.path, position, progress);
        }
    }

    /**
     * Sends one chunk and returns; the next chunk goes out only when the peer's reply calls this
     * again with a new offset.
     */
    private void upload(String uploadFilePath, long position, float progress) {
        NsSender sender = checkSenderNotNull();
        if (sender == null) {
            return;
        }
        File uploadFile = new File(uploadFilePath);
        //文件已上传
        if (uploadFile.length() <= position) {
            uploadFinish();
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(uploadFile);
            fis.skip(position);
            //还未上传空间大小是否比分片大小还要小，如果小使用还未上传的空间
            long uploadFileLeftSize = uploadFile.length() - position;
            // Example with a 100000-byte file: at position 65536, 34464 bytes are left, so a full
            // 32768-byte chunk is read; at position 98304, only the last 1696 bytes are read.
            long uploadSize = upload_by_ws_size > uploadFileLeftSize ? uploadFileLeftSize : upload_by_ws_size;
            //创建 指定大小的 字节数组
            byte[] buffer = new byte[(int) uploadSize];
            int len = fis.read(buffer);
            // read may return fewer bytes than the buffer holds, so only the len bytes actually
            // read are sent.
            byte[] buffer_new = new byte[len];
            System.arraycopy(buffer, 0, buffer_new, 0, len);
            // The offset travels with the data so the peer can place the chunk.
            sender.sendUpload(buffer_new, position, mInfo.name, "file");
            // Reports the progress the peer has confirmed, not counting this chunk.
            onProgress(progress);
            LogUtils.iTag(TAG, "filePath=" + uploadFilePath + "," + "推送中，推送进度 progress=" + progress);
        } catch (IOException e) {
            onFail(e.getMessage());
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The length is measured from the file again here rather than taken from mInfo.length.
     */
    private void sendUploadReqCommand() {
        NsSender sender = checkSenderNotNull();
        if (sender == null) {
            return;
        }
        byte[] bytes = ParamCommand.getUploadReqBytes("chat.onupload_req", "m_tea", UserHelper.getUId(),
                mInfo.name, String.valueOf(FileUtils.getFileLength(mInfo.path)), "file", false);
        sender.sendBinaryMessage(bytes);
    }

    //文件上传完成
    private void uploadFinish() {
        // If the sender is gone, a failure is reported instead of success.
        NsSender sender = checkSenderNotNull();
        if (sender == null) {
            return;
        }
        LogUtils.iTag(TAG, "文件上传完成" + mInfo.md5);
        // Success is reported only after the finish command is sent, because the listener may start
        // the next file, which replaces mInfo; a JSON error below still sends the partly filled
        // object.
        JSONObject subsend = new JSONObject();
        try {
            subsend.put("type", "cls");
            subsend.put("sortid", "uploadFinish");
            subsend.put("target", "null");
            subsend.put("filetype", mInfo.type);
            subsend.put("md5", mInfo.md5);
            // The name is URL-encoded as UTF-8.
            subsend.put("filename", URLEncoder.encode(mInfo.name, "utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        sender.sendSubsendCommand(subsend.toString());
        onSuccess();
    }

    /**
     * Returns a live sender, or null after reporting "sender not alive"; callers simply return on
     * null, so the failure callback is the only signal.
     */
    private NsSender checkSenderNotNull() {
        NsSender sender = NsConnectManger.getInstance().getSender();
        if (sender == null || !sender.isAlive()) {
            onFail("sender not alive");
            return null;
        }
        return sender;
    }


    private void onProgress(float progress) {
        if (uploadListener != null) {
            uploadListener.onUploadProgress(mInfo.name, progress);
        }
    }

    private void onSuccess() {
        if (uploadListener != null) {
            uploadListener.onUploadSuccess(mInfo.name, mInfo.path);
        }
    }

    private void onFail(String msg) {
        if (uploadListener != null) {
            uploadListener.onUploadFailed(mInfo.name, mInfo.path, msg);
        }
    }

}
