/*
 * Hosts a single BrowserFragment that shows a web page under a title. start packs the URL, title
 * and screen orientation into intent extras. onCreate applies the orientation before the base
 * activity is created, and initView hands the URL and title to the fragment.
 */
package com.brasavia.college.browser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.brasavia.college.R;
import com.brasavia.lib_design.base.BaseActivity;
import com.gyf.barlibrary.ImmersionBar;

public class BrowserActivity extends BaseActivity {

    public static final String KEY_TITLE = "KEY_TITLE";
    public static final String KEY_URL = "KEY_URL";
    public static final String KEY_ORIENTATION = "KEY_ORIENTATION";

    public static void start(Context context, String loadUrlStr, String title, int requestedOrientation) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_URL, loadUrlStr);
        intent.putExtra(KEY_ORIENTATION, requestedOrientation);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_browser;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        ImmersionBar.with(this).init();
        if (getIntent() != null) {
            // Without an orientation extra, SCREEN_ORIENTATION_BEHIND makes the screen follow the
            // activity beneath this one.
            int requestedOrientation = getIntent().getIntExtra(KEY_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_BEHIND);
            setRequestedOrientation(requestedOrientation);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        // If the intent has no such extras, getStringExtra returns null, so the fragment can get
        // null instead of these empty defaults.
        String title = "";
        String loadUrlStr = "";
        if (getIntent() != null) {
            title = getIntent().getStringExtra(KEY_TITLE);
            loadUrlStr = getIntent().getStringExtra(KEY_URL);
        }
        // After a recreation such as a rotation, the existing fragment is found again and no
        // second copy is added.
        if (null == findFragment(BrowserFragment.class)) {
            loadRootFragment(R.id.fl_container, BrowserFragment.newInstance(loadUrlStr, title));
        }
    }

    @Override
    protected void onDestroy() {
        ImmersionBar.with(this).destroy();
        super.onDestroy();
    }
}
