/* Stand-in for MagicIndicator (net.lucode.hackware), which no registry serves: a rounded line
 * at the bottom of the navigator under the current title, sliding and blending its colours as
 * the pager scrolls. */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.ArgbEvaluatorHolder;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LinePagerIndicator extends View implements IPagerIndicator {
    /** the line spans the title, less xOffset on each side */
    public static final int MODE_MATCH_EDGE = 0;
    /** the line spans the title's text, less xOffset on each side */
    public static final int MODE_WRAP_CONTENT = 1;
    /** the line is lineWidth wide, centred under the title */
    public static final int MODE_EXACTLY = 2;

    private int mMode = MODE_MATCH_EDGE;
    private float mYOffset;
    private float mLineHeight;
    private float mXOffset;
    private float mLineWidth;
    private float mRoundRadius;
    private List<Integer> mColors;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mLineRect = new RectF();
    private List<PositionData> mPositionDataList = new ArrayList<>();
    private int mPosition;
    private float mPositionOffset;

    public LinePagerIndicator(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.FILL);
        mLineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                context.getResources().getDisplayMetrics());
        mLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPositionDataList.isEmpty()) {
            return;
        }
        updateLine();
        canvas.drawRoundRect(mLineRect, mRoundRadius, mRoundRadius, mPaint);
    }

    private void updateLine() {
        int last = mPositionDataList.size() - 1;
        // Past either end the position is clamped to the first or last title, so the line stops
        // there; MagicIndicator's own class instead extrapolates an imitation title beyond the
        // last one and lets the line carry on towards it.
        int current = Math.max(0, Math.min(mPosition, last));
        int next = Math.max(0, Math.min(mPosition + 1, last));
        PositionData from = mPositionDataList.get(current);
        PositionData to = mPositionDataList.get(next);
        float fromLeft = lineLeft(from);
        float fromRight = lineRight(from);
        float toLeft = lineLeft(to);
        float toRight = lineRight(to);
        // Both edges follow the offset linearly; MagicIndicator's own class passes the offset
        // through start and end interpolators, which give this same result only while both stay
        // linear, as they are by default.
        mLineRect.left = fromLeft + (toLeft - fromLeft) * mPositionOffset;
        mLineRect.right = fromRight + (toRight - fromRight) * mPositionOffset;
        mLineRect.bottom = getHeight() - mYOffset;
        mLineRect.top = mLineRect.bottom - mLineHeight;
        if (mColors != null && !mColors.isEmpty()) {
            int fromColor = mColors.get(current % mColors.size());
            int toColor = mColors.get(next % mColors.size());
            mPaint.setColor(ArgbEvaluatorHolder.eval(mPositionOffset, fromColor, toColor));
        }
    }

    private float lineLeft(PositionData data) {
        if (mMode == MODE_EXACTLY) {
            return data.horizontalCenter() - mLineWidth / 2;
        } else if (mMode == MODE_WRAP_CONTENT) {
            return data.mContentLeft + mXOffset;
        }
        return data.mLeft + mXOffset;
    }

    private float lineRight(PositionData data) {
        if (mMode == MODE_EXACTLY) {
            return data.horizontalCenter() + mLineWidth / 2;
        } else if (mMode == MODE_WRAP_CONTENT) {
            return data.mContentRight - mXOffset;
        }
        return data.mRight - mXOffset;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mPosition = position;
        mPositionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPositionDataProvide(List<PositionData> dataList) {
        mPositionDataList = dataList;
        invalidate();
    }

    public void setColors(Integer... colors) {
        mColors = Arrays.asList(colors);
        invalidate();
    }

    public void setMode(int mode) {
        if (mode != MODE_MATCH_EDGE && mode != MODE_WRAP_CONTENT && mode != MODE_EXACTLY) {
            throw new IllegalArgumentException("mode " + mode + " not supported.");
        }
        mMode = mode;
        invalidate();
    }

    public void setLineHeight(float lineHeight) {
        mLineHeight = lineHeight;
        invalidate();
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
        invalidate();
    }

    public void setRoundRadius(float roundRadius) {
        mRoundRadius = roundRadius;
        invalidate();
    }

    public void setXOffset(float xOffset) {
        mXOffset = xOffset;
        invalidate();
    }

    public void setYOffset(float yOffset) {
        mYOffset = yOffset;
        invalidate();
    }
}
