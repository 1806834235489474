/*
 * Binds discussion messages to list rows: a date header, the text, the hour, the sender name, a
 * round avatar and an optional grid of attached images. convert fills each row and compares its
 * date with the row before it to decide whether the header shows. getImages turns the message's
 * image URLs into grid entries, and the nested grid adapter opens a gallery when an image is
 * tapped.
 */
package com.brasavia.college.main.classroom.discuss.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brasavia.college.R;
import com.brasavia.college.main.classroom.discuss.DiscussModel;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.ImageLoader;
import com.brasavia.lib_design.gallery.Gallery;
import com.brasavia.lib_design.gallery.MultiImage;
import com.lzy.ninegrid.ImageInfo;
import com.lzy.ninegrid.NineGridView;
import com.lzy.ninegrid.NineGridViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class DiscussAdapter extends BaseQuickAdapter<DiscussModel, BaseViewHolder> {

    public DiscussAdapter() {
        super(R.layout.item_discuss_layout);
    }

    @Override
    protected void convert(BaseViewHolder helper, DiscussModel item) {
        // The date header shows only on the first row or when its date differs from the previous
        // row's date, so rows dated A, A, B show it at positions 0 and 2 and hide it at 1.
        helper.setText(R.id.tv_send_date, item.getDateString())
                .setText(R.id.tv_discuss_content, item.getContent())
                .setText(R.id.tv_time, item.getHourString())
                .setGone(R.id.tv_send_date, helper.getAdapterPosition() == 0 ||
                        !TextUtils.equals(item.getDateString(), getItem(helper.getAdapterPosition() - 1).getDateString()));

        String userName = item.getRealname();
        // A message whose user id matches the logged-in user is labelled 我 (me) instead of the
        // real name; a null user id here throws.
        if (item.getUser_id().equals(UserHelper.getUId())) {
            helper.setText(R.id.tv_name, "我");
        } else {
            helper.setText(R.id.tv_name, userName);
        }

        String headerUrl = item.getAvatar();
        headerUrl = HttpPath.addAliYunUrlIfNeed(headerUrl);
        ImageLoader.circleLoad(helper.getView(R.id.iv_head), headerUrl);

        // The grid shows only when getImgs returns a List, while its entries come from getImgList;
        // rows are recycled, so the else branch must hide a grid left over from an earlier
        // message.
        if (item.getImgs() instanceof List) {
            NineGridView nineGridView = helper.getView(R.id.mNineGridView);
            nineGridView.setVisibility(View.VISIBLE);
            nineGridView.setAdapter(new CustomNineGridViewAdapter(mContext, getImages(item.getImgList())));
        } else {
            helper.getView(R.id.mNineGridView).setVisibility(View.GONE);
        }
    }

    /**
     * A null list gives an empty list, and each URL serves as both the thumbnail and the full
     * image.
     */
    private List<ImageInfo> getImages(List<String> imgs) {
        List<ImageInfo> imageList = new ArrayList<>();
        if (imgs != null) {
            for (String image : imgs) {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setBigImageUrl(image);
                imageInfo.setThumbnailUrl(image);
                imageList.add(imageInfo);
            }
        }
        return imageList;
    }

    // Opens the tapped image in the gallery viewer
    private static class CustomNineGridViewAdapter extends NineGridViewAdapter {

        public CustomNineGridViewAdapter(Context context, List<ImageInfo> imageInfo) {
            super(context, imageInfo);
        }

        @Override
        protected void onImageItemClick(Context context, NineGridView nineGridView, int index, List<ImageInfo> imageInfo) {
            // The base handling runs first, then the gallery opens at the tapped index over every
            // full-size URL in the grid, not just the tapped one.
            super.onImageItemClick(context, nineGridView, index, imageInfo);
            ArrayList<MultiImage> images = new ArrayList<>();
            for (ImageInfo info : imageInfo) {
                images.add(new MultiImage(info.getBigImageUrl()));
            }
            Gallery.with(context)
                    .setImages(images)
                    .setPosition(index)
                    .start();
        }
    }

}
