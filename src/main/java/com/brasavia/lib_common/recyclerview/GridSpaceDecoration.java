/*
 * Sets item offsets for a vertical grid so every column ends up with the same content width.
 * getItemOffsets reads the item's column, span size and row from the GridLayoutManager's
 * SpanSizeLookup. It then splits the total horizontal padding (both edges plus the gaps between
 * columns) evenly over the columns. The first row gets the top edge, every other row gets vertical
 * spacing above it, and the last row also gets the bottom edge below it.
 */
package com.brasavia.lib_common.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 纵向网格的间距：列与列之间 horizontalSpacing，行与行之间 verticalSpacing，
 * 另可设外边距（左、上、右、下）。每列分到的宽度相同；占多列的项（如分组标题）按所占列计算。
 * 非 GridLayoutManager 时按单列处理。单位均为 px。
 */
public class GridSpaceDecoration extends RecyclerView.ItemDecoration {

    private final int mHorizontalSpacing;
    private final int mVerticalSpacing;
    private final int mTopEdge;
    private final int mLeftEdge;
    private final int mRightEdge;
    private final int mBottomEdge;

    /**
     * 只在项之间留间距，无外边距
     */
    public GridSpaceDecoration(int horizontalSpacing, int verticalSpacing) {
        this(horizontalSpacing, verticalSpacing, 0, 0, 0, 0);
    }

    /**
     * @param horizontalEdge 左右外边距
     * @param verticalEdge   上下外边距
     */
    public GridSpaceDecoration(int horizontalSpacing, int verticalSpacing, int horizontalEdge, int verticalEdge) {
        // Edges are passed in the six-argument order top, left, right, bottom: verticalEdge fills
        // top and bottom, horizontalEdge fills left and right.
        this(horizontalSpacing, verticalSpacing, verticalEdge, horizontalEdge, horizontalEdge, verticalEdge);
    }

    public GridSpaceDecoration(int horizontalSpacing, int verticalSpacing,
                               int topEdge, int leftEdge, int rightEdge, int bottomEdge) {
        mHorizontalSpacing = horizontalSpacing;
        mVerticalSpacing = verticalSpacing;
        mTopEdge = topEdge;
        mLeftEdge = leftEdge;
        mRightEdge = rightEdge;
        mBottomEdge = bottomEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int itemCount = state.getItemCount();
        int spanCount = 1;
        int spanIndex = 0;
        int spanSize = 1;
        int row = position;
        int lastRow = itemCount - 1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) layoutManager;
            GridLayoutManager.SpanSizeLookup lookup = grid.getSpanSizeLookup();
            spanCount = grid.getSpanCount();
            spanIndex = lookup.getSpanIndex(position, spanCount);
            spanSize = lookup.getSpanSize(position);
            row = lookup.getSpanGroupIndex(position, spanCount);
            // With zero items the last row is 0, so the lookup is never asked about position -1.
            lastRow = itemCount > 0 ? lookup.getSpanGroupIndex(itemCount - 1, spanCount) : 0;
        }

        // 每列分到的左右留白之和相同，保证各列内容等宽
        float perColumn = (mLeftEdge + mRightEdge + (spanCount - 1) * mHorizontalSpacing) / (float) spanCount;
        // Example: 3 columns, spacing 10, no edges gives perColumn 6.67. Lefts are 0, 3.33, 6.67
        // and rights are 6.67, 3.33, 0, so each right+left pair between neighbours adds up to 10.
        float left = mLeftEdge + spanIndex * (mHorizontalSpacing - perColumn);
        // A multi-column item takes the share of all its columns minus the gaps inside it. In the
        // example, a two-column item at index 0 gets right = 13.33 - 10 - 0 = 3.33.
        float right = spanSize * perColumn - (spanSize - 1) * mHorizontalSpacing - left;
        outRect.left = Math.round(left);
        outRect.right = Math.round(right);
        outRect.top = row == 0 ? mTopEdge : mVerticalSpacing;
        // Only the last row gets a bottom offset; the rows are separated by the top offset alone.
        outRect.bottom = row == lastRow ? mBottomEdge : 0;
    }
}
