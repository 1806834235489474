/*
 * Fragment base that lets a subclass opt into ImmersionBar status-bar handling. The subclass
 * answers setImmersionBar once each time the view is created. When the fragment becomes visible
 * and the answer was true, the bar is built with keyboard handling enabled. The bar is destroyed
 * in onDestroy before the superclass teardown runs.
 */
package com.brasavia.lib_design.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gyf.barlibrary.ImmersionBar;

public abstract class BaseImmersionFragment extends BaseFragment {
    private boolean isImmersionBarEnabled = false;
    private ImmersionBar immersionBar;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Asked here rather than earlier, so the subclass can base its answer on the created view.
        isImmersionBarEnabled = setImmersionBar();
    }
    protected abstract boolean setImmersionBar();

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        if (isImmersionBarEnabled) {
            initImmersionBar();
        }
    }

    private void initImmersionBar() {
        // The null check builds the bar only on the first visibility, however often the fragment
        // is shown again.
        if (immersionBar == null) {
            immersionBar = ImmersionBar.with(this);
            immersionBar
                    .keyboardEnable(true)
                    .init();
        }
    }

    @Override
    public void onDestroy() {
        if (immersionBar != null) {
            immersionBar.destroy();
        }
        super.onDestroy();
    }
}
