/*
 * Shows the current user's avatar, name and school from UserHelper. initView finds the three views
 * and fills them. onSupportVisible fills them again each time the tab is shown. showUser is the
 * one method that reads the stored user, and it does nothing until the views exist.
 */
package com.brasavia.college.main.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavia.college.R;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.ImageLoader;
import com.brasavia.lib_design.base.BaseFragment;

/**
 * 我的: 当前用户的头像、姓名和学校
 */
public class MineFragment extends BaseFragment {

    private ImageView mIvAvatar;
    private TextView mTvName;
    private TextView mTvSchool;

    public static MineFragment newInstance() {
        Bundle args = new Bundle();
        MineFragment fragment = new MineFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    protected void initView() {
        mIvAvatar = findViewById(R.id.iv_avatar);
        mTvName = findViewById(R.id.tv_name);
        mTvSchool = findViewById(R.id.tv_school);
        showUser();
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // The stored user may have changed since the tab was built.
        showUser();
    }

    private void showUser() {
        // The name view is set in initView together with the other two, so a null here means no
        // view is ready yet. A visibility callback before initView therefore does nothing.
        if (mTvName == null) {
            return;
        }
        UserBean userBean = UserHelper.getUserBean();
        mTvName.setText(UserHelper.getRealname());
        // A missing user bean is treated like an empty school name, and the mine_no_school text is
        // shown.
        String school = userBean != null ? userBean.getSchool_name() : "";
        if (TextUtils.isEmpty(school)) {
            mTvSchool.setText(R.string.mine_no_school);
        } else {
            mTvSchool.setText(school);
        }
        // With no avatar the image view keeps what it already showed; it is not cleared.
        if (!TextUtils.isEmpty(UserHelper.getAvatar())) {
            ImageLoader.circleLoad(mIvAvatar, UserHelper.getAvatar());
        }
    }
}
