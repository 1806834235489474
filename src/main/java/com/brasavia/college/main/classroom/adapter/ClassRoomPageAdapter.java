/*
 * Supplies the four classroom pages (check-in, barrage, discussion, interactive) by position,
 * along with the matching titles for the indicator. FragmentStatePagerAdapter asks getItem for a
 * fresh instance whenever it builds a page. The position order here must therefore match the title
 * order and the index checks in ClassRoomNavigatorAdapter.
 */
package com.brasavia.college.main.classroom.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.brasavia.college.main.classroom.barrage.BarrageFragment;
import com.brasavia.college.main.classroom.checkin.CheckInFragment;
import com.brasavia.college.main.classroom.discuss.DiscussFragment;
import com.brasavia.college.main.classroom.interactive.InteractiveFragment;

public class ClassRoomPageAdapter extends FragmentStatePagerAdapter {

    /**
     * The array length sets the page count, and getTitles hands out this same array.
     */
    final String[] mTitles = {"签到", "弹幕", "讨论", "互动"};

    public ClassRoomPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return CheckInFragment.newInstance();
        } else if (position == 1) {
            return BarrageFragment.newInstance();
        } else if (position == 2) {
            return DiscussFragment.newInstance();
        } else if (position == 3) {
            return InteractiveFragment.newInstance();
        }

        // Reached only for positions outside 0–3, which getCount never allows.
        return null;
    }


    @Override
    public int getCount() {
        return mTitles.length;
    }

    public String[] getTitles() {
        return mTitles;
    }
}
