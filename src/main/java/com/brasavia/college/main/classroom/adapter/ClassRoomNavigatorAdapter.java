/*
 * Builds the title views and the underline for the classroom tab indicator from a titles array.
 * Each title is bold and fades between a normal and a selected color as the pager scrolls. It
 * switches to a larger text size once it is selected. Tapping a title moves the pager to that
 * index, but indexes 1 and 2 are refused with a toast while ClassRoomGlobal has no interactive id.
 * The underline is a rounded line sized to the title content.
 */
package com.brasavia.college.main.classroom.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.viewpager.widget.ViewPager;

import com.brasavia.college.R;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.lib_common.utils.DimenUtil;
import com.brasavia.lib_common.utils.ToastUtil;

import net.lucode.hackware.magicindicator.buildins.ArgbEvaluatorHolder;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class ClassRoomNavigatorAdapter extends CommonNavigatorAdapter {

    private String[] titles;
    private ViewPager mViewPager;

    /**
     * The titles length becomes the tab count, so it must match the pager's page count, because a
     * tap calls setCurrentItem with the title's index.
     */
    public ClassRoomNavigatorAdapter(ViewPager viewPager, String[] titles) {
        this.titles = titles;
        mViewPager = viewPager;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public IPagerTitleView getTitleView(Context context, final int index) {
        // Both sizes are resolved to pixels once per title view; sp_17 is the normal size and
        // sp_20 the selected size.
        int sp_17 = DimenUtil.dp2px(context, R.dimen.sp_17);
        int sp_20 = DimenUtil.dp2px(context, R.dimen.sp_20);
        SimplePagerTitleView simplePagerTitleView = new ClassRoomPagerTitleView(context, sp_17, sp_20);
        simplePagerTitleView.setNormalColor(context.getResources().getColor(R.color.text_black_9));
        simplePagerTitleView.setSelectedColor(context.getResources().getColor(R.color.text_black_4));
        simplePagerTitleView.setText(titles[index]);
        // Starts every title at the normal size; onSelected later switches it to the larger one.
        simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp_17);
        simplePagerTitleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        simplePagerTitleView.setOnClickListener(v -> {
            // TextUtils.isEmpty is true for both null and "". Example: before any interactive id
            // is set, tapping index 1 or 2 only shows the toast and the pager stays put, while
            // indexes 0 and 3 still switch.
            if (TextUtils.isEmpty(ClassRoomGlobal.getInstance().getInteractiveId()) && (index == 1 || index == 2)) {
                ToastUtil.showToast("请先签到");
                return;
            }
            mViewPager.setCurrentItem(index);
        });
        return simplePagerTitleView;
    }

    @Override
    public IPagerIndicator getIndicator(Context context) {
        LinePagerIndicator indicator = new LinePagerIndicator(context);
        // One color is used for every position, so the line does not change hue between tabs.
        indicator.setColors(Color.parseColor("#0299FF"));
        // Wrap-content mode makes the line width follow the title's content rather than the whole
        // tab cell.
        indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
        indicator.setLineHeight(DimenUtil.dp2px(context, R.dimen.dp_4));
        indicator.setRoundRadius(DimenUtil.dp2px(context, R.dimen.dp_2));
        indicator.setXOffset(DimenUtil.dp2px(context, R.dimen.dp_4));
        indicator.setYOffset(DimenUtil.dp2px(context, R.dimen.dp_2));
        return indicator;
    }

    private static class ClassRoomPagerTitleView extends SimplePagerTitleView {

        /**
         * Text sizes in pixels for the deselected and selected states.
         */
        private float norSize, selSize;

        public ClassRoomPagerTitleView(Context context, float norSize, float selSize) {
            super(context);
            this.norSize = norSize;
            this.selSize = selSize;
        }

        @Override
        public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
            // Blends from the selected color to the normal color as leavePercent goes from 0 to 1;
            // at 0.5 the text is midway between the two. Color therefore tracks the scroll instead
            // of snapping.
            int color = ArgbEvaluatorHolder.eval(leavePercent, mSelectedColor, mNormalColor);
            setTextColor(color);
        }

        @Override
        public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
            // The mirror of onLeave: the color moves from normal to selected as enterPercent
            // rises.
            int color = ArgbEvaluatorHolder.eval(enterPercent, mNormalColor, mSelectedColor);
            setTextColor(color);
        }

        @Override
        public void onSelected(int index, int totalCount) {
            // Size is not interpolated; it jumps to the selected size when the page becomes
            // current, and onDeselected sets it back.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, selSize);
        }

        @Override
        public void onDeselected(int index, int totalCount) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, norSize);
        }
    }


}
