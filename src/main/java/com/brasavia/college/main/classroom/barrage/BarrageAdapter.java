/*
 * Binds each barrage row into the item layout for a chat-style list. A date header shows only
 * where the date changes from the row above, the current user's own rows carry a fixed label
 * instead of their real name, and each avatar is loaded as a circle.
 */
package com.brasavia.college.main.classroom.barrage;

import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brasavia.college.R;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.ImageLoader;

import java.util.List;
import java.util.Objects;

public class BarrageAdapter extends BaseQuickAdapter<BarrageModel.DataBean.RowsBean, BaseViewHolder> {

    BarrageAdapter(@Nullable List<BarrageModel.DataBean.RowsBean> data) {
        super(R.layout.item_fragment_barrage, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, BarrageModel.DataBean.RowsBean item) {
        // The date header is visible for row 0 and for any row whose date string differs from the
        // previous row's. For example, rows dated A, A, B show the header on rows 0 and 2 only.
        helper.setText(R.id.tv_send_date, item.getDateString())
                .setGone(R.id.tv_send_date,
                        helper.getAdapterPosition() == 0
                                || !TextUtils.equals(item.getDateString(),
                                Objects.requireNonNull(getItem(helper.getAdapterPosition() - 1)).getDateString()));
        //姓名
        String realname = item.getRealname();
        // equals is called on the row's user id, so that id must be non-null.
        if (item.getUser_id().equals(UserHelper.getUId())) {
            helper.setText(R.id.tv_name, "我");
        } else {
            helper.setText(R.id.tv_name, realname);
        }
        //弹幕内容
        helper.setText(R.id.tv_barrage_content, item.getContent());
        //时间
        helper.setText(R.id.tv_time, item.getHourString());
        //头像
        ImageView avatar = helper.getView(R.id.iv_head);
        ImageLoader.circleLoad(avatar, item.getAvatar());

    }
}
