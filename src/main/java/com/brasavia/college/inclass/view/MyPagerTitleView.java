/*
 * Pager title view for the MagicIndicator common navigator that changes both typeface and text
 * color on selection. The four fields are set through the getter and setter pairs. Until they are
 * set, the colors are 0 and the typefaces null.
 */
package com.brasavia.college.inclass.view;

import android.content.Context;
import android.graphics.Typeface;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class MyPagerTitleView extends SimplePagerTitleView {

    protected int mSelectedColor;
    protected int mNormalColor;
    protected Typeface mSelectedTypeface;
    protected Typeface mNormalTypeface;

    public MyPagerTitleView(Context context) {
        super(context);
    }

    /**
     * Does not call super, so only the typeface and color set here change on selection.
     */
    @Override
    public void onSelected(int index, int totalCount) {
        setTypeface(mSelectedTypeface);
        setTextColor(mSelectedColor);
    }

    /**
     * Restores the normal typeface and color when another tab becomes selected.
     */
    @Override
    public void onDeselected(int index, int totalCount) {
        setTypeface(mNormalTypeface);
        setTextColor(mNormalColor);
    }


    public Typeface getmSelectedTypeface() {
        return mSelectedTypeface;
    }

    public void setmSelectedTypeface(Typeface mSelectedTypeface) {
        this.mSelectedTypeface = mSelectedTypeface;
    }

    public Typeface getmNormalTypeface() {
        return mNormalTypeface;
    }

    public void setmNormalTypeface(Typeface mNormalTypeface) {
        this.mNormalTypeface = mNormalTypeface;
    }

    public int getmSelectedColor() {
        return mSelectedColor;
    }

    public void setmSelectedColor(int mSelectedColor) {
        this.mSelectedColor = mSelectedColor;
    }

    public int getmNormalColor() {
        return mNormalColor;
    }

    public void setmNormalColor(int mNormalColor) {
        this.mNormalColor = mNormalColor;
    }
}
