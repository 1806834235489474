/*
 * Inflates the layout given by getLayoutId in onCreateView and keeps it as mRootView. initView is
 * then called from onViewCreated, so subclasses can look up their views through findViewById.
 * mContext is set in onAttach, which runs before both.
 */
package com.brasavia.lib_design.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * Fragment 基类: the view is inflated from getLayoutId, then initView runs once the view exists.
 */
public abstract class BaseFragment extends SupportFragment {

    protected View mRootView;
    protected Context mContext;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment framework, which adds the
        // returned view to the container itself.
        mRootView = inflater.inflate(getLayoutId(), container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @LayoutRes
    protected abstract int getLayoutId();

    protected abstract void initView();

    /** Looks the view up in this fragment's layout. */
    protected <T extends View> T findViewById(@IdRes int id) {
        // Valid only from onCreateView on; before then mRootView is null.
        return mRootView.findViewById(id);
    }
}
