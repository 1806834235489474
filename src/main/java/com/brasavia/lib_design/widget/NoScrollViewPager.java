package com.brasavia.lib_design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be turned off; setCurrentItem still changes the page.
 */
public class NoScrollViewPager extends ViewPager {
    /**
     * Swiping is on by default, as in a plain ViewPager.
     */
    private boolean mCanScroll = true;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        mCanScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without swiping, touches go to the page's own views.
        return mCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This also refuses touches that reach the pager itself, so a drag that no page view takes
        // cannot swipe either.
        return mCanScroll && super.onTouchEvent(ev);
    }
}
