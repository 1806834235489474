/*
 * Supplies only the layout of the in-class root screen; initView sets nothing up.
 */
package com.brasavia.college.inclass;

import com.brasavia.college.R;
import com.brasavia.lib_design.base.BaseFragment;

public class InClassFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_in_class;
    }

    @Override
    protected void initView() {
    }
}
