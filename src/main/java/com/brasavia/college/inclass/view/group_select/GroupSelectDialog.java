/*
 * Dialog for picking one group from a grid and confirming it. selectIndex is the shared state: row
 * taps toggle it, show() rebuilds the list from size and reapplies it through showSelectIndex, and
 * confirm hands it to the listener. checkButtonState enables confirm only while some bean is
 * flagged.
 */
package com.brasavia.college.inclass.view.group_select;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.college.R;
import com.brasavia.college.inclass.helper.GroupHelper;
import com.brasavia.lib_common.recyclerview.GridSpaceDecoration;
import com.brasavia.lib_common.utils.DimenUtil;

import java.util.ArrayList;

public class GroupSelectDialog extends Dialog {

    private Context mContext;

    private RecyclerView rv_group;
    private GroupAdapter mAdapter;
    private View tv_sure;
    /**
     * Group count passed to GroupHelper.getGroupData and used for the column count; setSize takes
     * effect at the next show().
     */
    private int size;
    /**
     * Chosen row, or -1 for none. It outlives dismiss, so a reopened dialog restores the choice if
     * it still fits the list.
     */
    private int selectIndex = -1;

    public GroupSelectDialog(Context context, int size) {
        super(context, R.style.DialogMircoTheme);
        mContext = context;
        this.size=size;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_group);
        setCanceledOnTouchOutside(false);
        initView();
        checkButtonState();
    }

    private void initView() {
        tv_sure = findViewById(R.id.tv_sure);
        rv_group = findViewById(R.id.rv_group);
        tv_sure.setOnClickListener(v -> {
            // Confirm needs both a listener and a selection; the dialog does not dismiss itself
            // here.
            if (onBtnClickListener != null && selectIndex!=-1) {
                GroupBean item = mAdapter.getItem(selectIndex);
                if (item != null) {
                    onBtnClickListener.onBtnSureClick(selectIndex, item);
                }
            }
        });

        mAdapter = new GroupAdapter(new ArrayList<>());
        rv_group.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener((adapter, view, position) -> {
            GroupBean item1 = mAdapter.getItem(position);
            if (item1 != null) {
                // The index is recorded before toggling; tapping the selected row again
                // deselects it and clears selectIndex, so a later show selects nothing.
                selectIndex=item1.isSelected()?-1:position;
                showSelectIndex(position, !item1.isSelected());
                checkButtonState();
            }
        });
    }

    /**
     * Clears every flag, then flags the bean at index, so -1 or an index past the end selects
     * nothing. It updates neither selectIndex nor the button, and before onCreate it returns
     * early.
     */
    public void showSelectIndex(int index, boolean selected) {
        if (mAdapter==null){
            return;
        }
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            GroupBean item = mAdapter.getItem(i);
            if (item != null) {
                item.setSelected(false);
                if (i == index) {
                    item.setSelected(selected);
                }
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
    }

    @Override
    public void show() {
        super.show();
        // rv_group exists only after onCreate, which the first show() runs, so this must follow
        // super.show(). Columns cap at 5: size 4 gives 4 columns, size 9 gives 5.
        rv_group.setLayoutManager(new GridLayoutManager(mContext,size>=6?5:size));
        // Each show adds one decoration, so removing the earlier one first keeps the spacing from
        // doubling.
        for (int i = 0; i < rv_group.getItemDecorationCount(); i++) {
            rv_group.removeItemDecorationAt(i);
        }
        int space = DimenUtil.dp2px(mContext,R.dimen.dp_20);
        rv_group.addItemDecoration(new GridSpaceDecoration(space,space));
        mAdapter.replaceData(GroupHelper.getGroupData(size));
        // A stored index past the rebuilt list, such as 7 with 5 items, shows no selection and
        // scrolls to the top, while selectIndex keeps its value.
        if (selectIndex!=-1&&selectIndex<mAdapter.getItemCount()){
            showSelectIndex(selectIndex,true);
            rv_group.scrollToPosition(selectIndex);
        }else{
            showSelectIndex(-1,false);
            rv_group.scrollToPosition(0);
        }
        checkButtonState();
    }

    /**
     * An empty list, as at onCreate before show() fills it, leaves confirm disabled.
     */
    private void checkButtonState() {
        tv_sure.setEnabled(false);
        if (mAdapter != null && mAdapter.getData().size() != 0) {
            for (GroupBean groupBean : mAdapter.getData()) {
                if (groupBean.isSelected()) {
                    tv_sure.setEnabled(true);
                }
            }
        }
    }

    public interface OnBtnClickListener {
        void onBtnSureClick(int index, GroupBean item);
    }

    private GroupSelectDialog.OnBtnClickListener onBtnClickListener;

    public void setOnBtnClickListener(GroupSelectDialog.OnBtnClickListener onBtnClickListener) {
        this.onBtnClickListener = onBtnClickListener;
    }
}
