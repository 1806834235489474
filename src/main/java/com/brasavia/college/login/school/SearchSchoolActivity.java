/*
 * Hosts SearchSchoolFragment as the root of fl_container.
 */
package com.brasavia.college.login.school;

import com.brasavia.college.R;
import com.brasavia.lib_design.base.BaseActivity;

/**
 * 搜索学校页宿主; 选中的学校以 KEY_SCHOOL_ID / KEY_SCHOOL_NAME 作为结果返回
 */
public class SearchSchoolActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_school;
    }

    @Override
    protected void initView() {
        // A restored fragment is found here, so a new root is loaded only when none exists, and no
        // second copy is stacked.
        if (findFragment(SearchSchoolFragment.class) == null) {
            loadRootFragment(R.id.fl_container, SearchSchoolFragment.newInstance());
        }
    }
}
