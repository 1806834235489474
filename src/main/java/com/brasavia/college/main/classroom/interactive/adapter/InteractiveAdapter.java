/*
 * Binds each discovered classroom device to a list row. The row shows the URL-decoded class name,
 * a last-connection label built from the timestamp, and a divider flag that depends on whether the
 * row is last.
 */
package com.brasavia.college.main.classroom.interactive.adapter;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brasavia.college.R;
import com.brasavia.lib_common.multicast.DeviceFindModel;
import com.brasavia.lib_common.utils.TimeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class InteractiveAdapter extends BaseQuickAdapter<DeviceFindModel, BaseViewHolder> {

    public InteractiveAdapter(@Nullable List<DeviceFindModel> data) {
        super(R.layout.item_device_layout, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DeviceFindModel item) {
        String className = item.classname;
        // The class name is URL-decoded for display; if the charset is reported unsupported, or the
        // name is missing or no valid encoding (e.g. "100%"), the raw value is shown instead.
        try {
            className = URLDecoder.decode(item.classname, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
        }
        String time;
        if (TextUtils.isEmpty(item.timestamp)) {
            time = "未连接过";
        } else {
            // timestamp is parsed with Long.valueOf, so it must be a decimal integer; any other
            // non-empty text throws NumberFormatException while the row binds.
            time = "上次连接: " + TimeUtils.millis2String(Long.valueOf(item.timestamp));
        }
        // The position is compared with the last index of getData. With 3 items, rows 0 and 1 pass
        // true and row 2 passes false.
        helper.setText(R.id.tv_class_name, className)
                .setText(R.id.tv_connect_time, time)
                .setGone(R.id.view_line, helper.getAdapterPosition() != getData().size() - 1);
    }
}
