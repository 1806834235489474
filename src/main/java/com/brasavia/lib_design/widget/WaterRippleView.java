/*
 * Animates expanding, fading rings around a fixed center circle. Two parallel lists hold each
 * ring's alpha and radius. Every onDraw draws the rings, grows each one by a pixel while lowering
 * its alpha by one, adds a ring when the newest is a third of the way out and drops the oldest
 * once it has faded. While isStarting is true it posts itself again after 15 ms.
 */
package com.brasavia.lib_design.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brasavia.lib_design.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 水波纹
 */
public class WaterRippleView extends View {
    private Paint paint;
    private boolean isStarting = true;
    private List<Integer> alphaList = new ArrayList<>();
    private List<Integer> circleWidthList = new ArrayList<>();
    private int startWidth = 55 * 2;
    private int maxWidth = 180 * 2;

    public WaterRippleView(Context context) {
        super(context);
        init();
    }

    public WaterRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaterRippleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        startWidth = getResources().getDimensionPixelSize(R.dimen.dp_60);
        maxWidth = getResources().getDimensionPixelSize(R.dimen.dp_100);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#3385C9FD"));
        // Alpha starts at the gap between the radii, so a ring's alpha reaches 0 exactly as its
        // radius reaches maxWidth; with radii 120 and 200 a ring lives 80 frames.
        alphaList.add(maxWidth - startWidth);
        circleWidthList.add(startWidth);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.setBackgroundColor(Color.TRANSPARENT);
        // setAlpha replaces the alpha of the paint color, so the center circle is drawn opaque and
        // each ring with its own value.
        paint.setAlpha(255);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, startWidth, paint);//中心圆
        for (int i = 0; i < alphaList.size(); i++) {
            int alpha = alphaList.get(i);
            int circleWidth = circleWidthList.get(i);
            paint.setAlpha(alpha);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleWidth, paint);
            if (isStarting) {
                if (alpha > 0) {
                    alphaList.set(i, alpha - 1);
                    circleWidthList.set(i, circleWidth + 1);
                }
            }
        }
        // With radii 120 and 200, flowMax is 120 + 80 / 3 = 146 by integer division; the equality
        // test works because radii grow by exactly one per frame.
        int flowMax = startWidth + (maxWidth - startWidth) / 3;
        if (isStarting) {
            if (circleWidthList.get(circleWidthList.size() - 1) == flowMax) {//最后一个圆扩散到三分之一时，增加一个新的圆
                alphaList.add(maxWidth - startWidth);
                circleWidthList.add(startWidth);
            }
        }
        if (isStarting) {
            // The oldest ring fades first; once it has faded it is dropped.
            if (alphaList.get(0) <= 0) {
                circleWidthList.remove(0);
                alphaList.remove(0);
            }
        }
        if (isStarting) {
            postDelayed(runnable, 15);
        }
    }

    private Runnable runnable = () -> invalidate();

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the redraw loop and cancels the pending frame.
        isStarting = false;
        removeCallbacks(runnable);
    }

    public void start() {
        isStarting = true;
        postDelayed(runnable, 10);
    }

    public void stop() {
        // Only clears the flag; the next onDraw posts no further frame, and the rings freeze where
        // they are.
        isStarting = false;
    }

    public boolean isStarting() {
        return isStarting;
    }
}
