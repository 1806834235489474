/*
 * Binds the sections built in StudyFragment to two row layouts. Header rows show the date string.
 * Item rows show the teacher name placed into a format string, the note count, the folder's time
 * span and a cover image loaded from the folder's local path. The base section adapter calls
 * convertHead or convert according to each section's header flag.
 */
package com.brasavia.college.main.study.adapter;

import android.text.SpannableStringBuilder;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brasavia.college.R;
import com.brasavia.college.main.study.classnote.ClassNoteFolderSection;
import com.brasavia.lib_common.utils.DimenUtil;
import com.brasavia.lib_common.utils.ImageLoader;
import com.brasavia.lib_common.utils.SpanUtils;

import java.util.List;

public class ClassNoteFolderAdapter extends BaseSectionQuickAdapter<ClassNoteFolderSection, BaseViewHolder> {

    public ClassNoteFolderAdapter(List<ClassNoteFolderSection> data) {
        super(R.layout.item_class_note_folder, R.layout.item_class_note_folder_header, data);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, ClassNoteFolderSection item) {
        helper.setText(R.id.tv_folder_title, item.header);
    }

    @Override
    protected void convert(BaseViewHolder helper, ClassNoteFolderSection item) {
        // item.t is the wrapped ClassNoteFolder; header sections never reach this method.
        helper.setText(R.id.tv_tea_name, String.format("授课教师：%s", item.t.getTeaName()))
                .setText(R.id.tv_image_count, getImageCountSpan(item.t.getClassNotes().size()))
                .setText(R.id.tv_time_span, item.t.getTimeSpan());
        ImageLoader.load(helper.getView(R.id.img_folder), item.t.getLocalPath());
    }

    /**
     * Builds a styled count: the number in a larger font sized from sp_23, followed by a fixed
     * unit character at normal size. For example, 12 notes render as "12" then "张".
     */
    private SpannableStringBuilder getImageCountSpan(int count) {
        return new SpanUtils()
                .append(String.valueOf(count))
                .setFontSize(DimenUtil.dp2px(mContext, R.dimen.sp_23))
                .append("张")
                .create();
    }
}
