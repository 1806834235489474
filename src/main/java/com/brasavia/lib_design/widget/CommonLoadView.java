/*
 * Covers an activity's content view, or another given parent, with a loading overlay that shows an
 * optional tip text. With a cancel listener, a tap on the overlay opens a CommonDialog asking to
 * cancel; confirming calls the listener and removes every overlay on the same parent. The static
 * loadViews list tracks shown overlays, so remove, removeAll and dismiss can detach them, close
 * any open prompt and drop their listener.
 */
package com.brasavia.lib_design.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavia.lib_design.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-size loading overlay added to a parent view. Every shown instance is held in loadViews
 * until it is dismissed, removed or cleared.
 */
public class CommonLoadView extends LinearLayout {
    private static List<CommonLoadView> loadViews = new ArrayList<>();
    private ViewGroup viewGroup;
    private LoadViewCancelListener loadViewListener;
    private CommonDialog dialog;

    public CommonLoadView(Context context, LoadViewCancelListener loadViewListener, String tipText, ViewGroup viewGroup) {
        super(context);
        this.loadViewListener = loadViewListener;
        this.viewGroup = viewGroup;
        LayoutInflater.from(context).inflate(R.layout.view_common_loading, this);
        TextView tvLoadingText = findViewById(R.id.loading_text);
        // An empty or null tip hides the text view instead of leaving a blank line.
        if (TextUtils.isEmpty(tipText)) {
            tvLoadingText.setVisibility(View.GONE);
        } else {
            tvLoadingText.setVisibility(View.VISIBLE);
            tvLoadingText.setText(tipText);
        }
        TextView loadingTextTip = findViewById(R.id.loading_text_tip);
        loadingTextTip.setVisibility(this.loadViewListener != null ? View.VISIBLE : View.GONE);
        if (this.loadViewListener != null) {
            // dialog holds the latest prompt, or null when CommonDialog.show returned null, so
            // dismiss and remove can close it. getTag() below is the overlay's tag, which is its
            // parent.
            setOnClickListener(view -> dialog = CommonDialog.show(context, "是否取消", new CommonDialog.DialogClickListener() {
                @Override
                public void onConfirmClick() {
                    if (CommonLoadView.this.loadViewListener != null) {
                        CommonLoadView.this.loadViewListener.onCancelClick();
                    }
                    remove(getTag());
                }

                @Override
                public void onCancelClick() {

                }
            }));
        }
        // Consumes all touches so views under the overlay get none; with a cancel listener the
        // overlay's own click handling takes them, so a tap reaches the prompt.
        setOnTouchListener((view, event) -> !view.hasOnClickListeners());
        viewGroup.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static CommonLoadView show(Context context) {
        // An empty tip hides the text, and with no listener taps do not prompt.
        return show(context, "");
    }

    public static CommonLoadView show(Context context, LoadViewCancelListener loadViewListener) {
        // With a listener but no text given, the tip comes from the loadViewTipString resource.
        return show(context, context.getResources().getString(R.string.loadViewTipString), loadViewListener);
    }

    public static CommonLoadView show(Context context, String tipText) {
        return show(context, tipText, null);
    }

    public static CommonLoadView show(Context context, String tipText, LoadViewCancelListener loadViewListener) {
        return show(context, tipText, loadViewListener, getViewGroup(context));
    }

    public static CommonLoadView show(Context context, String infoTip, LoadViewCancelListener loadViewListener, ViewGroup viewGroup) {
        // getViewGroup returns null for a context that is not an Activity, so such calls get null
        // and nothing is added.
        if (viewGroup == null) {
            return null;
        }
        CommonLoadView loadView = new CommonLoadView(context, loadViewListener, infoTip, viewGroup);
        // Tagging with the parent lets remove(viewGroup) find every overlay on it; tags are
        // compared by identity.
        loadView.setTag(viewGroup);
        loadViews.add(loadView);
        return loadView;
    }

    /**
     * Detaches matching overlays from their parent and drops them from loadViews.
     */
    public static void remove(Object tag) {
        // Iterates a copy because matching overlays are removed from loadViews inside the loop.
        for (CommonLoadView view : new ArrayList<>(loadViews)) {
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
     * Loops over loadViews itself, which is cleared only after the loop, so the list does not
     * change while iterating.
     */
    public static void removeAll() {
        for (CommonLoadView commonLoadView : loadViews) {
            commonLoadView.loadViewListener = null;
            if (commonLoadView.dialog != null) {
                commonLoadView.dialog.dismiss();
            }
            commonLoadView.viewGroup.removeView(commonLoadView);
        }
        loadViews.clear();
    }

    static ViewGroup getViewGroup(Context context) {
        if (context instanceof Activity) {
            return ((Activity) context).getWindow().findViewById(android.R.id.content);
        }
        return null;
    }

    public void dismiss() {
        // Clearing the listener keeps any prompt still open, such as one replaced in dialog by a
        // later tap, from calling onCancelClick.
        loadViewListener = null;
        if (dialog != null) {
            dialog.dismiss();
        }
        viewGroup.removeView(this);
        loadViews.remove(this);
    }

    public interface LoadViewCancelListener {
        void onCancelClick();
    }
}
