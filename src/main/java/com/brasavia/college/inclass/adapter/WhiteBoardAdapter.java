/*
 * Backs a ViewPager of drawing pages, each a TouchView showing a board or picture from picList.
 * Page views are cached by position and never dropped, so strokes survive a page leaving the
 * pager. undo, clear and resetScale act on the cached page for an index and do nothing before it
 * exists.
 */
package com.brasavia.college.inclass.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.brasavia.lib_design.graffiti.PenToolBarView;
import com.brasavia.lib_design.graffiti.TouchView;

import java.util.List;

/**
 * 白板适配器
 */
public class WhiteBoardAdapter extends PagerAdapter {
    private List<String> picList;
    private Context mContext;
    /**
     * Maps position to page view; only instantiateItem fills it, and getViewArr exposes the live
     * array.
     */
    private SparseArray<TouchView> viewArr = new SparseArray<>();
    private PenToolBarView penToolBarView;
    public WhiteBoardAdapter(Context context,PenToolBarView penToolBarView,List<String> data) {
        this.mContext=context;
        this.penToolBarView = penToolBarView;
        this.picList=data;
    }


    public void undo(int index) {
        if(viewArr.get(index)==null){
            return;
        }
        viewArr.get(index).getPaintView().undo();
    }

    public void clear(int index) {
        if(viewArr.get(index)==null){
            return;
        }
        viewArr.get(index).getPaintView().clearCanvas();
    }

    public void resetScale(int index){
        if(viewArr.get(index)==null){
            return;
        }
        viewArr.get(index).revertView(true);
    }

    public SparseArray<TouchView> getViewArr() {
        return viewArr;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TouchView touchView = viewArr.get(position);
        // The paint layer is bound to the shared pen toolbar only when a page is first made, not
        // on reuse.
        if(touchView==null){
            touchView= new TouchView(mContext);
            touchView.getPaintView().bindPenBarView(penToolBarView);
            viewArr.put(position,touchView);
        }
        container.addView(touchView);
        // Content is set again on every attach, from the current picList entry.
        touchView.setBoardOrPic(picList.get(position));
        // Tapping a page shows or hides the toolbar indicator.
        touchView.setOnClickListener((v, x, y) -> penToolBarView.toggleIndicator());
        return touchView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        TouchView view = viewArr.get(position);
        // Only detaches the view; the cached page and its drawing remain for the next
        // instantiateItem.
        container.removeView(view);
    }

    @Override
    public int getCount() {
        return picList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
