/*
 * Lists question pictures by file name and loads each from the big-screen server at full size with
 * rounded corners. A failed load is retried every 2 seconds on the main thread, up to RETRY_COUNT
 * times. The pending retry is kept per holder, so rebinding that holder cancels it.
 * setAutoDownload must run before binding, because the URL is built from the sender id it stores.
 */
package com.brasavia.college.inclass.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brasavia.college.R;
import com.brasavia.college.inclass.WebPathConfig;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.ToastUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class QuestionAdapter  extends BaseQuickAdapter<String, BaseViewHolder> {
    private boolean autoDownload = false;
    private static final int RETRY_COUNT = 5;
    /**
     * Keyed by holder, not position, because holders are reused for other pictures.
     */
    private final Map<BaseViewHolder, Disposable> reLoadDisposables = new HashMap<>();
    private String senderid;

    public QuestionAdapter() {
        super(R.layout.item_question);
    }

    public void setAutoDownload(String senderid,boolean autoDownload) {
        this.autoDownload = autoDownload;
        this.senderid=senderid;
    }

    @Override
    protected void convert(BaseViewHolder holder, String item) {
        // The retry button is hidden on each bind, and its clicks reach the child-click listener.
        holder.addOnClickListener(R.id.btn_retry)
                .setGone(R.id.btn_retry, false);
        // A timestamp query avoids cached copies. Binding a row cancels the pending retry of the
        // picture that row showed before.
        String url = WebPathConfig.getQuestionPicUrl(senderid,item)+"?"+System.currentTimeMillis();
        Disposable reLoadDisposable = reLoadDisposables.get(holder);
        if (reLoadDisposable != null && !reLoadDisposable.isDisposed()) {
            reLoadDisposable.dispose();
        }
        loadPic(holder, url, true, 0);
    }

    private void loadPic(BaseViewHolder holder, String url, boolean autoRetry, int number) {
        ImageView imageView = holder.getView(R.id.iv_question);
        LogUtils.iTag(TAG, "loadPic url=" + url + " ,autoRetry =" + autoRetry);
        // Glide.with throws for a destroyed activity, so the load is skipped; mContext must be an
        // Activity for the cast.
        if (mContext == null || ((Activity) mContext).isDestroyed()) return;
        Glide.with(mContext)
                .asBitmap().load(url)
                .apply(new RequestOptions()
                        .placeholder(R.mipmap.image_loading)
                        .override(Target.SIZE_ORIGINAL)
                        .transform(new RoundedCorners(5)))
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // number counts retries. The first load passes 0, so one load plus at most
                        // five retries run; after the load with number 5 fails, nothing more is
                        // scheduled.
                        if (number < RETRY_COUNT) {
                            reLoadDisposables.put(holder, Observable.timer(2, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                                    .subscribe(aLong -> {
                                        ToastUtil.showToast("尝试重新加载图片");
                                        LogUtils.iTag(TAG, url + "  加载失败第" + number + "次");
                                        // Each retry appends another ? and timestamp to the URL it
                                        // was given, so a second retry requests url?t0?t1?t2.
                                        loadPic(holder,  url + "?" + System.currentTimeMillis(), true, number + 1);
                                    }));
                        }
                        // Returning false lets Glide handle the failure as usual on the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource,
                                                   boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }
}
