/*
 * Runs single upload, download and delete requests against OSS. Each request gets a fresh helper
 * that owns its own client, task and progress dialog. Static entry points fill in defaults, with
 * the top activity as context and the dialog shown. They then call a private worker that builds
 * the request, starts it asynchronously, stores the task and optionally opens a cancellable
 * progress view. SDK callbacks compute fractional progress, hop to the UI thread, notify the
 * caller's listener and close the dialog. A separate synchronous upload blocks and reports success
 * as a boolean, and the shared metadata builder marks uploads as attachments under their file
 * name.
 */
package com.brasavia.lib_common.oss;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.OSSUtils;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.brasavia.lib_common.utils.ActivityUtils;
import com.brasavia.lib_common.utils.FileUtils;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.utils.Utils;
import com.brasavia.lib_design.widget.CommonProgressView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OssHelper {

    private static final String endpoint = "https://oss-cn-hangzhou.aliyuncs.com";
    private static final String bucketName = "datedu";
    private static final String accessKeyId = "YOUR_ACCESS_KEY_ID";//accessKeyId--RAM用户的访问ID
    private static final String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";//accessKeySecret--RAM用户的访问密钥。
    /**
     * Signs each request's string-to-sign on the device with the fixed key pair; being static, it
     * is shared by every helper instance.
     */
    private static OSSCustomSignerCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {
        @Override
        public String signContent(String content) {
            return OSSUtils.sign(accessKeyId, accessKeySecret, content);
        }
    };
    /**
     * Built per instance in the constructor, so helpers never share a client.
     */
    private OSSClient mOss;
    /**
     * Last started request; the dialog's cancel action reads it to abort that request.
     */
    private OSSAsyncTask task;
    /**
     * Stays null unless a dialog was asked for; progress callbacks and dismissal skip it while
     * null.
     */
    private CommonProgressView progressView;

    /**
     * Every static entry point reaches this constructor, so each operation builds a new client
     * with these settings.
     */
    private OssHelper() {
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(30 * 1000); // 连接超时
        conf.setSocketTimeout(30 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数
        // A saved OSS address (environment screen) stands in for the endpoint; at an IP address the
        // SDK puts objects at endpoint/bucket/key.
        mOss = new OSSClient(Utils.getApp(), HttpPath.getOssEndpoint(endpoint), credentialProvider, conf);
    }

    //OSS上传
    public static OssHelper upload(String objectKey, String filePath, OssUploadListener listener) {
        // Defaults the context to the current top activity, which also hosts the progress dialog.
        return upload(ActivityUtils.getTopActivity(), objectKey, filePath, listener);
    }

    public static OssHelper upload(Context context, String objectKey, String filePath, OssUploadListener listener) {
        // Defaults to showing the progress dialog.
        return upload(context, objectKey, filePath, true, listener);
    }

    public static OssHelper upload(String objectKey, String filePath, boolean isShowDialog, OssUploadListener listener) {
        return upload(ActivityUtils.getTopActivity(), objectKey, filePath, isShowDialog, listener);
    }

    /**
     * Returns the helper so the caller holds the instance whose task and dialog belong to this
     * upload.
     */
    public static OssHelper upload(Context context, String objectKey, String filePath, boolean isShowDialog, OssUploadListener listener) {
        OssHelper ossHelper = new OssHelper();
        ossHelper.ossupload(context, objectKey, filePath, isShowDialog, listener);
        return ossHelper;
    }


    //OSS同步上传
    public static boolean upload(String bucketName, String objectKey, String filePath) {
        // Blocking variant: it builds its own helper and returns true only when the put succeeds.
        OssHelper ossHelper = new OssHelper();
        return ossHelper.syncUpload(bucketName, objectKey, filePath);
    }

    //OSS下载
    public static OssHelper download(String objectKey, String filePath, OssDownloadListener listener) {
        return download(ActivityUtils.getTopActivity(), objectKey, filePath, listener);
    }

    public static OssHelper download(Context context, String objectKey, String filePath, OssDownloadListener listener) {
        return download(context, objectKey, filePath, true, listener);
    }

    public static OssHelper download(String objectKey, String filePath, boolean isShowDialog, OssDownloadListener listener) {
        return download(ActivityUtils.getTopActivity(), objectKey, filePath, isShowDialog, listener);
    }

    /**
     * Same shape as the upload entry point, with a fresh helper for each download.
     */
    public static OssHelper download(Context context, String objectKey, String filePath, boolean isShowDialog, OssDownloadListener listener) {
        OssHelper ossHelper = new OssHelper();
        ossHelper.ossdownload(context, objectKey, filePath, isShowDialog, listener);
        return ossHelper;
    }

    /**
     * 删除文件
     */
    public static OssHelper dele(String objectKey, OssDeleListener listener) {
        return dele(ActivityUtils.getTopActivity(), objectKey, listener);
    }

    public static OssHelper dele(Context context, String objectKey, OssDeleListener listener) {
        return dele(context, objectKey, true, listener);
    }

    public static OssHelper dele(String objectKey, boolean isShowDialog, OssDeleListener listener) {
        return dele(ActivityUtils.getTopActivity(), objectKey, isShowDialog, listener);
    }

    /**
     * Same pattern for deletes; the returned helper owns this request's task and dialog.
     */
    public static OssHelper dele(Context context, String objectKey, boolean isShowDialog, OssDeleListener listener) {
        OssHelper ossHelper = new OssHelper();
        ossHelper.ossdele(context, objectKey, isShowDialog, listener);
        return ossHelper;
    }


    private void ossupload(Context context, String objectKey, String filePath, boolean isShowDialog, OssUploadListener listener) {
        // The metadata sets a Content-Disposition so the stored object downloads under the local
        // file's name.
        ObjectMetadata meta = getObjectMetadata(filePath);

        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, filePath, meta);
        // Runs on an SDK thread. For example, 512 of 2048 bytes gives 0.25, which goes to the
        // listener as is and shows as 25 on the dialog.
        put.setProgressCallback((request, currentSize, totalSize) -> {
            Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
            // Multiplying by 1.0 forces double division; a totalSize of 0 yields NaN or infinity
            // rather than an exception.
            float progress = (float) (currentSize * 1.0 / totalSize);
            // Hops to the UI thread through the current top activity, so the listener and dialog
            // are touched there.
            ActivityUtils.getTopActivity().runOnUiThread(() -> {
                if (listener != null) {
                    listener.onProgress(progress);
                }
                if (progressView != null) {
                    progressView.setValue((int) (progress * 100));
                }
            });
        });
        // 异步上传，可以设置进度回调
        task = mOss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                ActivityUtils.getTopActivity().runOnUiThread(() -> {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    dismissProgressDialog();
                });
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                String msg = "上传失败";
                // When both exceptions are present, the service message overwrites the client one
                // because it is checked second.
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                    msg = "上传失败：" + clientExcepion.getLocalizedMessage();
                }
                if (serviceException != null) {
                    // 服务异常
                    msg = "上传失败：" + serviceException.getRawMessage();
                }
                final String fmsg = msg;
                // Failure, like success, notifies the listener before closing the dialog, both on
                // the UI thread.
                ActivityUtils.getTopActivity().runOnUiThread(() -> {
                    if (listener != null) {
                        listener.onFailure(fmsg);
                    }
                    dismissProgressDialog();
                });
            }
        });
        // The dialog opens after the request is already running; its cancel action reads task only
        // when pressed.
        if (isShowDialog) {
            showProgressDialog(context, "正在上传...");
        }
    }

    /**
     * The bucketName parameter shadows the class constant, so callers choose the bucket on this
     * path.
     */
    private boolean syncUpload(String bucketName, String objectKey, String filePath) {
        ObjectMetadata meta = getObjectMetadata(filePath);
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, filePath, meta);
        try {
            // Blocks the calling thread until the SDK finishes the put, including its configured
            // retries.
            PutObjectResult putResult = mOss.putObject(put);
            Log.d("PutObject", "UploadSuccess");
            Log.d("ETag", putResult.getETag());
            Log.d("RequestId", putResult.getRequestId());
            return true;
        } catch (ClientException e) {
            // 本地异常如网络异常等
            e.printStackTrace();
        } catch (ServiceException e) {
            // 服务异常
            Log.e("RequestId", e.getRequestId());
            Log.e("ErrorCode", e.getErrorCode());
            Log.e("HostId", e.getHostId());
            Log.e("RawMessage", e.getRawMessage());
        }
        // Either exception type ends here with false; other runtime exceptions propagate to the
        // caller.
        return false;
    }

    /**
     * Public so OssUploadHelper builds the same attachment metadata.
     */
    public static ObjectMetadata getObjectMetadata(String filePath) {
        ObjectMetadata meta = new ObjectMetadata();
        String filename = FileUtils.getFileName(filePath);
        try {
            // URL-encoding keeps the header ASCII: a name such as my file.pdf becomes
            // filename=my+file.pdf.
            meta.setContentDisposition("attachment;filename=" + URLEncoder.encode(filename, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the metadata is returned without a disposition.
            e.printStackTrace();
        }
        return meta;
    }

    private void ossdownload(Context context, String objectKey, String filePath, boolean isShowDialog, OssDownloadListener listener) {
        // 构造下载请求
        GetObjectRequest get = new GetObjectRequest(bucketName, objectKey);
        // Same progress mapping as uploads, but posted through Utils.runOnUiThread instead of the
        // top activity.
        get.setProgressListener((request, currentSize, totalSize) -> {
            Log.d("GetObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
            float progress = (float) (currentSize * 1.0 / totalSize);
            Utils.runOnUiThread(() -> {
                if (listener != null) {
                    listener.onProgress(progress);
                }
                if (progressView != null) {
                    progressView.setValue((int) (progress * 100));
                }
            });
        });
        // 异步下载
        task = mOss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                // The response stream is written to filePath on the SDK callback thread, before
                // any hop to the UI thread.
                if (FileUtils.writeToLocal(filePath, result.getObjectContent())) {
                    Utils.runOnUiThread(() -> {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                        dismissProgressDialog();
                    });
                } else {
                    // A failed write reuses this callback's own failure path. The listener then
                    // gets a download-failure message built from that exception, and the dialog
                    // still closes.
                    onFailure(request, new ClientException("写入文件失败 " + filePath), null);
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                String msg = "下载失败";
                // The service message wins over the client one when both are set, because it is
                // assigned last.
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                    msg = "下载失败：" + clientExcepion.getLocalizedMessage();
                }
                if (serviceException != null) {
                    // 服务异常
                    msg = "下载失败：" + serviceException.getRawMessage();
                }
                final String fmsg = msg;
                Utils.runOnUiThread(() -> {
                    if (listener != null) {
                        listener.onFailure(fmsg);
                    }
                    dismissProgressDialog();
                });
            }
        });
        if (isShowDialog) {
            showProgressDialog(context, "正在下载...");
        }
    }

    /**
     * Deletes report no progress, so the dialog only waits for the result.
     */
    private void ossdele(Context context, String objectKey, boolean isShowDialog, OssDeleListener listener) {
        // 构造删除请求
        DeleteObjectRequest dele = new DeleteObjectRequest(bucketName, objectKey);
        // 异步删除
        task = mOss.asyncDeleteObject(dele, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
            @Override
            public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
                Utils.runOnUiThread(() -> {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    dismissProgressDialog();
                });
            }

            @Override
            public void onFailure(DeleteObjectRequest request, ClientException clientException, ServiceException serviceException) {
                String msg = "删除失败";
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                    msg = "删除失败：" + clientException.getLocalizedMessage();
                }
                if (serviceException != null) {
                    // 服务异常
                    msg = "删除失败：" + serviceException.getRawMessage();
                }
                final String fmsg = msg;
                Utils.runOnUiThread(() -> {
                    if (listener != null) {
                        listener.onFailure(fmsg);
                    }
                    dismissProgressDialog();
                });
            }
        });
        // The dialog's cancel action aborts this delete through task.
        if (isShowDialog) {
            showProgressDialog(context, "正在删除...");
        }
    }

    /**
     * Only the first call on a helper creates a dialog; its cancel action aborts whatever task
     * holds when pressed.
     */
    private void showProgressDialog(Context context, String msg) {
        if (progressView == null) {
            progressView = CommonProgressView.show(context, msg, () -> {
                if (task != null) {
                    task.cancel();
                }
            });
        }
    }

    /**
     * The reference is kept after dismissal, so a later showProgressDialog on this helper would
     * not open a new dialog.
     */
    private void dismissProgressDialog() {
        if (progressView != null) {
            progressView.dismiss();
        }
    }

}
