/*
 * Full-screen picture viewer that is started with an image address in the "data" extra. It loads
 * the image with Picasso into a PhotoView, skipping all caches, and scales it down to 1500 px wide
 * when it is wider than that. While the viewer is open it listens to LockScreenManager and shows a
 * lock or unlock dialog on each change. A new intent reloads the picture in place, and the back
 * key is ignored.
 */
package com.brasavia.rtsp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.brasavia.college.R;
import com.brasavia.lib_common.utils.ActivityUtils;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.lib_design.base.BaseActivity;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.lang.ref.WeakReference;

public class SharePicActivity extends BaseActivity implements LockScreenManager.IOnLockChangeListener {
    private static final String TAG = "SharePicActivity";
    private WeakReference<PhotoView> mPhotoView;
    private String mSrc;
    private LockScreenDialog mLockScreenDialog;
    private ProgressBar progressBar;

    public static void startSharePicActivity(Context activity, String src) {
        LogUtils.i(TAG, "startSharePicActivity");
        Intent intent = new Intent(activity, SharePicActivity.class);
        // This flag lets the method start the activity from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data", src);
        activity.startActivity(intent);
    }

    public static void closeSharePicActivity() {
        LogUtils.i(TAG, "closeSharePicActivity");
        ActivityUtils.finishActivity(SharePicActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.scr_fragment_sharepic;
    }

    /**
     * Only one dialog is kept. A request for the type already shown does nothing, while a
     * different type dismisses the old dialog before the new one is shown.
     */
    private void showDialog(LockScreenDialog.LockType type) {
        if (null != mLockScreenDialog) {
            if (mLockScreenDialog.getLockType() == type) {
                return;
            }
            mLockScreenDialog.dismiss();
        }
        mLockScreenDialog = new LockScreenDialog(this, type);
        mLockScreenDialog.show();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the notification below, so notifyLockChange(true) is sent
        // after this activity has stopped listening.
        LockScreenManager.getInstance().removeOnLockChangeListener(this);
        if (LockScreenManager.getInstance().isLock()) {
            LockScreenManager.getInstance().notifyLockChange(true);
        }
        if (mLockScreenDialog != null) {
            mLockScreenDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void initView() {
        viewInit();
        dataUpdate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the first intent, and dataUpdate would
        // reload the old address.
        setIntent(intent);
        dataUpdate();
    }

    private void viewInit() {
        mPhotoView = new WeakReference<>(findViewById(R.id.show_img));
        progressBar = findViewById(R.id.progressBar);
        LockScreenManager.getInstance().addOnLockChangeListener(this);
    }

    private void dataUpdate() {
        // While the lock is on, each load sends notifyLockChange(false) before the address is
        // read.
        if (LockScreenManager.getInstance().isLock()) {
            LockScreenManager.getInstance().notifyLockChange(false);
        }
        mSrc = getIntent().getStringExtra("data");
        LogUtils.i(TAG, "mSrc is " + mSrc);
        loadPicture();
    }

    /**
     * The empty body means the back key does not close the viewer, and closeSharePicActivity is
     * the way to close it from outside.
     */
    @Override
    public void onBackPressedSupport() {
    }

    public void loadPicture() {
        // When the address is empty or the PhotoView reference has been cleared, the method shows
        // an error toast and loads nothing.
        if (TextUtils.isEmpty(mSrc) || mPhotoView.get() == null) {
            ToastUtil.showToast("图片地址不存在！");
            return;
        }
        // NO_CACHE and NO_STORE on both memory and network mean each load fetches the image again
        // and stores nothing, so a reused URL with new content shows the new image.
        Picasso.get()
                .load(mSrc)
                .transform(transformation)
                .memoryPolicy(MemoryPolicy.NO_CACHE,MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE,NetworkPolicy.NO_STORE)
                .into(mPhotoView.get(), new PicassoCallback(this));
    }

    /**
     * A 3000x2000 source gives an aspect of 0.667, so targetHeight is 1000 and the result is
     * 1500x1000. A source narrower than 1500 px is returned as is. A source exactly 1500 px wide
     * is scaled to its own size, and the returned bitmap is the source itself, so it is not
     * recycled. A very flat image such as 4000x2 gives a targetHeight of 0 and is returned
     * unscaled.
     */
    Transformation transformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            if (source.getWidth() == 0) {
                return source;
            }

            //如果图片小于设置的宽度，则返回原图
            if(source.getWidth() < 1500){
                return source;
            }else{
                //如果图片大于设置的宽度，则等比压缩
                double aspectRatio = (double) source.getHeight() / source.getWidth();
                int targetHeight = (int) (1500 * aspectRatio);
                if (targetHeight != 0) {
                    Bitmap result = Bitmap.createScaledBitmap(source, 1500, targetHeight, false);
                    if (result != source) {
                        // Same bitmap is returned if sizes are the same
                        source.recycle();
                    }
                    return result;
                } else {
                    return source;
                }
            }

        }

        @Override
        public String key() {
            return "transformation" + " desiredWidth";
        }
    };

    /**
     * Being static and holding only a WeakReference means a pending load does not keep a destroyed
     * activity alive.
     */
    private static class PicassoCallback implements Callback {
        private WeakReference<SharePicActivity> mActivity;

        public PicassoCallback(SharePicActivity activity) {
            this.mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess() {
            // On success the progress bar is hidden and the photo is shown, but only while both
            // the activity and the view are still reachable.
            if (mActivity.get() != null && mActivity.get().mPhotoView.get() != null) {
                mActivity.get().progressBar.setVisibility(View.GONE);
                mActivity.get().mPhotoView.get().setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(Exception e) {
            // On failure the method only shows a toast, and the progress bar stays visible.
            ToastUtil.showToast("图片加载出错！");
        }
    }

    @Override
    public void onLockChange(boolean lock) {
        // A lock value of true shows the LOCK dialog and false shows the UNLOCK dialog, both
        // through showDialog's single-dialog rule.
        showDialog(lock ? LockScreenDialog.LockType.LOCK : LockScreenDialog.LockType.UNLOCK);
    }
}
