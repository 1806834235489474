/*
 * Shows download progress in a titleless dialog whose window background is made transparent, so
 * only the layout's own shapes show. Callers set the message, max and progress. Each change of max
 * or progress recomputes the percent label from the bar's current values. The background button
 * only calls dismiss().
 */
package com.brasavia.lib_common.version;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brasavia.lib_common.R;

import java.util.Locale;

/**
 * 安装包下载的水平进度对话框：提示文字、进度条、百分比，以及可隐藏的“后台下载”按钮（点击关闭对话框）。
 */
public class VersionHorizontalProgressDialog extends Dialog {

    private final TextView mTvMessage;
    private final ProgressBar mProgressBar;
    private final TextView mTvPercent;
    private final TextView mBtnBackground;

    public VersionHorizontalProgressDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_version_progress);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        mTvMessage = findViewById(R.id.tv_progress_message);
        mProgressBar = findViewById(R.id.progress_bar);
        mTvPercent = findViewById(R.id.tv_progress_percent);
        mBtnBackground = findViewById(R.id.btn_progress_background);
        mBtnBackground.setOnClickListener(v -> dismiss());
        // Fills the label before any setter runs, using the bar's default max of 100 and progress
        // 0, so it starts at 0%.
        updatePercent();
    }

    public void setMessage(CharSequence message) {
        mTvMessage.setText(message);
    }

    /**
     * 不确定进度时进度条来回滚动，并隐藏百分比
     */
    public void setIndeterminate(boolean indeterminate) {
        mProgressBar.setIndeterminate(indeterminate);
        mTvPercent.setVisibility(indeterminate ? View.GONE : View.VISIBLE);
    }

    public void setMax(int max) {
        mProgressBar.setMax(max);
        // The percent is read back from the bar because ProgressBar clamps a progress above the
        // new max.
        updatePercent();
    }

    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
        updatePercent();
    }

    /**
     * 是否显示“后台下载”按钮
     */
    public void setBtnIsShow(boolean isShow) {
        mBtnBackground.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private void updatePercent() {
        int max = mProgressBar.getMax();
        // Integer division truncates: progress 37 of max 120 gives 3700 / 120 = 30. A max of zero
        // or less shows 0 rather than dividing by zero.
        int percent = max > 0 ? mProgressBar.getProgress() * 100 / max : 0;
        // Locale.US keeps ASCII digits whatever the device locale, and %% prints a literal percent
        // sign.
        mTvPercent.setText(String.format(Locale.US, "%d%%", percent));
    }
}
