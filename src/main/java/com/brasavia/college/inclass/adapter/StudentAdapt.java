/*
 * Lists student names, URL-decoding each as UTF-8. The row at seleStuposition is highlighted with
 * white text on the selected border, and the others use the main color.
 */
package com.brasavia.college.inclass.adapter;

import android.content.Context;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brasavia.college.R;
import com.brasavia.college.inclass.model.AnswerInfoModel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * describe：学生名字适配器
 */

public class StudentAdapt extends BaseQuickAdapter<AnswerInfoModel.StudentBean, BaseViewHolder> {
    private Context context;
    private int seleStuposition;
    public StudentAdapt(Context context, @Nullable List<AnswerInfoModel.StudentBean> data, int seleStuposition) {
        super(R.layout.item_student, data);
        this.context = context;
        this.seleStuposition = seleStuposition;
    }

    /**
     * Only stores the position; rows keep their old highlight until the caller refreshes them.
     */
    public void setSeleStuposition(int seleStuposition) {
        this.seleStuposition = seleStuposition;
    }

    @Override
    protected void convert(BaseViewHolder helper, AnswerInfoModel.StudentBean item) {
        String name = item.getUsername();
        // Keeps the raw name if decoding fails. Decoding turns %20 and + into spaces, so Li%20Ming
        // shows as Li Ming.
        try {
            name = URLDecoder.decode(item.getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        helper.setText(R.id.tv_name, name);
        // Compared against the layout position, so a value that matches no row, such as -1,
        // highlights nothing.
        if (seleStuposition == helper.getLayoutPosition()) {
            helper.setTextColor(R.id.tv_name, context.getResources().getColor(R.color.white));
            helper.setBackgroundRes(R.id.tv_name, R.drawable.textview_border_s);
        } else {
            helper.setTextColor(R.id.tv_name, context.getResources().getColor(R.color.main_color));
            helper.setBackgroundRes(R.id.tv_name, R.drawable.textview_border);
        }
    }
}
