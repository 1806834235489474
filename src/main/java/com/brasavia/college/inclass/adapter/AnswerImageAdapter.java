/*
 * Shows answer images by path or URL through Glide, with a delete icon on each item whose clicks
 * go to the adapter's child-click listener; the icon is visible only while showDelete is true.
 */
package com.brasavia.college.inclass.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brasavia.college.R;

import java.util.List;

public class AnswerImageAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    private Context mContext;
    private boolean showDelete;

    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
        // Rebinds every row so the icon change shows at once.
        notifyDataSetChanged();
    }

    public AnswerImageAdapter(Context context, List<String> data) {
        super(R.layout.item_answer_image, data);
        this.mContext = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        ImageView imageView = helper.getView(R.id.iv_answer_img);
        helper.setGone(R.id.iv_answer_delete,showDelete);
        // thumbnail(0.2f) shows a fifth-size preview while the full image loads.
        Glide.with(mContext)
                .load(item)
                .thumbnail(0.2f)
                .into(imageView);
        helper.addOnClickListener(R.id.iv_answer_delete);
    }
}
