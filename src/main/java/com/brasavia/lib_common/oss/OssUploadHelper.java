/*
 * Uploads files through one shared OSS client that a lazily created singleton holds. Each upload
 * reports progress, success or failure to the given listener. When the listener is null, it posts
 * UploadEvent objects on the default EventBus instead, keyed by the local file path. Callbacks run
 * on the SDK's thread; nothing here switches to the UI thread. Failures are logged in detail and
 * reduced to one of three short messages for the user.
 */
package com.brasavia.lib_common.oss;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.OSSUtils;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class OssUploadHelper {

    private static final String endpoint = "https://oss-cn-hangzhou.aliyuncs.com";
    private static final String bucketName = "datedu";
    private static final String accessKeyId = "YOUR_ACCESS_KEY_ID";//accessKeyId--RAM用户的访问ID
    private static final String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";//accessKeySecret--RAM用户的访问密钥。
    /**
     * Created once by getInstance and reused for every upload.
     */
    private static OssUploadHelper instance;
    private OSSClient mOss;
    /**
     * Signs requests locally with the fixed key pair; the singleton holds it.
     */
    private OSSCustomSignerCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {
        @Override
        public String signContent(String content) {
            return OSSUtils.sign(accessKeyId, accessKeySecret, content);
        }
    };

    private OssUploadHelper() {
        initService();
    }

    /**
     * Double-checked: the lock is taken only while the instance is still null, and the inner check
     * stops two threads that both saw null from each building a client.
     */
    public static OssUploadHelper getInstance() {
        if (instance == null) {
            synchronized (OssUploadHelper.class) {
                if (instance == null) {
                    instance = new OssUploadHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Timeouts are twice OssHelper's at 60 seconds; concurrency and retries match.
     */
    private void initService() {
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(60 * 1000); // 连接超时
        conf.setSocketTimeout(60 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数
        // A saved OSS address (environment screen) stands in for the endpoint; at an IP address the
        // SDK puts objects at endpoint/bucket/key.
        mOss = new OSSClient(Utils.getApp(), HttpPath.getOssEndpoint(endpoint), credentialProvider, conf);
    }

    //OSS上传
    public void upload(String objectKey, String filePath, OssUploadListener listener) {
        // Shares OssHelper's metadata, so the object downloads under the local file name.
        ObjectMetadata meta = OssHelper.getObjectMetadata(filePath);

        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, filePath, meta);
        put.setProgressCallback((request, currentSize, totalSize) -> {
            Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
            float progress = (float) (currentSize * 1.0 / totalSize);
            // With no listener, progress goes out as a PROGRESS event, for example 0.25 for 512 of
            // 2048 bytes. The event is keyed by filePath so subscribers can tell concurrent
            // uploads apart.
            if (listener == null) {
                UploadEvent event = new UploadEvent();
                event.key = filePath;
                event.progress = progress;
                event.result = UploadEvent.Result.PROGRESS;
                EventBus.getDefault().post(event);
            } else {
                // Called on the SDK's thread, so a listener that touches views must switch to the
                // UI thread itself.
                listener.onProgress(progress);
            }
        });
        // 异步上传，可以设置进度回调
        mOss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");
                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());
                // SUCCESS events leave progress at its default 0, so subscribers should check
                // result first.
                if (listener == null) {
                    UploadEvent event = new UploadEvent();
                    event.key = filePath;
                    event.result = UploadEvent.Result.SUCCESS;
                    EventBus.getDefault().post(event);
                } else {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
                // FAIL events carry the same short message a listener would receive.
                if (listener == null) {
                    UploadEvent event = new UploadEvent();
                    event.key = filePath;
                    event.result = UploadEvent.Result.FAIL;
                    event.errorMsg = getErrorMsg(clientException, serviceException);
                    EventBus.getDefault().post(event);
                } else {
                    listener.onFailure(getErrorMsg(clientException, serviceException));
                }
            }

            // Client errors win over service errors, the reverse of OssHelper's order; the last
            // message covers the case where both are null.
            private String getErrorMsg(ClientException clientException, ServiceException serviceException) {
                if (clientException != null) {
                    return "请检查网络连接";
                }
                if (serviceException != null) {
                    return "服务器出错，请稍后重试";
                }
                return "上传服务出错啦";
            }
        });
    }

}
