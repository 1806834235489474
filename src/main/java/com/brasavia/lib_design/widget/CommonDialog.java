/*
 * Shows a two-button confirmation dialog whose texts, listener and cancelable flag come from a
 * Builder. The static show overloads fill in default captions, make the dialog non-cancelable,
 * show it and record it in dialogList; Builder.show creates and shows a dialog without recording
 * it. Views are filled from the builder in onCreate, and either button removes the dialog from the
 * list and dismisses it before calling the listener.
 */
package com.brasavia.lib_design.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brasavia.lib_design.R;

import java.util.ArrayList;
import java.util.List;

public class CommonDialog extends Dialog {
    private Builder builder;
    /**
     * Every dialog made by the static show methods is held here until one of its buttons removes
     * it or its window goes (dismissed, or its activity destroyed).
     */
    private static List<CommonDialog> dialogList = new ArrayList<>();

    private CommonDialog(@NonNull Context context, Builder builder) {
        super(context, R.style.DialogMircoTheme);
        this.builder = builder;
    }

    @Nullable
    public static CommonDialog show(Context context, String title) {
        return show(context, title, null);
    }

    @Nullable
    public static CommonDialog show(Context context, String title, DialogClickListener btnClickListener) {
        return show(context, title, "确定", btnClickListener);
    }

    @Nullable
    public static CommonDialog show(Context context, String title, String okButtonCaption, DialogClickListener btnClickListener) {
        return show(context, title, "", okButtonCaption, btnClickListener);
    }

    @Nullable
    public static CommonDialog show(Context context, String title, String message, String okButtonCaption, DialogClickListener btnClickListener) {
        return show(context, title, message, okButtonCaption, "取消", btnClickListener);
    }

    @Nullable
    public static CommonDialog show(Context context, String title, String message, String okButtonCaption, String cancelButtonCaption, DialogClickListener btnClickListener) {
        // The context must be an Activity, since it is cast to one. A null context or a destroyed
        // activity gives null, and no dialog is shown.
        if (context != null) {
            if (!((Activity) context).isDestroyed()) {
                Builder builder = new Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setConfirm(okButtonCaption);
                builder.setCancel(cancelButtonCaption);
                builder.setListener(btnClickListener);
                // Back presses and outside touches cannot close these dialogs, so only a button or
                // an explicit dismiss ends them.
                builder.setCancelable(false);
                CommonDialog dialog = new CommonDialog(context, builder);
                dialog.show();
                // Recorded after show(). The button handlers and onDetachedFromWindow both remove
                // it, and removing an already removed dialog leaves the list unchanged.
                dialogList.add(dialog);
                return dialog;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common_layout);
        initViews();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dialogList.remove(this);
    }

    private void initViews() {
        TextView title = findViewById(R.id.tv_Title);
        TextView message = findViewById(R.id.tv_message);
        TextView cancel = findViewById(R.id.cancel);
        TextView confirm = findViewById(R.id.confirm);
        // Null builder fields fall back to default captions, but an empty string, such as the
        // message from the shorter show overloads, is shown as is.
        title.setText(builder.title != null ? builder.title : "提示");
        message.setText(builder.message != null ? builder.message : "");
        cancel.setText(builder.cancel != null ? builder.cancel : "取消");
        confirm.setText(builder.confirm != null ? builder.confirm : "确定");

        // Each handler unregisters and dismisses the dialog before calling the listener; with a
        // null listener the click only closes it.
        cancel.setOnClickListener(view -> {
            dialogList.remove(this);
            dismiss();
            if (null != builder.listener) {
                builder.listener.onCancelClick();
            }
        });
        confirm.setOnClickListener(view -> {
            dialogList.remove(this);
            dismiss();
            if (null != builder.listener) {
                builder.listener.onConfirmClick();
            }
        });
        // Reapplies the builder's flag once the content is built; it matches what Builder.show
        // already set.
        setCancelable(builder.cancelable);
    }

    /**
     * Collects dialog settings; cancelable defaults to true, while the static show methods set it
     * to false.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String cancel;
        private String confirm;
        private DialogClickListener listener;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancel(String cancel) {
            this.cancel = cancel;
            return this;
        }

        public Builder setConfirm(String confirm) {
            this.confirm = confirm;
            return this;
        }

        public Builder setListener(DialogClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * A cancelable dialog also closes on an outside touch. The dialog is not added to
         * dialogList, though onDetachedFromWindow still tries to remove it.
         */
        public CommonDialog show() {
            CommonDialog dialog = new CommonDialog(context, this);
            dialog.setCancelable(cancelable);
            if (cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.show();
            return dialog;
        }
    }

    /**
     * Called after the dialog is dismissed, for whichever button was clicked.
     */
    public interface DialogClickListener {
        void onConfirmClick();

        void onCancelClick();
    }
}
