package com.brasavia.college.login;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.brasavia.college.R;
import com.brasavia.college.login.school.BindSchoolFragment;
import com.brasavia.lib_design.base.BaseActivity;

/**
 * 登录页宿主: LoginFragment 为根, 注册、重设密码、绑定学校都在其上 start
 */
public class LoginActivity extends BaseActivity {

    public static void start(Context context) {
        Intent starter = new Intent(context, LoginActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {
        // After recreation the fragment manager restores LoginFragment on its own. Loading it
        // again would put a second root on the stack.
        if (findFragment(LoginFragment.class) == null) {
            loadRootFragment(R.id.fl_container, LoginFragment.newInstance());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A school search started from the activity comes back here; one started from the
        // fragment itself is delivered to it by the fragment manager with its own request code.
        if (requestCode == LoginConstant.REQUEST_CODE_SCHOOL) {
            // Results are forwarded only while BindSchoolFragment is on the stack. Otherwise a
            // school result for this request code is dropped.
            BindSchoolFragment bindSchoolFragment = findFragment(BindSchoolFragment.class);
            if (bindSchoolFragment != null) {
                bindSchoolFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
