package com.brasavia.lib_design.graffiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * One annotatable page: a picture (or nothing, for a board over whatever lies beneath) with a
 * PaintView on top. One finger draws while the pen bar allows it; two fingers pan and zoom the
 * picture and the strokes together, and one finger pans once zoomed in. A tap reports its
 * position to the (v, x, y) click listener.
 */
public class TouchView extends FrameLayout {
    private static final float MAX_SCALE = 4f;

    private final FrameLayout mContent;
    private final ImageView mImageView;
    private final PaintView mPaintView;
    private final ProgressBar mLoading;
    private OnClickListener mClickListener;
    private String mImagePath;

    private final GestureDetector mTapDetector;
    private final ScaleGestureDetector mScaleDetector;
    /**
     * The current gesture goes to the PaintView (a stroke) rather than to pan/zoom.
     */
    private boolean mToChildren;
    private float mScale = 1f;
    private float mTransX = 0f;
    private float mTransY = 0f;
    private float mLastFocusX;
    private float mLastFocusY;

    public interface OnClickListener {
        void onClick(View v, float x, float y);
    }

    public TouchView(Context context) {
        this(context, null);
    }

    public TouchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContent = new FrameLayout(context);
        // With the pivot at the top-left, a content point x shows at x * scale + translation,
        // which onScale and applyTransform rely on.
        mContent.setPivotX(0);
        mContent.setPivotY(0);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mPaintView = new PaintView(context);
        mContent.addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the image, so the strokes draw above the picture.
        mContent.addView(mPaintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mLoading = new ProgressBar(context);
        mLoading.setVisibility(GONE);
        addView(mLoading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mClickListener != null) {
                    mClickListener.onClick(TouchView.this, e.getX(), e.getY());
                }
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom stays between 1x and MAX_SCALE; zooming out below 1x is not possible.
                float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                // The content point under the focus stays under it.
                float ratio = scale / mScale;
                // Example: focus 100, translation 0, scale 1 going to 2 gives translation -100.
                // Content point 100 then shows at 100*2 - 100 = 100.
                mTransX = detector.getFocusX() - (detector.getFocusX() - mTransX) * ratio;
                mTransY = detector.getFocusY() - (detector.getFocusY() - mTransY) * ratio;
                mScale = scale;
                applyTransform();
                return true;
            }
        });
    }

    public PaintView getPaintView() {
        return mPaintView;
    }

    public void setOnClickListener(OnClickListener listener) {
        mClickListener = listener;
    }

    /**
     * True when the page carries strokes.
     */
    public boolean isPanChange() {
        return mPaintView.isChanged();
    }

    /**
     * A picture path or URL shows that picture, with a spinner while it loads; null or "" shows
     * no picture. The same path again keeps the picture already shown.
     */
    public void setBoardOrPic(String path) {
        // A repeated path is skipped only while a drawable is shown, so a failed or cleared load
        // is tried again.
        if (TextUtils.equals(path, mImagePath) && mImageView.getDrawable() != null) {
            return;
        }
        loadImage(path, true);
    }

    /**
     * Like setBoardOrPic without the spinner, and always loads again.
     */
    public void setImagePathNoLoading(String path) {
        loadImage(path, false);
    }

    public void setImageBitmap(Bitmap bitmap) {
        // Clearing any pending Glide request keeps a late load from replacing this bitmap.
        Glide.with(this).clear(mImageView);
        mImagePath = null;
        mLoading.setVisibility(GONE);
        mImageView.setImageBitmap(bitmap);
    }

    private void loadImage(String path, boolean showLoading) {
        mImagePath = path;
        if (TextUtils.isEmpty(path)) {
            Glide.with(this).clear(mImageView);
            mImageView.setImageDrawable(null);
            mLoading.setVisibility(GONE);
            return;
        }
        mLoading.setVisibility(showLoading ? VISIBLE : GONE);
        Glide.with(this).load(path).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                        boolean isFirstResource) {
                mLoading.setVisibility(GONE);
                // Returning false lets Glide go on and set the result on the ImageView.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                           DataSource dataSource, boolean isFirstResource) {
                mLoading.setVisibility(GONE);
                return false;
            }
        }).into(mImageView);
    }

    /**
     * The page as saved: white, the picture, then the strokes, at this view's size and without
     * zoom. Null before layout.
     */
    public Bitmap loadBitmap() {
        int w = mContent.getWidth();
        int h = mContent.getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The stroke layer and an empty board are transparent, so white is the base of the saved
        // page.
        canvas.drawColor(Color.WHITE);
        // draw() leaves out the content's own scale and translation.
        mImageView.draw(canvas);
        // fit is false because the bitmap already has the content's size.
        mPaintView.drawToCanvas(canvas, false);
        return bitmap;
    }

    /**
     * Back to no zoom and no pan, animated or at once.
     */
    public void revertView(boolean animate) {
        // The fields reset at once even when animating, so the next gesture starts from no zoom
        // and no pan.
        mScale = 1f;
        mTransX = 0f;
        mTransY = 0f;
        // Stops a running reset animation so it does not fight the new one or the direct set.
        mContent.animate().cancel();
        if (animate) {
            mContent.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
                    .setDuration(200).start();
        } else {
            applyTransform();
        }
    }

    private void applyTransform() {
        // Pan stays within the zoomed content, so no empty edge shows.
        float minX = getWidth() - getWidth() * mScale;
        float minY = getHeight() - getHeight() * mScale;
        mTransX = Math.min(0f, Math.max(minX, mTransX));
        mTransY = Math.min(0f, Math.max(minY, mTransY));
        mContent.setScaleX(mScale);
        mContent.setScaleY(mScale);
        mContent.setTranslationX(mTransX);
        mContent.setTranslationY(mTransY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The tap detector sees every event, including those of strokes.
        mTapDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The PaintView takes the gesture when it may draw now.
            mToChildren = super.dispatchTouchEvent(ev);
            if (!mToChildren) {
                transform(ev);
            }
            return true;
        }
        if (mToChildren && action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger drops the stroke and turns the gesture into pan/zoom.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            // From here until the next DOWN, the gesture stays with pan and zoom.
            mToChildren = false;
        }
        if (mToChildren) {
            return super.dispatchTouchEvent(ev);
        }
        transform(ev);
        return true;
    }

    private void transform(MotionEvent ev) {
        mScaleDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // Focus is the mean of the fingers still down.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
        float sumX = 0f;
        float sumY = 0f;
        int count = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            if (i == skip) {
                continue;
            }
            sumX += ev.getX(i);
            sumY += ev.getY(i);
            count++;
        }
        if (count == 0) {
            return;
        }
        float focusX = sumX / count;
        float focusY = sumY / count;
        // One finger pans only when zoomed in; at 1x a single finger is left to the parent.
        boolean zoomed = mScale > 1f;
        ViewParent parent = getParent();
        if (parent != null && (zoomed || ev.getPointerCount() > 1)) {
            // A zoomed page pans instead of letting a pager flip it.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        // Panning is skipped while scaling because onScale already moves the translation.
        if (action == MotionEvent.ACTION_MOVE && zoomed && !mScaleDetector.isInProgress()) {
            mTransX += focusX - mLastFocusX;
            mTransY += focusY - mLastFocusY;
            applyTransform();
        }
        // The last focus is updated on every event, including DOWN and POINTER_UP, so the next
        // move is measured from the fingers now down.
        mLastFocusX = focusX;
        mLastFocusY = focusY;
    }
}
