/* Stand-in for NineGridView (com.lzy.ninegrid), which no registry serves: lays out up to nine
 * ImageViews in a grid (one image alone and larger, four in two columns, otherwise three
 * columns), loads them through the static ImageLoader and passes taps to the adapter. */
package com.lzy.ninegrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * Shows up to nine adapter-made ImageViews as square cells: setAdapter picks the columns (one, two
 * for four images, else three) and rows, onMeasure sizes cells from the width, and onLayout places
 * them row by row. Thumbnails, or the big URL when a thumbnail is missing, load through the static
 * ImageLoader.
 */
public class NineGridView extends ViewGroup {
    private static final int MAX_SIZE = 9;
    private static ImageLoader mImageLoader;

    private NineGridViewAdapter mAdapter;
    private final int mGridSpacing;
    private final int mSingleImageSize;
    private int mColumnCount;
    private int mRowCount;
    private int mGridWidth;
    private int mGridHeight;

    public NineGridView(Context context) {
        this(context, null);
    }

    public NineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Spacing and single-image size are fixed at 3dp and 250dp here; attrs is ignored, unlike
        // NineGridView, which reads them from its XML attributes.
        mGridSpacing = dp(3);
        mSingleImageSize = dp(250);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public static void setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public void setAdapter(NineGridViewAdapter adapter) {
        mAdapter = adapter;
        removeAllViews();
        List<ImageInfo> infos = adapter == null ? null : adapter.getImageInfo();
        if (infos == null || infos.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        int count = Math.min(infos.size(), MAX_SIZE);
        mColumnCount = count == 1 ? 1 : (count == 4 ? 2 : 3);
        mRowCount = (count + mColumnCount - 1) / mColumnCount;
        for (int i = 0; i < count; i++) {
            final int index = i;
            ImageView imageView = adapter.generateImageView(getContext());
            imageView.setOnClickListener(v ->
                    mAdapter.onImageItemClick(getContext(), NineGridView.this, index, mAdapter.getImageInfo()));
            addView(imageView, generateDefaultLayoutParams());
            display(imageView, infos.get(i));
        }
        requestLayout();
    }

    private void display(ImageView imageView, ImageInfo info) {
        if (mImageLoader == null) {
            return;
        }
        String url = info.getThumbnailUrl() != null ? info.getThumbnailUrl() : info.getBigImageUrl();
        Bitmap cached = mImageLoader.getCacheImage(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
        } else {
            mImageLoader.onDisplayImage(getContext(), imageView, url);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = mSingleImageSize;
        }
        int height = 0;
        int count = getChildCount();
        if (count > 0) {
            int totalWidth = width - getPaddingLeft() - getPaddingRight();
            if (count == 1) {
                mGridWidth = Math.min(totalWidth, mSingleImageSize);
            } else {
                // cells are as wide as in a three-column grid, also for the two-column case
                mGridWidth = (totalWidth - mGridSpacing * 2) / 3;
            }
            mGridHeight = mGridWidth;
            int childSpec = MeasureSpec.makeMeasureSpec(mGridWidth, MeasureSpec.EXACTLY);
            for (int i = 0; i < count; i++) {
                getChildAt(i).measure(childSpec, childSpec);
            }
            width = mGridWidth * mColumnCount + mGridSpacing * (mColumnCount - 1) + getPaddingLeft() + getPaddingRight();
            height = mGridHeight * mRowCount + mGridSpacing * (mRowCount - 1) + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int row = i / mColumnCount;
            int column = i % mColumnCount;
            int left = getPaddingLeft() + (mGridWidth + mGridSpacing) * column;
            int top = getPaddingTop() + (mGridHeight + mGridSpacing) * row;
            child.layout(left, top, left + mGridWidth, top + mGridHeight);
        }
    }

    public interface ImageLoader {
        /**
         * Loads url into imageView.
         */
        void onDisplayImage(Context context, ImageView imageView, String url);

        /**
         * A bitmap already at hand for url, or null.
         */
        Bitmap getCacheImage(String url);
    }
}
