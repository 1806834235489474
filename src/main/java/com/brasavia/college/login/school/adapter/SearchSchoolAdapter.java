/*
 * Binds each SchoolModel to one item_serach_school row and shows only its school name;
 * SearchSchoolFragment supplies the rows and handles taps and paging.
 */
package com.brasavia.college.login.school.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brasavia.college.R;
import com.brasavia.college.login.school.model.SchoolModel;

public class SearchSchoolAdapter extends BaseQuickAdapter<SchoolModel, BaseViewHolder> {

    public SearchSchoolAdapter() {
        super(R.layout.item_serach_school);
    }

    @Override
    protected void convert(BaseViewHolder helper, SchoolModel item) {
        helper.setText(R.id.tv_school_name, item.getSchool_name());
    }
}
