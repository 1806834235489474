/*
 * Classroom screen: a four-page pager fed by ClassRoomPageAdapter, with a tab indicator above it.
 * Swiping is turned off, so pages change only through title taps or code such as setCanScroll.
 * initView builds the pager and indicator and binds them together. It hides the soft keyboard
 * whenever a page scrolls or is selected. It also registers a keyboard listener that relays each
 * show or hide event to every child fragment implementing the listener interface. onDestroyView
 * removes that listener again.
 */
package com.brasavia.college.main.classroom;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.brasavia.college.R;
import com.brasavia.college.main.classroom.adapter.ClassRoomNavigatorAdapter;
import com.brasavia.college.main.classroom.adapter.ClassRoomPageAdapter;
import com.brasavia.lib_common.keyboard.SoftKeyBroadManager;
import com.brasavia.lib_design.base.BaseImmersionFragment;
import com.brasavia.lib_design.widget.NoScrollViewPager;
import com.gyf.barlibrary.ImmersionBar;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;

import java.util.List;

public class ClassRoomFragment extends BaseImmersionFragment {

    public static String TAG = "ClassRoomFragment";

    public static ClassRoomFragment newInstance() {
        // The bundle is empty; the fragment takes no arguments.
        Bundle args = new Bundle();
        ClassRoomFragment fragment = new ClassRoomFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frangment_classroom;
    }

    @Override
    protected void initView() {
        mViewPager = findViewById(R.id.pager_main);
        mPageAdapter = new ClassRoomPageAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPageAdapter);
        // A limit of three with four pages keeps every page alive once it has been built, so page
        // state survives switching between tabs.
        mViewPager.setOffscreenPageLimit(3);
        mMagicIndicator = mRootView.findViewById(R.id.tab_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(getContext());
        // Adjust mode shares the indicator width among the titles instead of letting them scroll.
        commonNavigator.setAdjustMode(true);
        // Passes the pager's own titles array, so the number of titles always matches the page
        // count.
        commonNavigator.setAdapter(new ClassRoomNavigatorAdapter(mViewPager, mPageAdapter.getTitles()));
        mMagicIndicator.setNavigator(commonNavigator);
        // Forwards the pager's scroll and selection events to the indicator, so the underline and
        // title colors follow the current page.
        ViewPagerHelper.bind(mMagicIndicator, mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // onPageScrolled fires repeatedly while the pager moves, so the keyboard closes as
                // soon as a change starts, not only when it settles.
                hideSoftInput();
            }

            @Override
            public void onPageSelected(int i) {
                hideSoftInput();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        //禁掉左右切换方法
        mViewPager.setCanScroll(false);
        // Built on the host activity after the views exist; the listener it gets is removed again
        // in onDestroyView.
        mBroadManager = new SoftKeyBroadManager(_mActivity, true);
        mBroadManager.addSoftKeyboardStateListener(mKeyboardStateListener);
    }

    private SoftKeyBroadManager mBroadManager;
    /**
     * Goes through the child fragment manager, so it reaches the pages this pager created. Because
     * the offscreen limit keeps all pages alive, hidden pages also receive keyboard events.
     * Fragments not implementing the interface are skipped.
     */
    private SoftKeyBroadManager.SoftKeyboardStateListener mKeyboardStateListener = (isKeyboardShowing, keyboardHeightInPx) -> {
        List<Fragment> fragmentList = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof SoftKeyBroadManager.SoftKeyboardStateListener) {
                ((SoftKeyBroadManager.SoftKeyboardStateListener) fragment).onKeyboardShowing(isKeyboardShowing, keyboardHeightInPx);
            }
        }
    };

    @Override
    protected boolean setImmersionBar() {
        // Uses the layout's status_bar view as the status bar spacer and sets dark status bar text
        // on a white background.
        ImmersionBar.setStatusBarView(_mActivity, findViewById(R.id.status_bar));
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .statusBarColor(R.color.white);
        return true;
    }

    private NoScrollViewPager mViewPager;
    private MagicIndicator mMagicIndicator;
    private ClassRoomPageAdapter mPageAdapter;


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null checks cover onDestroyView running when initView never created the manager.
        if (mBroadManager != null && mKeyboardStateListener != null) {
            mBroadManager.removeSoftKeyboardStateListener(mKeyboardStateListener);
        }
    }

    public void setCanScroll(boolean canScroll) {
        // Does nothing if called before initView has set the pager.
        if (mViewPager != null) {
            mViewPager.setCanScroll(canScroll);
        }
    }
}
