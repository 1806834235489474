/*
 * Adds a progress overlay to an activity's content view or a given parent, with a bar, a
 * percentage text and an optional tip. Like the loading overlay, instances are tracked in the
 * static loadViews list and tagged with their parent. With a cancel listener, a tap opens a
 * CommonDialog, and confirming it calls the listener and removes every overlay on that parent.
 * setValue updates the bar and text while the overlay is shown.
 */
package com.brasavia.lib_design.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brasavia.lib_design.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CommonProgressView extends LinearLayout {
    private static List<CommonProgressView> loadViews = new ArrayList<>();
    private ViewGroup viewGroup;
    private ProgressViewCancelListener loadViewListener;
    private CommonDialog dialog;
    private ProgressBar progressBar;
    private TextView progressText;

    public CommonProgressView(Context context, ProgressViewCancelListener loadViewListener, String tipText, ViewGroup viewGroup) {
        super(context);
        this.loadViewListener = loadViewListener;
        this.viewGroup = viewGroup;
        LayoutInflater.from(context).inflate(R.layout.view_common_progress, this);
        TextView tvLoadingText = findViewById(R.id.loading_text);
        // An empty or null tip hides the text view.
        if (TextUtils.isEmpty(tipText)) {
            tvLoadingText.setVisibility(View.GONE);
        } else {
            tvLoadingText.setVisibility(View.VISIBLE);
            tvLoadingText.setText(tipText);
        }
        TextView loadingTextTip = findViewById(R.id.loading_text_tip);
        loadingTextTip.setVisibility(this.loadViewListener != null ? View.VISIBLE : View.GONE);
        if (this.loadViewListener != null) {
            // Each tap opens a new prompt, and dialog keeps only the last one, which is null if
            // CommonDialog.show returned null.
            setOnClickListener(view -> dialog = CommonDialog.show(context, "是否取消", new CommonDialog.DialogClickListener() {
                @Override
                public void onConfirmClick() {
                    if (CommonProgressView.this.loadViewListener != null) {
                        CommonProgressView.this.loadViewListener.onCancelClick();
                    }
                    // getTag() resolves to this view's tag, its parent, so all progress views on
                    // that parent are removed.
                    remove(getTag());
                }

                @Override
                public void onCancelClick() {

                }
            }));
        }
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progress_text);
        // Added with the parent's default layout parameters and no touch listener, unlike the
        // loading overlay.
        viewGroup.addView(this);
    }

    public static CommonProgressView show(Context context) {
        // The no-argument form still shows the loadViewTipString text, with no cancel listener.
        return show(context, context.getResources().getString(R.string.loadViewTipString), null);
    }

    public static CommonProgressView show(Context context, ProgressViewCancelListener loadViewListener) {
        return show(context, context.getResources().getString(R.string.loadViewTipString), loadViewListener);
    }

    public static CommonProgressView show(Context context, String tipText) {
        return show(context, tipText, null);
    }

    public static CommonProgressView show(Context context, String tipText, ProgressViewCancelListener loadViewListener) {
        return show(context, tipText, loadViewListener, getViewGroup(context));
    }

    @Nullable
    public static CommonProgressView show(Context context, String infoTip, ProgressViewCancelListener loadViewListener, ViewGroup viewGroup) {
        // A context that is not an Activity gives a null parent through getViewGroup; nothing is
        // then shown and null is returned.
        if (viewGroup == null) {
            return null;
        }
        CommonProgressView loadView = new CommonProgressView(context, loadViewListener, infoTip, viewGroup);
        loadView.setTag(viewGroup);
        loadViews.add(loadView);
        return loadView;
    }

    /**
     * Removes matching views from their parents and from loadViews.
     */
    public static void remove(Object tag) {
        // A copy is iterated because matches are removed from loadViews during the loop.
        for (CommonProgressView view : new ArrayList<>(loadViews)) {
            if (view.getTag() == tag) {
                view.loadViewListener = null;
                if (view.dialog != null) {
                    view.dialog.dismiss();
                }
                view.viewGroup.removeView(view);
                loadViews.remove(view);
            }
        }
    }

    /**
     * loadViews does not change inside the loop and is emptied once all views are detached.
     */
    public static void removeAll() {
        for (CommonProgressView progressView : loadViews) {
            progressView.loadViewListener = null;
            if (progressView.dialog != null) {
                progressView.dialog.dismiss();
            }
            progressView.viewGroup.removeView(progressView);
        }
        loadViews.clear();
    }

    @Nullable
    static ViewGroup getViewGroup(Context context) {
        if (context instanceof Activity) {
            return ((Activity) context).getWindow().findViewById(android.R.id.content);
        }
        return null;
    }

    /**
     * Example: 42 sets the bar to 42 and the text to "42%"; the doubled percent sign prints one
     * literal percent. The bar clamps values outside its range, but the text shows the number as
     * given.
     */
    public void setValue(int progress) {
        progressBar.setProgress(progress);
        progressText.setText(String.format(Locale.CHINA, "%d%%", progress));
    }

    public void dismiss() {
        // The listener is cleared so a prompt left open cannot call onCancelClick after the view
        // is gone.
        loadViewListener = null;
        if (dialog != null) {
            dialog.dismiss();
        }
        viewGroup.removeView(this);
        loadViews.remove(this);
    }

    public interface ProgressViewCancelListener {
        void onCancelClick();
    }
}
