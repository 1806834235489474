/*
 * Draws one filled circle per page in normalColor, centred in the view, then one more in
 * circleColor at the selected position, which may fall between two circles. As an IPagerNavigator
 * it receives the pager's scroll and select callbacks. With followScroll, scrolling sets the index
 * and the fractional offset; otherwise only selection moves the dot. Setters that change geometry
 * request a new layout, while the colour setters only repaint.
 */
package com.brasavia.lib_design.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import net.lucode.hackware.magicindicator.abs.IPagerNavigator;

/**
 * 图片浏览页底部的圆点指示器：每张图一个圆点，当前页的圆点用 circleColor 画在普通圆点之上。
 * followScroll 为 true 时当前圆点随手指滑动移动，否则只在选中新页时跳过去。
 */
public class DummyCircleNavigator extends View implements IPagerNavigator {
    private final boolean followScroll;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int circleCount;
    private int circleSpacing;
    private int radius;
    private int normalColor;
    private int circleColor;
    private int currentIndex;
    /**
     * Fraction from currentIndex toward the next circle, changed by scrolling only when
     * followScroll is set.
     */
    private float scrollOffset;

    public DummyCircleNavigator(Context context, boolean followScroll) {
        super(context);
        this.followScroll = followScroll;
        paint.setStyle(Paint.Style.FILL);
    }

    public void setCircleCount(int circleCount) {
        this.circleCount = circleCount;
        requestLayout();
        invalidate();
    }

    /**
     * 相邻圆点边缘之间的距离（px）
     */
    public void setCircleSpacing(int circleSpacing) {
        this.circleSpacing = circleSpacing;
        requestLayout();
        invalidate();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        invalidate();
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Natural width is the count of diameters plus the gaps between them: 5 circles of radius
        // 4 with spacing 10 give 5*8 + 4*10 = 80 px plus padding. resolveSize then fits this to
        // the parent's spec.
        int width = circleCount * radius * 2 + Math.max(0, circleCount - 1) * circleSpacing
                + getPaddingLeft() + getPaddingRight();
        int height = radius * 2 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float circleX(float index) {
        // Uses the same total as onMeasure and centres the row in the actual width. With width 100
        // and total 80, start is 10 + 4 = 14, so index 1.5 lands at 14 + 1.5*18 = 41.
        float total = circleCount * radius * 2 + Math.max(0, circleCount - 1) * circleSpacing;
        float start = (getWidth() - total) / 2f + radius;
        return start + index * (radius * 2 + circleSpacing);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no circles, the clamp below would give index -1 and draw a dot left of the row.
        if (circleCount <= 0) {
            return;
        }
        float y = getHeight() / 2f;
        paint.setColor(normalColor);
        for (int i = 0; i < circleCount; i++) {
            canvas.drawCircle(circleX(i), y, radius, paint);
        }
        // Clamped so that scrolling past the last page never puts the dot beyond the last circle.
        float selected = Math.min(currentIndex + scrollOffset, circleCount - 1);
        paint.setColor(circleColor);
        canvas.drawCircle(circleX(selected), y, radius, paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (!followScroll) {
            return;
        }
        currentIndex = position;
        scrollOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // 跟随滑动时由 onPageScrolled 移动圆点，选中只在没有滑动经过时（如直接跳页）生效
        if (!followScroll || scrollOffset == 0) {
            currentIndex = position;
            scrollOffset = 0;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onAttachToMagicIndicator() {
        invalidate();
    }

    @Override
    public void onDetachFromMagicIndicator() {
    }
}
