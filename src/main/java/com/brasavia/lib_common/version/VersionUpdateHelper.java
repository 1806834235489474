/*
 * Checks the server for a newer version, shows the update dialog, then downloads, verifies and
 * installs the APK. testVersion asks for the storage permissions, and PermissionUtils then runs
 * testReally, which queries the update info, posts a VersionUpdateEvent and can fill in the local
 * path and show the dialog. The dialog's update button calls appUpdate, which installs an already
 * verified local file or downloads with a progress dialog and checks the MD5 before installing.
 * Both dialogs are created lazily and reused, and mDisposable stops checks from overlapping.
 */
package com.brasavia.lib_common.version;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.http.HttpOkGoHelper;
import com.brasavia.lib_common.permission.PermissionUtils;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.AppUtils;
import com.brasavia.lib_common.utils.FileUtils;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.Md5Util;
import com.brasavia.lib_common.utils.RxTransformer;
import com.brasavia.lib_common.utils.ToastUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

import io.reactivex.disposables.Disposable;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 说明: 检查更新，是否更新，以及更新进度
 */
public class VersionUpdateHelper {
    /**
     * Used to build both the update dialog and the progress dialog.
     */
    private Context mContext;
    /**
     * Non-null and not disposed while a check is in flight.
     */
    private Disposable mDisposable;
    private VersionUpdateDialog mVersionUpdateDialog = null;
    private VersionHorizontalProgressDialog mProgressDialog;

    public VersionUpdateHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Called after each successful check with the server's version code, whether or not it is
     * newer.
     */
    public interface ITestVersionCallBack {
        void onVersion(int version);
    }

    public void testVersion() {
        // Default: show the dialog, no callback.
        testVersion(true, null);
    }

    public void testVersion(boolean bShowDialog, ITestVersionCallBack callBack) {
        // testReally runs only from the PermissionUtils callback.
        PermissionUtils.request(() -> testReally(bShowDialog, callBack),
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void testReally(boolean bShowDialog, ITestVersionCallBack callBack) {
        // While an earlier check is still running, a new call returns without sending a request.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            return;
        }
        String schoolId = UserHelper.getSchoolId();
        String userId = UserHelper.getUId();

        // The installed version code that the server's versioncode is compared against.
        final int version = AppUtils.getAppVersionCode();
        // The query identifies the app package, the installed version code and name, and the
        // current school and user.
        mDisposable = HttpOkGoHelper.get(HttpPath.getAppUpdateInfo())
                .addQueryParameter("applicationId", AppUtils.getAppPackageName())
                .addQueryParameter("versionCode", String.valueOf(AppUtils.getAppVersionCode()))
                .addQueryParameter("versionName", AppUtils.getAppVersionName())
                .addQueryParameter("schoolId", schoolId)
                .addQueryParameter("userId", userId)
                .start(VersionResponse.class)
                .compose(RxTransformer.switchSchedulers())
                .map(versionResponse -> versionResponse.data)
                .subscribe(versionModel -> {
                    LogUtils.i("检查更新 version = " + version + " server = " + versionModel.getVersioncode()
                            + " isvalid = " + versionModel.getIsvalid());
                    // Example: with installed 120, a server "121" with isvalid 1 posts true, while
                    // "120", or "121" with isvalid 0, posts false.
                    if (Integer.valueOf(versionModel.getVersioncode()) <= version || versionModel.getIsvalid() != 1) {
                        EventBus.getDefault().post(new VersionUpdateEvent(false));
                    } else {
                        EventBus.getDefault().post(new VersionUpdateEvent(true));
                        if (bShowDialog) {
                            // Path and name are set only on this branch, and appUpdate and
                            // isApkDownload rely on them; the trailing "/" lets the two be joined
                            // directly.
                            versionModel.setDir(Environment.getExternalStorageDirectory().toString() + "/datedu/" + AppUtils.getAppPackageName() + "/apk/");
                            // The file name joins versionname and versioncode, e.g. "1.2.0_120.apk".
                            versionModel.setApkName(String.format("%s_%s.apk", versionModel.getVersionname(), versionModel.getVersioncode()));
                            showVersionUpdateDialog(versionModel);
                        }
                    }
                    // Runs in both branches, after the event is posted.
                    if (callBack != null) {
                        callBack.onVersion(Integer.valueOf(versionModel.getVersioncode()));
                    }
                }, throwable -> {
                    // A failed check logs and shows the error message; no event is posted and the
                    // callback is not called.
                    LogUtils.e("检查更新 " + throwable.getMessage());
                    ToastUtil.showToast(throwable.getMessage());
                });
    }

    private void showVersionUpdateDialog(VersionModel version) {
        // One dialog per helper, reused across checks.
        if (mVersionUpdateDialog == null) {
            mVersionUpdateDialog = new VersionUpdateDialog(mContext, this);
            mVersionUpdateDialog.setOutSideDismiss(true);
            mVersionUpdateDialog.setBackPressEnable(true);
        }
        // A forced update (isupdate 1) turns off closing by outside tap and by back; an optional
        // one turns them on again for the reused dialog.
        if (version.getIsupdate() == 1) {
            mVersionUpdateDialog.setOutSideDismiss(false);
            mVersionUpdateDialog.setBackPressEnable(false);
        } else {
            mVersionUpdateDialog.setOutSideDismiss(true);
            mVersionUpdateDialog.setBackPressEnable(true);
        }
        // A dialog already on screen is not given the new version, though its dismiss flags above
        // still change.
        if (!mVersionUpdateDialog.isShowing()) {
            mVersionUpdateDialog.customShow(version);
        }
    }

    /**
     * 水平进度条
     */
    private void showProgressDialogHorizontal() {
        // Created once; a maximum of 100 makes the progress a percentage.
        if (null == mProgressDialog) {
            mProgressDialog = new VersionHorizontalProgressDialog(mContext);
            mProgressDialog.setMessage("正在下载中...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false); //不可返回
            mProgressDialog.setCanceledOnTouchOutside(false);//不可点击外部取消
            mProgressDialog.setBtnIsShow(false);
            mProgressDialog.setMax(100);
        }
        if (!mProgressDialog.isShowing()) {
            // Each new show starts again from 0.
            mProgressDialog.setProgress(0);
            mProgressDialog.show();
        }
    }


    void appUpdate(VersionModel mVersion) {
        // A local file that exists and matches the MD5 is installed without any network request.
        if (mVersion.isApkDownload()) {
            AppUtils.installApp(mVersion.getDir() + mVersion.getApkName());
        } else {
            showProgressDialogHorizontal();
            FileUtils.createFileByDeleteOldFile(mVersion.getDir() + mVersion.getApkName());
            // Cancels any earlier download tagged with the same URL so two requests don't write
            // the same file; the tag set below is what a later cancelTag finds.
            OkGo.getInstance().cancelTag(mVersion.getDownloadurl());
            OkGo.<File>get(mVersion.getDownloadurl()).tag(mVersion.getDownloadurl())
                    .execute(new FileCallback(mVersion.getDir(), mVersion.getApkName()) {
                        @Override
                        public void onSuccess(Response<File> response) {
                            mProgressDialog.dismiss();
                            File apkFile = response.body();
                            String apkPath = apkFile.getAbsolutePath();
                            String fileMd5 = Md5Util.getFileMD5String(apkPath);
                            // A null or mismatched MD5 deletes the file and stops before install,
                            // so only a verified file reaches installApp.
                            if (fileMd5 == null || !fileMd5.equalsIgnoreCase(mVersion.getMd5value())) {
                                apkFile.delete();
                                ToastUtil.showToast("安装包校验失败，请重新下载");
                                return;
                            }
                            AppUtils.installApp(apkPath);
                        }

                        @Override
                        public void downloadProgress(Progress progress) {
                            super.downloadProgress(progress);
                            // total size is unknown when the server sends no content length
                            if (progress.totalSize > 0) {
                                // Example: 3 MB done of 12 MB gives 3 * 100 / 12 = 25.
                                mProgressDialog.setProgress((int) (progress.currentSize * 100 / progress.totalSize));
                            }
                        }

                        @Override
                        public void onError(Response<File> response) {
                            super.onError(response);
                            // Closes the progress dialog so the user isn't left blocked, then
                            // shows the response message.
                            mProgressDialog.dismiss();
                            ToastUtil.showToast(response.message());
                        }
                    });
        }
    }
}
