/*
 * Shows the current user's saved class-note folders as a two-column grid grouped under date
 * headers, or an empty view when there are none. Each time the fragment becomes visible or the
 * user pulls to refresh, findAllFolder loads folders through ClassNoteHelper. It turns them into
 * header and item sections and replaces the adapter data. A finishing step then picks the empty
 * view or the grid and stops the spinner. Tapping a folder opens its notes' images in a gallery.
 */
package com.brasavia.college.main.study;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brasavia.college.R;
import com.brasavia.college.main.study.adapter.ClassNoteFolderAdapter;
import com.brasavia.college.main.study.classnote.ClassNote;
import com.brasavia.college.main.study.classnote.ClassNoteFolderSection;
import com.brasavia.college.main.study.classnote.ClassNoteHelper;
import com.brasavia.lib_common.recyclerview.GridSpaceDecoration;
import com.brasavia.lib_common.utils.DimenUtil;
import com.brasavia.lib_common.utils.RxTransformer;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.lib_design.base.BaseImmersionFragment;
import com.brasavia.lib_design.gallery.Gallery;
import com.brasavia.lib_design.gallery.MultiImage;
import com.gyf.barlibrary.ImmersionBar;
import com.rxjava.rxlife.RxLife;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StudyFragment extends BaseImmersionFragment implements SwipeRefreshLayout.OnRefreshListener {
    private ClassNoteFolderAdapter mAdapter;
    private Disposable mDisposable;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private View mEmptyView;

    public static StudyFragment newInstance() {
        // The arguments bundle is empty; nothing in this fragment reads it.
        Bundle args = new Bundle();
        StudyFragment fragment = new StudyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frangment_study;
    }

    @Override
    protected void initView() {
        mRecyclerView = mRootView.findViewById(R.id.mRecyclerView);
        mEmptyView = mRootView.findViewById(R.id.ic_defult);
        mRecyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
        // Starts with null data; rows arrive only through replaceData in findAllFolder.
        mAdapter = new ClassNoteFolderAdapter(null);
        mRecyclerView.setAdapter(mAdapter);
        int space = DimenUtil.dp2px(mContext, R.dimen.dp_14);
        mRecyclerView.addItemDecoration(new GridSpaceDecoration(space, space, space, space));
        mAdapter.setOnItemClickListener((adapter, view, position) -> {
            ClassNoteFolderSection section = mAdapter.getItem(position);
            // Header rows carry only a date string and no folder, so clicks on them are ignored.
            if (section == null || section.isHeader) {
                return;
            }
            ArrayList<MultiImage> images = new ArrayList<>();
            for (ClassNote classNote : section.t.getClassNotes()) {
                images.add(new MultiImage(classNote.getLocalPath()));
            }
            // The helper adds notes newest first, so reversing puts the oldest at position 0,
            // where the gallery opens.
            Collections.reverse(images);
            Gallery.with(mContext)
                    .setImages(images)
                    .setPosition(0)
                    .start();
        });
        mSwipeRefreshLayout = mRootView.findViewById(R.id.mSwipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // This is the pull distance, in pixels, that triggers onRefresh.
        mSwipeRefreshLayout.setDistanceToTriggerSync(200);
        // The grid stays hidden until the first load finishes with data.
        showEmptyView(true);
    }

    @Override
    protected boolean setImmersionBar() {
        ImmersionBar.setStatusBarView(_mActivity, findViewById(R.id.status_bar));
        ImmersionBar.with(this).statusBarDarkFont(true).statusBarColor(R.color.white);
        return true;
    }

    @Override
    public void onRefresh() {
        findAllFolder();
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // setRefreshing(true) only shows the spinner and does not call onRefresh, so the load is
        // started explicitly.
        mSwipeRefreshLayout.setRefreshing(true);
        findAllFolder();
    }

    private void findAllFolder() {
        // Skips a new load while the previous subscription is still active, so repeated pulls or
        // visibility changes do not run overlapping queries. The running load's finishing step
        // still stops the spinner.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            return;
        }
        mDisposable = ClassNoteHelper.findAllFolder()
                .map(classNoteFolders -> {
                    List<ClassNoteFolderSection> sectionList = new ArrayList<>();
                    // Folders arrive sorted newest first, so folders from the same day are
                    // adjacent and one header per run is enough. Example: folders dated A, A, B
                    // give [header A, folder, folder, header B, folder].
                    for (int i = 0; i < classNoteFolders.size(); i++) {
                        if (i == 0 || !TextUtils.equals(classNoteFolders.get(i).getDateString(), classNoteFolders.get(i - 1).getDateString())) {
                            sectionList.add(new ClassNoteFolderSection(true, classNoteFolders.get(i).getDateString()));
                        }
                        sectionList.add(new ClassNoteFolderSection(classNoteFolders.get(i)));
                    }
                    return sectionList;
                })
                .compose(RxTransformer.switchSchedulers())
                .doFinally(() -> {
                    // Runs after the subscriber has handled the result or the error, so the
                    // adapter size here already reflects replaceData.
                    if (mAdapter.getData().size() == 0) {
                        showEmptyView(true);
                    } else {
                        showEmptyView(false);
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                })
                .as(RxLife.as(this))
                .subscribe(classNoteFolderSections -> {
                    // Replaces rather than appends, so folders whose files were pruned by the
                    // helper disappear on refresh.
                    mAdapter.replaceData(classNoteFolderSections);

                }, throwable -> {
                    // Shows the error text as a toast and hides the grid. The finishing step that
                    // runs afterwards sets visibility again from the adapter's current data.
                    ToastUtil.showToast(throwable.getMessage());
                    showEmptyView(true);
                });
    }

    /**
     * The empty view and the grid are shown exclusively: one is VISIBLE and the other GONE.
     */
    private void showEmptyView(boolean isShow) {
        if (isShow) {
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }
}
