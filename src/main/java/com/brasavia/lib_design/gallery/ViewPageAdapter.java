/*
 * Builds pages on demand. Each page is a new PhotoView that Glide fills from the image's getOPath,
 * and it is kept in mViews under its position until destroyItem drops it. setPosition moves the
 * old current page into prePosition, so a caller can pass getPrePosition to updatePhotoView to
 * reset that page's zoom to 1. Tapping a page finishes the hosting activity when the context is an
 * Activity.
 */
package com.brasavia.lib_design.gallery;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.List;

/**
 * 图片浏览的分页适配器：每页一个可缩放的 PhotoView，图片地址可以是网址也可以是本地路径。
 * 记录当前页和上一页，翻页停下后把上一页的缩放复原。单击图片关闭浏览页。
 */
public class ViewPageAdapter extends PagerAdapter {
    private Context mContext;
    private List<MultiImage> mImages;
    private SparseArray<PhotoView> mViews = new SparseArray<>();
    private int position;
    private int prePosition;

    public ViewPageAdapter(Context context, List<MultiImage> images) {
        this.mContext = context;
        this.mImages = images;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return mImages == null ? 0 : mImages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the view itself as the page key, so identity is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(mContext);
        photoView.setOnClickListener(v -> {
            if (mContext instanceof Activity) {
                ((Activity) mContext).finish();
            }
        });
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Glide.with(mContext).load(mImages.get(position).getOPath()).into(photoView);
        // Kept so updatePhotoView can reach the view while the pager holds it.
        mViews.put(position, photoView);
        return photoView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        // Removed so updatePhotoView on a destroyed page finds null and does nothing.
        mViews.remove(position);
    }

    /**
     * 记下新的当前页，原来的当前页成为上一页
     */
    public void setPosition(int position) {
        // Calling twice with the same position makes prePosition equal to it.
        this.prePosition = this.position;
        this.position = position;
    }

    public int getPrePosition() {
        return prePosition;
    }

    /**
     * 把该页的图片缩放复原（该页已被销毁时什么也不做）
     */
    public void updatePhotoView(int position) {
        PhotoView photoView = mViews.get(position);
        if (photoView != null) {
            photoView.setScale(1f);
        }
    }
}
