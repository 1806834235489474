/*
 * Builds styled text fluently. append stores pending text, and the style setters record options
 * for that pending piece. The next append or create() flushes the piece into the builder with its
 * spans and resets the options. Setters called before the first append therefore apply to the
 * first appended text. create() returns the same builder each time. When the instance came from
 * with(), create() also sets the text on the TextView and enables link movement only if some
 * ClickableSpan is present.
 */
package com.brasavia.lib_common.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.annotation.ColorInt;

/**
 * 富文本拼接：setXxx 作用于最近一次 append 的文字。
 */
public final class SpanUtils {

    private final TextView mTextView;
    private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();

    private CharSequence mText;
    private int mForegroundColor;
    private boolean mHasForegroundColor;
    /**
     * -1 means no size span. Any other value, including 0, becomes an AbsoluteSizeSpan in pixels.
     */
    private int mFontSize = -1;
    private ClickableSpan mClickSpan;

    public SpanUtils() {
        this(null);
    }

    private SpanUtils(TextView textView) {
        mTextView = textView;
    }

    /**
     * create() 时把结果设置到该 TextView 上
     */
    public static SpanUtils with(TextView textView) {
        return new SpanUtils(textView);
    }

    public SpanUtils append(CharSequence text) {
        // The previous piece is flushed first, so later setters cannot restyle it.
        applyLast();
        mText = text;
        return this;
    }

    public SpanUtils setForegroundColor(@ColorInt int color) {
        mForegroundColor = color;
        mHasForegroundColor = true;
        return this;
    }

    /**
     * @param size 字号，单位 px
     */
    public SpanUtils setFontSize(int size) {
        mFontSize = size;
        return this;
    }

    /**
     * 设置点击事件；create() 时会为 TextView 设置 LinkMovementMethod
     */
    public SpanUtils setClickSpan(ClickableSpan clickSpan) {
        mClickSpan = clickSpan;
        return this;
    }

    public SpannableStringBuilder create() {
        applyLast();
        if (mTextView != null) {
            mTextView.setText(mBuilder);
            if (hasClickSpan()) {
                mTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        return mBuilder;
    }

    private boolean hasClickSpan() {
        // Scans the whole built text, so a click span on any piece, not only the last one, enables
        // link movement.
        return mBuilder.getSpans(0, mBuilder.length(), ClickableSpan.class).length > 0;
    }

    private void applyLast() {
        if (mText == null) {
            return;
        }
        int start = mBuilder.length();
        mBuilder.append(mText);
        int end = mBuilder.length();
        // EXCLUSIVE_EXCLUSIVE keeps spans from growing over text appended later. For example, a
        // span on "ab" at 0–2 stays at 0–2 after "cd" is added.
        int flag = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
        if (mHasForegroundColor) {
            mBuilder.setSpan(new ForegroundColorSpan(mForegroundColor), start, end, flag);
        }
        if (mFontSize != -1) {
            mBuilder.setSpan(new AbsoluteSizeSpan(mFontSize, false), start, end, flag);
        }
        if (mClickSpan != null) {
            mBuilder.setSpan(mClickSpan, start, end, flag);
        }
        // Resetting here keeps one piece's styles from carrying over to the next appended text.
        mText = null;
        mHasForegroundColor = false;
        mFontSize = -1;
        mClickSpan = null;
    }
}
