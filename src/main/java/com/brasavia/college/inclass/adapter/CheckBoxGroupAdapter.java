/*
 * Renders one checkbox per option letter and keeps each box's checked state in its CheckBoxModel,
 * notifying a single listener on every change. A right or wrong mark appears when bShowResult is
 * set.
 */
package com.brasavia.college.inclass.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brasavia.college.R;

public class CheckBoxGroupAdapter extends BaseQuickAdapter<CheckBoxGroupAdapter.CheckBoxModel,BaseViewHolder> {
    private OnCheckListener mOnCheckListener;
    public CheckBoxGroupAdapter(int layoutResId) {
        super(layoutResId);
    }

    public void setOnCheckListener(OnCheckListener onCheckListener) {
        mOnCheckListener = onCheckListener;
    }

    @Override
    protected void convert(BaseViewHolder helper, CheckBoxModel item) {
        // The listener is replaced before setChecked, so restoring the state of a recycled box
        // writes into this row's model, not the previous one's.
        helper.setText(R.id.cb_choice, item.letter)
                .setOnCheckedChangeListener(R.id.cb_choice, (buttonView, isChecked) -> {
                            item.isChecked = isChecked;
                            if (mOnCheckListener != null) {
                                mOnCheckListener.onCheckedChanged();
                            }
                        }
                ).setChecked(R.id.cb_choice, item.isChecked);
        // Hidden marks keep their space, since setVisible switches between visible and invisible.
        helper.setVisible(R.id.imv_result, item.bShowResult).
                setImageResource(R.id.imv_result,
                        item.result ? R.mipmap.answer_right : R.mipmap.answer_wrong);
    }

    public static class CheckBoxModel {
        public String letter;
        public boolean isChecked;
        public boolean result;
        public boolean bShowResult;
    }

    public interface OnCheckListener {
        void onCheckedChanged();
    }
}
