/* Stand-in for SuperTextView (com.coorchice.library), which no registry serves: a TextView with a
 * rounded solid (or gradient) background, a stroke and a state drawable. */
package com.coorchice.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

/**
 * Layout attributes (app namespace, declared in res/values/attrs_frame.xml): stv_corner,
 * stv_solid, stv_stroke_width, stv_stroke_color, stv_isShowState, stv_state_drawable,
 * stv_state_drawable_mode (left, top, right, bottom beside the text; center, fill behind it),
 * stv_state_drawable_width, stv_state_drawable_height, stv_shaderEnable, stv_shaderStartColor,
 * stv_shaderEndColor, stv_shaderMode (topToBottom, bottomToTop, leftToRight, rightToLeft).
 */
public class SuperTextView extends TextView {
    private static final int MODE_LEFT = 0;
    private static final int MODE_TOP = 1;
    private static final int MODE_RIGHT = 2;
    private static final int MODE_BOTTOM = 3;
    private static final int MODE_CENTER = 4;
    private static final int MODE_FILL = 5;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mCorner;
    private int mSolid;
    private float mStrokeWidth;
    private int mStrokeColor;
    private boolean mShowState = true;
    private Drawable mDrawable;
    private int mDrawableMode = MODE_LEFT;
    private int mDrawableWidth;
    private int mDrawableHeight;
    private boolean mShaderEnable;
    private int mShaderStartColor;
    private int mShaderEndColor;
    private int mShaderMode;
    private boolean mOwnsCompound;

    public SuperTextView(Context context) {
        this(context, null);
    }

    public SuperTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SuperTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttrs(context, attrs);
        updateDrawable();
    }

    /** Reads the stv_ attributes one by one, by name in the app's resources. */
    private void readAttrs(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        // Only these names are read: the library's further attributes, such as per-corner rounding
        // (stv_left_top_corner and the like) and text stroke (stv_text_stroke), are ignored by
        // this stub.
        String[] names = {"stv_corner", "stv_solid", "stv_stroke_width", "stv_stroke_color",
                "stv_isShowState", "stv_state_drawable", "stv_state_drawable_mode",
                "stv_state_drawable_width", "stv_state_drawable_height", "stv_shaderEnable",
                "stv_shaderStartColor", "stv_shaderEndColor", "stv_shaderMode"};
        for (String name : names) {
            int id = context.getResources().getIdentifier(name, "attr", context.getPackageName());
            if (id == 0) {
                continue;
            }
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{id});
            if (a.hasValue(0)) {
                switch (name) {
                    case "stv_corner":
                        mCorner = a.getDimension(0, 0);
                        break;
                    case "stv_solid":
                        mSolid = a.getColor(0, 0);
                        break;
                    case "stv_stroke_width":
                        mStrokeWidth = a.getDimension(0, 0);
                        break;
                    case "stv_stroke_color":
                        mStrokeColor = a.getColor(0, 0);
                        break;
                    case "stv_isShowState":
                        mShowState = a.getBoolean(0, true);
                        break;
                    case "stv_state_drawable":
                        mDrawable = a.getDrawable(0);
                        break;
                    case "stv_state_drawable_mode":
                        mDrawableMode = a.getInt(0, MODE_LEFT);
                        break;
                    case "stv_state_drawable_width":
                        mDrawableWidth = a.getDimensionPixelSize(0, 0);
                        break;
                    case "stv_state_drawable_height":
                        mDrawableHeight = a.getDimensionPixelSize(0, 0);
                        break;
                    case "stv_shaderEnable":
                        mShaderEnable = a.getBoolean(0, false);
                        break;
                    case "stv_shaderStartColor":
                        mShaderStartColor = a.getColor(0, 0);
                        break;
                    case "stv_shaderEndColor":
                        mShaderEndColor = a.getColor(0, 0);
                        break;
                    case "stv_shaderMode":
                        mShaderMode = a.getInt(0, 0);
                        break;
                    default:
                        break;
                }
            }
            a.recycle();
        }
    }

    /** Background fill colour. */
    public SuperTextView setSolid(@ColorInt int solid) {
        mSolid = solid;
        invalidate();
        return this;
    }

    /** Fills with the start-to-end gradient instead of the solid colour. */
    public SuperTextView setShaderEnable(boolean shaderEnable) {
        mShaderEnable = shaderEnable;
        invalidate();
        return this;
    }

    /** The state drawable, placed by stv_state_drawable_mode. */
    public SuperTextView setDrawable(@DrawableRes int drawableRes) {
        mDrawable = ContextCompat.getDrawable(getContext(), drawableRes);
        updateDrawable();
        invalidate();
        return this;
    }

    /** Beside the text as a compound drawable, or behind it (drawn in onDraw). */
    private void updateDrawable() {
        boolean beside = mDrawableMode <= MODE_BOTTOM;
        if (mDrawable != null) {
            int w = mDrawableWidth > 0 ? mDrawableWidth : mDrawable.getIntrinsicWidth();
            int h = mDrawableHeight > 0 ? mDrawableHeight : mDrawable.getIntrinsicHeight();
            mDrawable.setBounds(0, 0, Math.max(w, 0), Math.max(h, 0));
        }
        if (beside && mShowState && mDrawable != null) {
            setCompoundDrawables(mDrawableMode == MODE_LEFT ? mDrawable : null,
                    mDrawableMode == MODE_TOP ? mDrawable : null,
                    mDrawableMode == MODE_RIGHT ? mDrawable : null,
                    mDrawableMode == MODE_BOTTOM ? mDrawable : null);
            mOwnsCompound = true;
        } else if (mOwnsCompound) {
            setCompoundDrawables(null, null, null, null);
            mOwnsCompound = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = mStrokeWidth / 2;
        mRect.set(half, half, getWidth() - half, getHeight() - half);
        mPaint.setStyle(Paint.Style.FILL);
        if (mShaderEnable && (mShaderStartColor != 0 || mShaderEndColor != 0)) {
            mPaint.setShader(gradient());
            canvas.drawRoundRect(mRect, mCorner, mCorner, mPaint);
            mPaint.setShader(null);
        } else if (mSolid != 0) {
            mPaint.setColor(mSolid);
            canvas.drawRoundRect(mRect, mCorner, mCorner, mPaint);
        }
        if (mStrokeWidth > 0) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mStrokeWidth);
            mPaint.setColor(mStrokeColor);
            canvas.drawRoundRect(mRect, mCorner, mCorner, mPaint);
        }
        if (mShowState && mDrawable != null && mDrawableMode > MODE_BOTTOM) {
            if (mDrawableMode == MODE_FILL) {
                mDrawable.setBounds(0, 0, getWidth(), getHeight());
            } else {
                int w = mDrawable.getBounds().width();
                int h = mDrawable.getBounds().height();
                int left = (getWidth() - w) / 2;
                int top = (getHeight() - h) / 2;
                mDrawable.setBounds(left, top, left + w, top + h);
            }
            mDrawable.draw(canvas);
        }
        super.onDraw(canvas);
    }

    private Shader gradient() {
        float w = getWidth();
        float h = getHeight();
        switch (mShaderMode) {
            case 1:
                return new LinearGradient(0, h, 0, 0, mShaderStartColor, mShaderEndColor, Shader.TileMode.CLAMP);
            case 2:
                return new LinearGradient(0, 0, w, 0, mShaderStartColor, mShaderEndColor, Shader.TileMode.CLAMP);
            case 3:
                return new LinearGradient(w, 0, 0, 0, mShaderStartColor, mShaderEndColor, Shader.TileMode.CLAMP);
            default:
                return new LinearGradient(0, 0, 0, h, mShaderStartColor, mShaderEndColor, Shader.TileMode.CLAMP);
        }
    }
}
