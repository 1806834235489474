/*
 * Wraps a CommonEmptyView built from a context and text and forwards tip text and type changes to
 * it. It also maps a failure to a view type: a NetWorkThrowable selects NET_ERROR, and any other
 * throwable selects DEFAULT.
 */
package com.brasavia.lib_common.wrapper;

import android.content.Context;

import com.brasavia.lib_common.http.NetWorkThrowable;
import com.brasavia.lib_design.widget.CommonEmptyView;

public final class EmptyViewWrapper {
    private CommonEmptyView mEmptyView;

    public EmptyViewWrapper(Context context, String text) {
        mEmptyView = new CommonEmptyView(context, text);
    }

    public CommonEmptyView get(){
        return mEmptyView;
    }

    public void setTipText(String tip) {
        mEmptyView.setTipText(tip);
    }

    public void setTypeValue(CommonEmptyView.TypeValue value){
        mEmptyView.setTypeValue(value);
    }

    /**
     * A null throwable fails the instanceof test, so it also selects DEFAULT.
     */
    public void setThrowable(Throwable throwable) {
        if (throwable instanceof NetWorkThrowable) {
            mEmptyView.setTypeValue(CommonEmptyView.TypeValue.NET_ERROR);
        } else {
            mEmptyView.setTypeValue(CommonEmptyView.TypeValue.DEFAULT);
        }
    }
}
