/*
 * Inflates an empty-state layout with a background view and a title. It keeps the constructor text
 * so the default state can be restored after other texts were shown.
 */
package com.brasavia.lib_design.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brasavia.lib_design.R;

public class CommonEmptyView extends ConstraintLayout {

    private String mDefaultText = "";
    private View mViewBg;
    private TextView mTvTitle;

    public CommonEmptyView(Context context, String text) {
        super(context);
        // init must run first, since it looks up the title view that the next lines write to.
        init(context);
        mDefaultText = text;
        mTvTitle.setText(text);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_common_empty, this);
        mViewBg = findViewById(R.id.bg);
        mTvTitle = findViewById(R.id.tv_empty_title);
    }

    public void setTipText(String text) {
        mTvTitle.setText(text);
    }

    /**
     * DEFAULT restores the constructor text even after setTipText; NET_ERROR swaps in a failure
     * image and a fixed message.
     */
    public void setTypeValue(TypeValue typeValue) {
        switch (typeValue) {
            case DEFAULT:
                mViewBg.setBackgroundResource(R.mipmap.common_default);
                mTvTitle.setText(mDefaultText);
                break;
            case NET_ERROR:
                mViewBg.setBackgroundResource(R.mipmap.default_fail);
                mTvTitle.setText("网络异常，请检查网络后重试！");
                break;
            default:
                break;
        }
    }


    public enum TypeValue {
        //默认
        DEFAULT,
        //网络错误
        NET_ERROR
    }
}
