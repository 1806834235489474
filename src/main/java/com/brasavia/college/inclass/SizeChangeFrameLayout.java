/*
 * Lays out children like a plain FrameLayout while reporting size changes and every incoming touch
 * event to at most one listener each. Both listeners are optional and replaced by their setters;
 * passing null turns reporting off.
 */
package com.brasavia.college.inclass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * describe：获取空间宽高
 */

public class SizeChangeFrameLayout extends FrameLayout {
    private OnSizeChangedListener onSizeChangedListener;
    private IDispatchTouchEvent iDispatchTouchEvent;

    public SizeChangeFrameLayout(@NonNull Context context) {
        super(context);
    }

    public SizeChangeFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
        this.onSizeChangedListener = onSizeChangedListener;
    }

    public interface IDispatchTouchEvent {
        void onDispatchTouchEvent(MotionEvent ev);

    }

    public void setDispatchTouchEvent(IDispatchTouchEvent iDispatchTouchEvent) {
        this.iDispatchTouchEvent = iDispatchTouchEvent;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs after the base class has recorded the new size, and only when the size actually
        // changed, such as on first layout from 0x0.
        if (onSizeChangedListener != null) {
            onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener only observes: it sees each event before the children do, but the return
        // value always comes from super, so it cannot consume or block events.
        if (iDispatchTouchEvent != null) {
            iDispatchTouchEvent.onDispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
