/*
 * Supplies the tab titles and the underline indicator for a MagicIndicator CommonNavigator. Each
 * entry in titles is a JSON string that is parsed into QuestionCmdBean; its workname is
 * URL-decoded and then mapped to a display label. Clicking a title moves the navigator's selection
 * to that tab and then notifies the optional listener. The indicator's line width comes from
 * textWidth, which is only set once a title view has been built, so getIndicator uses whatever
 * value textWidth holds when it is called.
 */
package com.brasavia.college.inclass.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.brasavia.college.R;
import com.brasavia.college.inclass.model.QuestionCmdBean;
import com.brasavia.college.inclass.view.MyPagerTitleView;
import com.brasavia.lib_common.utils.DimenUtil;
import com.brasavia.lib_common.utils.GsonUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;

public class CustomNavigatorAdapter extends CommonNavigatorAdapter {
    /**
     * Each element is a raw JSON string, not a display label, and the list's size is the tab
     * count.
     */
    private List<String> titles;

    private CommonNavigator commonNavigator;
    private OnNavigatorClickListener onNavigatorClickListener;
    /**
     * Zero means not yet measured, and it is filled in lazily by the first getTitleView call.
     */
    private float textWidth;

    public CustomNavigatorAdapter(CommonNavigator commonNavigator,
                                  List<String> titles,
                                  OnNavigatorClickListener onNavigatorClickListener) {
        this.titles = titles;
        this.commonNavigator = commonNavigator;
        this.onNavigatorClickListener = onNavigatorClickListener;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public IPagerTitleView getTitleView(Context context, final int position) {
        MyPagerTitleView titleView = new MyPagerTitleView(context);
        titleView.setMinWidth(100);
        titleView.setmNormalTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        titleView.setmSelectedTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        titleView.setmNormalColor(context.getResources().getColor(R.color.main_color));
        titleView.setmSelectedColor(context.getResources().getColor(R.color.gray));
        // The JSON string at this position is parsed and its workname is turned into a label, so a
        // malformed entry fails here while the view is being built.
        titleView.setText(getWorkname(GsonUtil.json2Bean(titles.get(position), QuestionCmdBean.class).workname, position));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX
                , DimenUtil.dp2px(context, R.dimen.sp_11));
        // The measurement runs once and reuses the paint of the first title view. If every title
        // measures 0 wide, the measurement is repeated for each view.
        if (textWidth == 0) {
            textWidth = measureText(titleView.getPaint());
        }
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting the page and then scrolling with zero offset snaps the indicator to
                // the clicked tab without a pager driving it.
                commonNavigator.onPageSelected(position);
                commonNavigator.onPageScrolled(position, 0, 0);
                if (onNavigatorClickListener != null) {
                    onNavigatorClickListener.onNavigatorClick(position);
                }
            }
        });
        return titleView;
    }

    /**
     * The workname is decoded first, then matched. An empty or null workname at index 0 gives the
     * first numbered label ending in 1. One of the two fixed Chinese names gets its own numbered
     * label, and the other keeps its name with index+1 appended. A known type key becomes its
     * fixed label, and any other value is returned decoded but otherwise unchanged.
     */
    private String getWorkname(String workname, int index) {
        try {
            // If decoding fails, the exception is only printed and the raw value is kept. A null
            // workname is left null and becomes the numbered label below.
            if (workname != null) {
                workname = URLDecoder.decode(workname, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(workname)) {
            return "题目" + (index + 1);
        } else if (TextUtils.equals("本地资源", workname)) {
            return "火花资源" + (index + 1);
        } else if (TextUtils.equals("一起作业", workname)) {
            return workname + (index + 1);
        } else {
            // The workname cannot be null here because the isEmpty check above handles null, so
            // switching on it cannot throw.
            switch (workname) {
                case "banked_cloze":
                    return "选词填空";
                case "guess":
                    return "猜词游戏";
                case "lineing":
                    return "连线题";
                case "flipcard":
                    return "翻翻卡";
                case "mindmap":
                    return "思维导图";
                case "classify":
                    return "趣味分类";
                case "super_classify":
                    return "超级分类";
                case "freequestion":
                    return "趣味素材";
            }
        }
        // This is reached by strings that match no case in the switch.
        return workname;
    }

    @Override
    public IPagerIndicator getIndicator(Context context) {
        LinePagerIndicator indicator = new LinePagerIndicator(context);
        indicator.setColors(context.getResources().getColor(R.color.color_picker_border_color));
        indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
        // This uses the cached width of the widest title, which is 0 if no title view has been
        // created yet.
        indicator.setLineWidth(textWidth);
        indicator.setLineHeight(DimenUtil.dp2px(context, R.dimen.dp_4));
        indicator.setRoundRadius(DimenUtil.dp2px(context, R.dimen.dp_2));
        return indicator;
    }

    /**
     * Each title is measured as stored, meaning the raw JSON string, and the largest width is
     * kept. An empty list returns 0.
     */
    private float measureText(TextPaint paint) {
        float maxWidth = 0;
        for (String title : titles) {
            float width = paint.measureText(title);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }

    /**
     * Passing null is allowed, because the click handler checks for null before calling the
     * listener.
     */
    public void setOnNavigatorClickListener(OnNavigatorClickListener onNavigatorClickListener) {
        this.onNavigatorClickListener = onNavigatorClickListener;
    }

    public interface OnNavigatorClickListener {
        void onNavigatorClick(int position);
    }
}
