package com.brasavia.lib_design.graffiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import java.util.List;

/**
 * Transparent drawing layer. Pen colour, size and pen/eraser mode come from the bound
 * PenToolBarView when a stroke starts; without a bar it draws with a red middle pen. With a bar,
 * drawing is only on while the bar is marked (setMark / setValidate). Finished strokes are kept
 * as WBPath in a PageModel and rendered into an offscreen layer, so the eraser clears strokes
 * only and never what lies under this view.
 */
public class PaintView extends View {
    /**
     * Holds the current pen settings and the list of finished strokes.
     */
    private final PageModel mPage = new PageModel();
    private PenToolBarView mPenBar;
    /**
     * The stroke being drawn, not yet in the page.
     */
    private WBPath mCurPath;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final PorterDuffXfermode mClearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    /**
     * Strokes rendered at view size; made on the first stroke, guarded by mLock since
     * drawToCanvas may run on a worker thread.
     */
    private Bitmap mLayer;
    private Canvas mLayerCanvas;
    private final Object mLock = new Object();
    private final RectF mRect = new RectF();
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mMoved;

    public PaintView(Context context) {
        this(context, null);
    }

    public PaintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        // These defaults are used when no bar is bound.
        mPage.setPenColor(PenConstant.RED);
        mPage.setPenWidth(PenConstant.MIDDLE);
        mPage.setPenMode(PenConstant.PEN);
    }

    /**
     * Pen settings are read from the bar at each stroke start, so the bar's own listener stays
     * free for the caller.
     */
    public void bindPenBarView(PenToolBarView penBar) {
        mPenBar = penBar;
    }

    /**
     * True while the page holds strokes (undo or clear of all of them makes it false again).
     */
    public boolean isChanged() {
        synchronized (mLock) {
            return !mPage.getWBPath().isEmpty();
        }
    }

    public void undo() {
        synchronized (mLock) {
            List<WBPath> strokes = mPage.getWBPath();
            if (strokes.isEmpty()) {
                return;
            }
            // The eraser clears pixels in the layer, so the layer cannot be undone by subtracting.
            // It is rebuilt from the strokes that remain.
            strokes.remove(strokes.size() - 1);
            redrawLayer();
        }
        invalidate();
    }

    public void clearCanvas() {
        synchronized (mLock) {
            mPage.getWBPath().clear();
            mCurPath = null;
            // The layer is made again at the current size by the next finished stroke.
            mLayer = null;
            mLayerCanvas = null;
        }
        invalidate();
    }

    /**
     * Draws the finished strokes onto canvas at this view's coordinates, or scaled from this
     * view's size to the canvas's size when fit is true. Safe off the main thread.
     */
    public void drawToCanvas(Canvas canvas, boolean fit) {
        synchronized (mLock) {
            if (mLayer == null) {
                return;
            }
            int save = canvas.save();
            // The size check avoids dividing by zero before layout. Example: a 540x960 view on a
            // 1080x1920 canvas scales by 2.
            if (fit && getWidth() > 0 && getHeight() > 0) {
                canvas.scale((float) canvas.getWidth() / getWidth(),
                        (float) canvas.getHeight() / getHeight());
            }
            canvas.drawBitmap(mLayer, 0, 0, null);
            // Puts the caller's canvas back to the state it had before the scale.
            canvas.restoreToCount(save);
        }
    }

    /**
     * Copies the bar's settings into the page; false when nothing may be drawn now.
     */
    private boolean readPen() {
        if (mPenBar != null) {
            if (!mPenBar.isMark()) {
                return false;
            }
            mPage.setPenMode(mPenBar.getCurrentPenMode());
            mPage.setPenColor(mPenBar.getCurrentColorMode());
            mPage.setPenWidth(mPenBar.getCurrentSizeMode());
        }
        // A mode that is neither pen nor eraser draws nothing.
        return mPage.isPen() || mPage.isEraser();
    }

    private WBPath newStroke() {
        WBPath path = new WBPath(mRect);
        path.penMode = mPage.getPenMode();
        if (mPage.isEraser()) {
            path.color = Color.TRANSPARENT;
            // The eraser width ignores the chosen size; it is always LARGE * 3 dp.
            path.penWidth = PenToolBarView.dp2px(getContext(), PenConstant.LARGE * 3);
        } else {
            // The pen colour must be a string that Color.parseColor accepts, or it throws
            // IllegalArgumentException.
            path.color = Color.parseColor(mPage.getPenColor());
            // The stroke width is half of the chosen size, in dp.
            path.penWidth = PenToolBarView.dp2px(getContext(), mPage.getPenWidth() / 2f);
        }
        return path;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on DOWN means the rest of this gesture is not sent to this view.
                if (!isEnabled() || !readPen()) {
                    return false;
                }
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a pager or scroller from taking the stroke.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                mCurPath = newStroke();
                mCurPath.addPoint(x, y, false);
                mDownX = x;
                mDownY = y;
                mMoved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mCurPath == null) {
                    return false;
                }
                // Batched points since the last event are added in order, so fast strokes keep
                // their shape.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    mCurPath.addPoint(event.getHistoricalX(i), event.getHistoricalY(i), false);
                }
                mCurPath.addPoint(x, y, false);
                if (!mMoved && (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop)) {
                    mMoved = true;
                }
                // The eraser waits for the slop, so an eraser tap clears nothing.
                if (mMoved && PenConstant.ERASER.equals(mCurPath.penMode)) {
                    // Clearing the same path again is harmless, so the eraser works live.
                    synchronized (mLock) {
                        drawStroke(mCurPath);
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (mCurPath == null) {
                    return false;
                }
                mCurPath.addPoint(x, y, true);
                // A touch that never left the slop is a tap (TouchView's click), not a stroke.
                if (mMoved) {
                    synchronized (mLock) {
                        // index is the stroke's position in the page list.
                        mCurPath.index = mPage.getWBPath().size();
                        mPage.getWBPath().add(mCurPath);
                        drawStroke(mCurPath);
                    }
                }
                mCurPath = null;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mCurPath == null) {
                    return false;
                }
                // A cancelled eraser stroke has already cleared pixels live, so the layer is
                // rebuilt from the kept strokes. A cancelled pen stroke never reached the layer.
                boolean erased = mMoved && PenConstant.ERASER.equals(mCurPath.penMode);
                mCurPath = null;
                if (erased) {
                    synchronized (mLock) {
                        redrawLayer();
                    }
                }
                invalidate();
                return true;
            default:
                return mCurPath != null;
        }
    }

    /**
     * Caller holds mLock.
     */
    private void drawStroke(WBPath path) {
        // Strokes that are hidden or marked removed stay in the list but are not rendered.
        if (!path.bShow || path.bRemove) {
            return;
        }
        if (mLayer == null) {
            // Before layout there is no layer. The stroke is still kept in the page, and
            // onSizeChanged renders it once there is a size.
            if (getWidth() <= 0 || getHeight() <= 0) {
                return;
            }
            mLayer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mLayerCanvas = new Canvas(mLayer);
        }
        mLayerCanvas.drawPath(path.getPath(), strokePaint(path));
    }

    private Paint strokePaint(WBPath path) {
        mPaint.setStrokeWidth(path.penWidth);
        if (PenConstant.ERASER.equals(path.penMode)) {
            mPaint.setXfermode(mClearMode);
            mPaint.setColor(Color.TRANSPARENT);
        } else {
            mPaint.setXfermode(null);
            mPaint.setColor(path.color);
        }
        return mPaint;
    }

    /**
     * Caller holds mLock.
     */
    private void redrawLayer() {
        if (mLayer != null) {
            // eraseColor reuses the existing bitmap instead of allocating a new one.
            mLayer.eraseColor(Color.TRANSPARENT);
        }
        for (WBPath path : mPage.getWBPath()) {
            drawStroke(path);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mRect.set(0, 0, w, h);
        synchronized (mLock) {
            // Strokes follow the new size; each maps from the size it was drawn at.
            for (WBPath path : mPage.getWBPath()) {
                path.update(mRect);
            }
            // The old layer has the old size. It is rebuilt at the new size only when both sides
            // are positive.
            mLayer = null;
            mLayerCanvas = null;
            if (w > 0 && h > 0) {
                redrawLayer();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            if (mLayer != null) {
                canvas.drawBitmap(mLayer, 0, 0, null);
            }
        }
        WBPath cur = mCurPath;
        // A live eraser stroke is not drawn here, because it already clears the layer during
        // ACTION_MOVE.
        if (cur != null && !PenConstant.ERASER.equals(cur.penMode)) {
            canvas.drawPath(cur.getPath(), strokePaint(cur));
        }
    }
}
