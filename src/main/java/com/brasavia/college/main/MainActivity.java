/*
 * Hosts the app's three root screens (classroom, study, mine) in one container and switches
 * between them with a bottom tab bar. initView loads the three fragments once and wires the tab
 * views to onClick. onClick routes each tap to switchTab, which shows the chosen fragment and
 * restyles all three tabs. initView then starts a version check. Back needs a second press within
 * two seconds to finish, and activity results for the discussion request code are passed down to
 * the DiscussFragment nested in ClassRoomFragment.
 */
package com.brasavia.college.main;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;

import com.coorchice.library.SuperTextView;
import com.brasavia.college.R;
import com.brasavia.college.main.classroom.ClassRoomFragment;
import com.brasavia.college.main.classroom.discuss.DiscussFragment;
import com.brasavia.college.main.study.StudyFragment;
import com.brasavia.college.main.user.MineFragment;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.lib_common.version.VersionUpdateHelper;
import com.brasavia.lib_design.base.BaseActivity;
import com.gyf.barlibrary.ImmersionBar;

import me.yokeyword.fragmentation.ISupportFragment;

public class MainActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Starts the activity with a plain intent and no extras, so every launch goes through the same
     * initView path.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, MainActivity.class);
        context.startActivity(starter);
    }

    private SuperTextView mTvClassRoom, mTvStudy, mTvUser;
    private Group mGroupTab;
    /**
     * Epoch millis of the last back press that showed the exit toast; it stays zero until the
     * first press, so the first press always shows the toast.
     */
    private long mExitTime;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {
        // Applies the status bar setup that onDestroy later releases with destroy.
        ImmersionBar.with(this)
                .init();
        //避免重复加载
        if (findFragment(ClassRoomFragment.class) == null) {
            // After a restore the fragment manager already holds the three fragments, so loading
            // them again would add duplicates; position 0 makes ClassRoomFragment the one shown
            // and the other two hidden.
            loadMultipleRootFragment(R.id.fl_container, 0,
                    ClassRoomFragment.newInstance(),
                    StudyFragment.newInstance(),
                    MineFragment.newInstance());
        }
        mTvClassRoom = findViewById(R.id.tv_tab_classroom);
        mTvStudy = findViewById(R.id.tv_tab_study);
        mTvUser = findViewById(R.id.tv_tab_user);
        mTvClassRoom.setOnClickListener(this);
        mTvStudy.setOnClickListener(this);
        mTvUser.setOnClickListener(this);
        // Must run after the three tab views are found, because switchTab calls setDrawable on all
        // of them. mGroupTab is set only on the next line, so toggleTabBar works only after
        // initView has run.
        switchTab(ClassRoomFragment.class);
        mGroupTab = findViewById(R.id.group_bottom_tab);
        //检查版本更新
        new VersionUpdateHelper(this).testVersion();
    }

    @Override
    public void onClick(View v) {
        // Taps from views other than the three tab ids fall through and do nothing.
        switch (v.getId()) {
            case R.id.tv_tab_classroom:
                switchTab(ClassRoomFragment.class);
                break;
            case R.id.tv_tab_study:
                switchTab(StudyFragment.class);
                break;
            case R.id.tv_tab_user:
                switchTab(MineFragment.class);
                break;
        }
    }

    @Override
    public void onBackPressedSupport() {
        // Example: with mExitTime 0, a press at 10000 gives a gap over 2000, so the toast shows
        // and mExitTime becomes 10000; a press at 11500 gives 1500, so the activity finishes. A
        // gap of exactly 2000 also finishes.
        if (System.currentTimeMillis() - mExitTime > 2000) {
            ToastUtil.showToast("再按一次退出程序");
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes down two fragment levels; if ClassRoomFragment or its child
        // DiscussFragment is not found, the result is dropped.
        if (requestCode == MainConstant.REQUEST_CODE_DISCUSS) {
            ClassRoomFragment classRoomFragment = findFragment(ClassRoomFragment.class);
            if (classRoomFragment != null) {
                DiscussFragment discussFragment = classRoomFragment.findChildFragment(DiscussFragment.class);
                if (discussFragment != null) {
                    discussFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * 显示隐藏底部导航栏
     */
    public void toggleTabBar(boolean bShow) {
        // GONE rather than INVISIBLE, so the hidden tab group takes no layout space.
        mGroupTab.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    public <T extends ISupportFragment> void switchTab(Class<T> fragmentClass) {
        // Shows the matching fragment and hides the others. All three tabs are reset to their
        // normal icon and color before one is highlighted, so only one looks selected. A class
        // other than these three leaves every tab normal.
        showHideFragment(findFragment(fragmentClass));
        mTvClassRoom.setDrawable(R.mipmap.icon_class_n);
        mTvStudy.setDrawable(R.mipmap.icon_study_n);
        mTvUser.setDrawable(R.mipmap.icon_personal_n);
        mTvClassRoom.setTextColor(getResources().getColor(R.color.text_main_tab_normal));
        mTvStudy.setTextColor(getResources().getColor(R.color.text_main_tab_normal));
        mTvUser.setTextColor(getResources().getColor(R.color.text_main_tab_normal));
        if (fragmentClass == ClassRoomFragment.class) {
            mTvClassRoom.setDrawable(R.mipmap.icon_class_s);
            mTvClassRoom.setTextColor(getResources().getColor(R.color.text_main_tab_select));
        } else if (fragmentClass == StudyFragment.class) {
            mTvStudy.setDrawable(R.mipmap.icon_study_s);
            mTvStudy.setTextColor(getResources().getColor(R.color.text_main_tab_select));
        } else if (fragmentClass == MineFragment.class) {
            mTvUser.setDrawable(R.mipmap.icon_personal_s);
            mTvUser.setTextColor(getResources().getColor(R.color.text_main_tab_select));
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the status bar setup made in initView before the activity is torn down.
        ImmersionBar.with(this)
                .destroy();
        super.onDestroy();
    }
}
