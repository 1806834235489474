/*
 * Bottom sheet dialog that inflates one row per DialogItemBean into the layout's content container
 * when created. Clicks on rows are checked against each item's enable flag at click time. show()
 * then pins the window to the bottom at full width.
 */
package com.brasavia.college.inclass.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.brasavia.college.R;
import com.brasavia.lib_common.utils.Utils;

import java.util.List;

/**
 * Bottom sheet listing one row per item, with a cancel row at the end. A click on an enabled row
 * dismisses the dialog first, then reports the position and name.
 */
public class BottomSelectDialog extends Dialog {

    private Context mContext;

    private IOnItemClickListener mListener;

    /**
     * Held as given and read both when rows are built and on every click.
     */
    private List<DialogItemBean> mData;

    public BottomSelectDialog(@NonNull Context context, IOnItemClickListener listener, List<DialogItemBean> data) {
        super(context, R.style.ActionSheetDialogStyle);
        mContext = context;
        mListener = listener;
        mData = data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_image_select);

        // Rows are built once here, from the list as it is at creation.
        setData(mData);

        findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());
    }

    /**
     * The parameter shadows the field of the same name; both refer to the list passed to the
     * constructor.
     */
    private void setData(List<DialogItemBean> mData) {
        LinearLayout ll_content = findViewById(R.id.ll_content);
        // If the layout has no content container, no rows are added and only the cancel row works.
        if (ll_content == null) {
            return;
        }
        // Clearing first keeps rows from being duplicated if this runs again.
        ll_content.removeAllViews();
        for (int i = 0; i < mData.size(); i++) {
            // Inflated with the container as parent but not attached, so the row gets its layout
            // params; it is added below.
            View item = LayoutInflater.from(mContext).inflate(R.layout.item_bottom_dialog, ll_content, false);
            TextView textView = item.findViewById(R.id.tv_name);
            textView.setText(mData.get(i).name);
            // A disabled item shows its text disabled, and a tap on its row does nothing.
            textView.setEnabled(mData.get(i).enable);
            // The loop index changes, so a final copy is captured for the click lambda.
            final int finalI = i;
            item.setOnClickListener(v -> {
                if (!mData.get(finalI).enable) return;
                // Dismissing before the callback means the listener runs with the sheet already
                // closing.
                dismiss();
                if (mListener != null)
                    mListener.onDialogItemClick(finalI, mData.get(finalI).name);
            });
            ll_content.addView(item);
        }
    }

    @Override
    public void show() {
        // Attributes are applied after super.show(), once onCreate has run and the window is set
        // up.
        super.show();
        Window w = getWindow();
        if (w != null) {
            WindowManager.LayoutParams layoutParams = w.getAttributes();
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Zero padding on the decor view lets the sheet span the full screen width.
            w.getDecorView().setPadding(0, 0, 0, 0);
            w.setAttributes(layoutParams);
        }
    }

    /**
     * Replaces the listener given to the constructor; null leaves row clicks only dismissing the
     * sheet.
     */
    public void setListener(IOnItemClickListener listener) {
        mListener = listener;
    }

    public interface IOnItemClickListener {
        void onDialogItemClick(int position, String name);
    }

    /**
     * One row's label and whether it responds to clicks.
     */
    public static class DialogItemBean {
        private String name;
        private boolean enable;  // Item 是否可点击

        public DialogItemBean(@StringRes int nameID, boolean enable) {
            // The string resource is resolved when the bean is built, through the application
            // context.
            this.name = Utils.getApp().getString(nameID);
            this.enable = enable;
        }

        /**
         * Items built from a plain string or a bare resource ID are always enabled.
         */
        public DialogItemBean(String name) {
            this.name = name;
            this.enable = true;
        }

        public DialogItemBean(@StringRes int nameID) {
            this.name = Utils.getApp().getString(nameID);
            this.enable = true;
        }
    }
}
