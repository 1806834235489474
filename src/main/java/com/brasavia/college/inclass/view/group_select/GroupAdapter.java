/*
 * Binds each GroupBean to an item_dialog_select_group row: its name, its number as text, and the
 * row's selected state from the bean, so selection is redrawn by changing the beans and notifying
 * the adapter.
 */
package com.brasavia.college.inclass.view.group_select;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brasavia.college.R;

import java.util.List;

class GroupAdapter extends BaseQuickAdapter<GroupBean,BaseViewHolder>{

    public GroupAdapter(@Nullable List<GroupBean> data) {
        super(R.layout.item_dialog_select_group, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, GroupBean item) {
        helper.setText(R.id.tv_group_name,item.getGroupName());
        helper.setText(R.id.tv_group_num,String.valueOf(item.getGroupNum()));
        helper.itemView.setSelected(item.isSelected());
    }
}
