/*
 * Shows the images picked for a new discussion post as thumbnails, each with its own delete icon.
 */
package com.brasavia.college.main.classroom.discuss.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brasavia.college.R;
import com.brasavia.lib_common.utils.ImageLoader;

public class DiscussSendImgAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public DiscussSendImgAdapter() {
        super(R.layout.item_discuss_send_img_layout);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        ImageView ivImage = helper.getView(R.id.iv_image);
        ImageLoader.load(ivImage, item);
        // Registering the delete icon sends its taps to whatever item-child click listener the
        // owning screen sets on this adapter.
        helper.addOnClickListener(R.id.iv_delete);
    }
}
