package com.brasavia.lib_design.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import me.yokeyword.fragmentation.SupportActivity;

/**
 * Activity 基类: onCreate sets the layout of getLayoutId, then calls initView. Results of
 * startActivityForResultDelegate go to the listener set by a view that is not an activity.
 */
public abstract class BaseActivity extends SupportActivity implements IContextDelegate {

    private OnActivityResultListener mOnActivityResultListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initView so that initView can look up views.
        setContentView(getLayoutId());
        initView();
    }

    @LayoutRes
    protected abstract int getLayoutId();

    protected abstract void initView();

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void startActivityForResultDelegate(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void setOnActivityResultListener(OnActivityResultListener listener) {
        // There is only one slot: a new listener replaces the previous one, and null removes it.
        mOnActivityResultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // super hands results of a fragment's own startActivityForResult to that fragment
        super.onActivityResult(requestCode, resultCode, data);
        // The listener sees every result, including those that super has already handed to a
        // fragment.
        if (mOnActivityResultListener != null) {
            mOnActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
