/* Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry serves: an
 * ImageView that fits its picture in the centre and lets the user zoom it (pinch, double tap)
 * and move it while zoomed; a single tap is a click. */
package com.github.chrisbanes.photoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    /**
     * The library's default maximum scale is 3; this stub zooms up to 4.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mRect = new RectF();
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Any later setScaleType call is ignored in this stub, unlike the library, which accepts
        // other scale types and starts at FIT_CENTER.
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The library's double tap steps through three levels (1, 1.75 and 3 by default)
                // with an animation; this stub jumps between 1 and 2.5.
                if (getScale() > 1.01f) {
                    setScale(1f);
                } else {
                    zoomBy(DOUBLE_TAP_SCALE / getScale(), e.getX(), e.getY());
                }
                return true;
            }

            // This stub has no fling, so a moved picture stops when the finger lifts, unlike the
            // library, which lets it slide on.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScaleDetector.isInProgress()) {
                    return false;
                }
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                boolean atEdge = fixBounds(distanceX);
                apply();
                ViewParent parent = getParent();
                if (parent != null) {
                    // at the picture's edge the pager may take the swipe
                    parent.requestDisallowInterceptTouchEvent(!atEdge);
                }
                return true;
            }
        });
    }

    /**
     * Always MATRIX: the picture is fitted in the centre and zoomed by this view.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    /**
     * Current zoom, 1 being the fitted picture.
     */
    public float getScale() {
        float[] values = new float[9];
        mSuppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Zooms to scale around the centre of the view; 1 shows the whole picture again.
     */
    public void setScale(float scale) {
        // The library throws IllegalArgumentException for a scale outside its minimum and maximum;
        // this stub applies any value.
        mSuppMatrix.reset();
        if (scale != 1f) {
            mSuppMatrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        }
        fixBounds(0);
        apply();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float target = getScale() * factor;
        if (target < 1f) {
            factor = 1f / getScale();
        } else if (target > MAX_SCALE) {
            factor = MAX_SCALE / getScale();
        }
        mSuppMatrix.postScale(factor, factor, focusX, focusY);
        fixBounds(0);
        apply();
    }

    private void resetMatrix() {
        if (mBaseMatrix == null) {
            // called from ImageView's constructor, before this view's fields are set
            return;
        }
        mBaseMatrix.reset();
        mSuppMatrix.reset();
        Drawable d = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    /**
     * Keeps the picture covering the view where it is larger than the view, and centred where it
     * is smaller. Returns true when a horizontal move of dx hit the left or right edge.
     */
    private boolean fixBounds(float dx) {
        Drawable d = getDrawable();
        if (d == null) {
            return true;
        }
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mDrawMatrix.mapRect(mRect);
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float shiftX = 0;
        float shiftY = 0;
        boolean atEdge = false;
        if (mRect.width() <= viewWidth) {
            shiftX = (viewWidth - mRect.width()) / 2 - mRect.left;
            atEdge = true;
        } else if (mRect.left > 0) {
            shiftX = -mRect.left;
            atEdge = dx < 0;
        } else if (mRect.right < viewWidth) {
            shiftX = viewWidth - mRect.right;
            atEdge = dx > 0;
        }
        if (mRect.height() <= viewHeight) {
            shiftY = (viewHeight - mRect.height()) / 2 - mRect.top;
        } else if (mRect.top > 0) {
            shiftY = -mRect.top;
        } else if (mRect.bottom < viewHeight) {
            shiftY = viewHeight - mRect.bottom;
        }
        mSuppMatrix.postTranslate(shiftX, shiftY);
        return atEdge;
    }

    private void apply() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDrawMatrix);
    }
}
