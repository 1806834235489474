/*
 * Builds a smoothed Android Path from a stream of touch points and keeps the accepted points so
 * the stroke can be redrawn into another rectangle. Each addPoint call goes through drawStroke,
 * which extends mPath and decides whether the point is stored. update later rebuilds mPath from
 * the stored points, scaled from the rectangle given at construction to a new one.
 */
package com.brasavia.lib_design.graffiti;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class WBPath {
    public int color;
    public int penWidth;
    public float zoomRatio = 1.0f;
    public boolean bShow = true;
    public boolean bRemove = false;
    public String penMode = PenConstant.PEN;
    public int index = -1;

    /**
     * Rectangle the points were recorded in. Only the constructor sets it, so update always scales
     * from it. A null rect leaves it empty, and update then does nothing.
     */
    private RectF mRect = new RectF();

    private int mPointCount = 0;
    private List<PointF> mPoints = new ArrayList<>();
    private Path mPath = null;
    protected static final float TOUCH_TOLERANCE = 1;

    public WBPath(RectF rect) {
        mPath = new Path();
        if (null != rect) {
            mRect.set(rect);
        }
    }

    public void reset() {
        mPoints.clear();
        mPath.reset();
    }

    public Path getPath() {
        return mPath;
    }

    public int getPointCount() {
        return mPointCount;
    }

    public void addPoint(float x, float y, boolean bDown) {
        addPoint(new PointF(x, y), bDown);
    }

    /**
     * mPointCount counts every call since the last accepted point with bDown true, including
     * rejected points; that accepted call itself sets it back to 0.
     */
    public void addPoint(PointF point, boolean bDown) {
        boolean bAdd = drawStroke(point, bDown);
        if (bAdd) {
            mPoints.add(point);
        }
        ++mPointCount;
        if (bAdd && bDown) {
            mPointCount = 0;
        }
    }

    private void remove(int size) {
        while (mPoints.size() != 0 && mPoints.size() < size) {
            mPoints.remove(size);
        }
    }

    /**
     * Replaces the whole path with one straight segment from the first stored point to point; with
     * no stored points the path is left empty.
     */
    private void drawLine(PointF point) {
        mPath.reset();
        if (mPoints.size() > 0) {
            mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);
            mPath.lineTo(point.x, point.y);
        }
    }

    /**
     * The first point only starts a subpath. Later, the last stored point is the control point and
     * the midpoint to the new point is the end, so the curve runs through midpoints. A move under
     * TOUCH_TOLERANCE on both axes is rejected. With bDown the curve is carried on to the point
     * itself.
     */
    private boolean drawStroke(PointF point, boolean bDown) {
        if (mPoints.isEmpty()) {
            mPath.moveTo(point.x, point.y);
            return true;
        } else {
            PointF last = mPoints.get(mPoints.size() - 1);
            float dx = Math.abs(point.x - last.x);
            float dy = Math.abs(point.y - last.y);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                mPath.quadTo(last.x, last.y, (point.x + last.x) / 2,
                        (point.y + last.y) / 2);
                if (bDown) {
                    mPath.quadTo((point.x + last.x) / 2, (point.y + last.y) / 2,
                            point.x, point.y);
                }
                return true;
            }
        }
        return false;
    }

    public float getLastX() {
        if (mPoints.isEmpty()) {
            return 0.0f;
        } else {
            return mPoints.get(mPoints.size() - 1).x;
        }
    }

    public float getLastY() {
        if (mPoints.isEmpty()) {
            return 0.0f;
        } else {
            return mPoints.get(mPoints.size() - 1).y;
        }
    }

    public PointF getLastPoint() {
        if (mPoints.isEmpty()) {
            return null;
        } else {
            return mPoints.get(mPoints.size() - 1);
        }
    }

    public void update(RectF rect) {
        if (mRect == null || rect == null || mRect.width() == 0 || mRect.height() == 0) {
            return;
        }
        float xRatio = rect.width() / mRect.width();
        float yRatio = rect.height() / mRect.height();
        mPath.reset();
        for (int i = 0; i < mPoints.size(); ++i) {
            PointF point = mPoints.get(i);
            // Example: mRect (0,0,100,100) to rect (0,0,200,50) gives ratios 2 and 0.5, so (50,40)
            // maps to (100,20). Curves end at midpoints, without the closing segment drawStroke
            // adds for a down point.
            float x = (point.x - mRect.left) * xRatio + rect.left;
            float y = (point.y - mRect.top) * yRatio + rect.top;

            if (i == 0) {
                mPath.moveTo(x, y);
            } else {
                PointF last = mPoints.get(i - 1);
                float last_x = (last.x - mRect.left) * xRatio + rect.left;
                float last_y = (last.y - mRect.top) * yRatio + rect.top;
                mPath.quadTo(last_x, last_y, (x + last_x) / 2,
                        (y + last_y) / 2);
            }
        }
    }
}
