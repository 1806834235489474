/* Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library), which no registry serves:
 * a RecyclerView.Adapter over a data list with convert(), item and child clicks, an empty view,
 * a load-more footer and up-fetch, as the app's adapters and fragments call them. */
package com.chad.library.adapter.base;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    protected static final String TAG = BaseQuickAdapter.class.getSimpleName();

    public static final int EMPTY_VIEW = 0x00000555;
    public static final int LOADING_VIEW = 0x00000546;

    // load-more footer states
    private static final int STATUS_DEFAULT = 1;
    private static final int STATUS_LOADING = 2;
    private static final int STATUS_FAIL = 3;
    private static final int STATUS_END = 4;

    protected Context mContext;
    protected int mLayoutResId;
    protected LayoutInflater mLayoutInflater;
    protected List<T> mData;

    private RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;
    private OnItemChildClickListener mOnItemChildClickListener;

    private FrameLayout mEmptyLayout;

    private RequestLoadMoreListener mRequestLoadMoreListener;
    private boolean mLoadMoreEnable;
    private boolean mNextLoadEnable;
    private boolean mLoadEndGone;
    private int mLoadMoreStatus = STATUS_DEFAULT;

    private UpFetchListener mUpFetchListener;
    private boolean mUpFetchEnable;
    private boolean mUpFetching;
    private int mStartUpFetchPosition = 1;

    public BaseQuickAdapter(@LayoutRes int layoutResId, @Nullable List<T> data) {
        this.mData = data == null ? new ArrayList<T>() : data;
        this.mLayoutResId = layoutResId;
    }

    public BaseQuickAdapter(@LayoutRes int layoutResId) {
        this(layoutResId, null);
    }

    public BaseQuickAdapter(@Nullable List<T> data) {
        this(0, data);
    }

    protected abstract void convert(K helper, T item);

    // ---------------------------------------------------------------- data

    @NonNull
    public List<T> getData() {
        return mData;
    }

    /**
     * null when position is outside the data.
     */
    @Nullable
    public T getItem(int position) {
        if (position >= 0 && position < mData.size()) {
            return mData.get(position);
        }
        return null;
    }

    public void setNewData(@Nullable List<T> data) {
        // Load-more state is left as it was. The library's setNewData also re-enables load-more
        // and resets the footer to its default state when a load-more listener is set. Here, after
        // loadMoreEnd(false), new data still shows the end footer until loadMoreComplete is
        // called.
        this.mData = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    /**
     * Keeps the list object and swaps its content; passing the adapter's own list just refreshes.
     */
    public void replaceData(@NonNull Collection<? extends T> data) {
        if (data != mData) {
            List<T> copy = new ArrayList<>(data);
            mData.clear();
            mData.addAll(copy);
        }
        notifyDataSetChanged();
    }

    public void addData(@NonNull T data) {
        int before = mData.size();
        mData.add(data);
        dataInserted(before, before, 1);
    }

    public void addData(int position, @NonNull T data) {
        int before = mData.size();
        mData.add(position, data);
        dataInserted(before, position, 1);
    }

    public void addData(@NonNull Collection<? extends T> newData) {
        int before = mData.size();
        mData.addAll(newData);
        dataInserted(before, before, newData.size());
    }

    public void addData(int position, @NonNull Collection<? extends T> newData) {
        int before = mData.size();
        mData.addAll(position, newData);
        dataInserted(before, position, newData.size());
    }

    public void remove(int position) {
        if (position < 0 || position >= mData.size()) {
            return;
        }
        mData.remove(position);
        if (mData.isEmpty()) {
            // the empty view (if any) takes the place of the rows
            notifyDataSetChanged();
            return;
        }
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mData.size() - position);
    }

    private void dataInserted(int sizeBefore, int position, int count) {
        if (sizeBefore == 0) {
            // the empty view goes away, or the load-more footer comes in
            notifyDataSetChanged();
        } else if (count > 0) {
            notifyItemRangeInserted(position, count);
        }
    }

    // ---------------------------------------------------------------- recycler view

    public void bindToRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView == recyclerView) {
            return;
        }
        mRecyclerView = recyclerView;
        recyclerView.setAdapter(this);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        mContext = recyclerView.getContext();
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) manager;
            final GridLayoutManager.SpanSizeLookup old = gridManager.getSpanSizeLookup();
            // empty view, footer and section headers take the whole row
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (isFixedViewType(getItemViewType(position))) {
                        return gridManager.getSpanCount();
                    }
                    return old != null ? old.getSpanSize(position) : 1;
                }
            });
        }
    }

    protected boolean isFixedViewType(int type) {
        return type == EMPTY_VIEW || type == LOADING_VIEW;
    }

    @Override
    public int getItemCount() {
        if (getEmptyViewCount() == 1) {
            return 1;
        }
        // No header or footer rows are counted, since the library's addHeaderView and
        // addFooterView rows have no counterpart here, so each row position equals its data index.
        return mData.size() + getLoadMoreViewCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (getEmptyViewCount() == 1) {
            return EMPTY_VIEW;
        }
        if (position < mData.size()) {
            return getDefItemViewType(position);
        }
        return LOADING_VIEW;
    }

    protected int getDefItemViewType(int position) {
        return 0;
    }

    @NonNull
    @Override
    public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        mLayoutInflater = LayoutInflater.from(mContext);
        K holder;
        if (viewType == EMPTY_VIEW) {
            ViewGroup oldParent = (ViewGroup) mEmptyLayout.getParent();
            if (oldParent != null) {
                oldParent.removeView(mEmptyLayout);
            }
            holder = createBaseViewHolder(mEmptyLayout);
        } else if (viewType == LOADING_VIEW) {
            holder = createBaseViewHolder(createLoadMoreView(parent));
        } else {
            holder = onCreateDefViewHolder(parent, viewType);
            bindItemClick(holder);
        }
        holder.setAdapter(this);
        return holder;
    }

    protected K onCreateDefViewHolder(ViewGroup parent, int viewType) {
        return createBaseViewHolder(getItemView(mLayoutResId, parent));
    }

    protected View getItemView(@LayoutRes int layoutResId, ViewGroup parent) {
        return mLayoutInflater.inflate(layoutResId, parent, false);
    }

    @SuppressWarnings("unchecked")
    protected K createBaseViewHolder(View view) {
        // Always a plain BaseViewHolder cast to K, unlike the library, which creates the adapter's
        // own K subclass by reflection. With a K subclass, the holder is not an instance of K
        // unless this is overridden.
        return (K) new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull K holder, int position) {
        int type = holder.getItemViewType();
        if (type == EMPTY_VIEW) {
            return;
        }
        if (type == LOADING_VIEW) {
            bindLoadMoreView(holder);
            // Loading is requested only when the footer row itself is bound. The library's
            // setPreLoadNumber, which can start loading some rows earlier, has no counterpart
            // here.
            autoLoadMore();
            return;
        }
        autoUpFetch(position);
        convert(holder, getItem(position));
    }

    private void bindItemClick(final K holder) {
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getLayoutPosition();
            if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                mOnItemClickListener.onItemClick(BaseQuickAdapter.this, v, position);
            }
        });
    }

    // ---------------------------------------------------------------- clicks

    public void setOnItemClickListener(@Nullable OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        mOnItemChildClickListener = listener;
    }

    @Nullable
    public final OnItemChildClickListener getOnItemChildClickListener() {
        return mOnItemChildClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }

    // ---------------------------------------------------------------- empty view

    /**
     * Shown in place of the rows while the data is empty.
     */
    public void setEmptyView(View emptyView) {
        if (mEmptyLayout == null) {
            mEmptyLayout = new FrameLayout(emptyView.getContext());
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ViewGroup.LayoutParams emptyLp = emptyView.getLayoutParams();
            if (emptyLp != null) {
                lp.width = emptyLp.width;
                lp.height = emptyLp.height;
            }
            mEmptyLayout.setLayoutParams(lp);
        }
        mEmptyLayout.removeAllViews();
        ViewGroup oldParent = (ViewGroup) emptyView.getParent();
        if (oldParent != null) {
            oldParent.removeView(emptyView);
        }
        mEmptyLayout.addView(emptyView);
        notifyDataSetChanged();
    }

    private int getEmptyViewCount() {
        return mEmptyLayout != null && mEmptyLayout.getChildCount() > 0 && mData.isEmpty() ? 1 : 0;
    }

    // ---------------------------------------------------------------- load more

    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        mRequestLoadMoreListener = listener;
        mNextLoadEnable = true;
        mLoadMoreEnable = true;
        mLoadMoreStatus = STATUS_DEFAULT;
        if (getRecyclerView() == null) {
            bindToRecyclerView(recyclerView);
        }
    }

    @Nullable
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * 1 while the footer row is shown: a listener is set, load-more is enabled, there is data and
     * the end has not been reached with the footer hidden.
     */
    private int getLoadMoreViewCount() {
        if (mRequestLoadMoreListener == null || !mLoadMoreEnable || mData.isEmpty()) {
            return 0;
        }
        if (!mNextLoadEnable && mLoadEndGone) {
            return 0;
        }
        return 1;
    }

    private int getLoadMoreViewPosition() {
        return mData.size();
    }

    public void setEnableLoadMore(boolean enable) {
        int oldCount = getLoadMoreViewCount();
        mLoadMoreEnable = enable;
        int newCount = getLoadMoreViewCount();
        if (oldCount == 1 && newCount == 0) {
            notifyItemRemoved(getLoadMoreViewPosition());
        } else if (oldCount == 0 && newCount == 1) {
            mLoadMoreStatus = STATUS_DEFAULT;
            notifyItemInserted(getLoadMoreViewPosition());
        }
    }

    public boolean isLoadMoreEnable() {
        return mLoadMoreEnable;
    }

    /**
     * This page is in; the footer asks for the next one when it is shown again.
     */
    public void loadMoreComplete() {
        mNextLoadEnable = true;
        mLoadEndGone = false;
        mLoadMoreStatus = STATUS_DEFAULT;
        if (getLoadMoreViewCount() == 1) {
            notifyItemChanged(getLoadMoreViewPosition());
        }
    }

    /**
     * No more pages: the footer says so, or goes away when gone is true.
     */
    public void loadMoreEnd(boolean gone) {
        int oldCount = getLoadMoreViewCount();
        mNextLoadEnable = false;
        mLoadEndGone = gone;
        mLoadMoreStatus = STATUS_END;
        if (oldCount == 1 && gone) {
            notifyItemRemoved(getLoadMoreViewPosition());
        } else if (getLoadMoreViewCount() == 1) {
            notifyItemChanged(getLoadMoreViewPosition());
        }
    }

    /**
     * The footer shows a retry text; tapping it asks again.
     */
    public void loadMoreFail() {
        mLoadMoreStatus = STATUS_FAIL;
        if (getLoadMoreViewCount() == 1) {
            notifyItemChanged(getLoadMoreViewPosition());
        }
    }

    private void autoLoadMore() {
        if (getLoadMoreViewCount() == 0 || !mNextLoadEnable || mLoadMoreStatus != STATUS_DEFAULT) {
            return;
        }
        mLoadMoreStatus = STATUS_LOADING;
        final RequestLoadMoreListener listener = mRequestLoadMoreListener;
        // posted: the listener may change the data, which is not allowed during a layout pass
        if (mRecyclerView != null) {
            mRecyclerView.post(listener::onLoadMoreRequested);
        } else {
            listener.onLoadMoreRequested();
        }
    }

    /**
     * A plain TextView with fixed texts stands in for the library's LoadMoreView layout, and there
     * is no setLoadMoreView to replace it.
     */
    private View createLoadMoreView(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                parent.getResources().getDisplayMetrics());
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.parseColor("#8A8A99"));
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private void bindLoadMoreView(K holder) {
        TextView view = (TextView) holder.itemView;
        switch (mLoadMoreStatus) {
            case STATUS_FAIL:
                view.setText("加载失败，点击重试");
                view.setOnClickListener(v -> {
                    mLoadMoreStatus = STATUS_DEFAULT;
                    notifyItemChanged(getLoadMoreViewPosition());
                });
                break;
            case STATUS_END:
                view.setText("没有更多数据");
                view.setOnClickListener(null);
                view.setClickable(false);
                break;
            default:
                view.setText("正在加载...");
                view.setOnClickListener(null);
                view.setClickable(false);
                break;
        }
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    // ---------------------------------------------------------------- up fetch

    public void setUpFetchEnable(boolean upFetch) {
        mUpFetchEnable = upFetch;
    }

    public boolean isUpFetchEnable() {
        return mUpFetchEnable;
    }

    /**
     * Binding a row at this position or above asks the listener for older rows.
     */
    public void setStartUpFetchPosition(int startUpFetchPosition) {
        mStartUpFetchPosition = startUpFetchPosition;
    }

    public void setUpFetching(boolean upFetching) {
        mUpFetching = upFetching;
    }

    public boolean isUpFetching() {
        return mUpFetching;
    }

    public void setUpFetchListener(UpFetchListener upFetchListener) {
        mUpFetchListener = upFetchListener;
    }

    private void autoUpFetch(int position) {
        if (!mUpFetchEnable || mUpFetching || mUpFetchListener == null || position > mStartUpFetchPosition) {
            return;
        }
        final UpFetchListener listener = mUpFetchListener;
        // Posted like load-more, unlike the library, which calls onUpFetch directly during the
        // bind. Here the listener runs after the current layout pass.
        if (mRecyclerView != null) {
            mRecyclerView.post(listener::onUpFetch);
        } else {
            listener.onUpFetch();
        }
    }

    public interface UpFetchListener {
        void onUpFetch();
    }
}
