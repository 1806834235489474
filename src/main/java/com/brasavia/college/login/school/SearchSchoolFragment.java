/*
 * Searches schools by a typed keyword with paged loading, and returns the tapped school to the
 * activity that started the search. Each change in the search box, after a 200 ms pause, stores
 * the trimmed text in key and starts a refresh. Reaching the end of the list triggers a load-more
 * through the adapter. Both paths go through getSchoolList, which shares page, key and
 * mDisposable. Choosing a row puts the school's id and name into the host activity's intent, sets
 * RESULT_OK and finishes; cancel and back finish without a result.
 */
package com.brasavia.college.login.school;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.college.R;
import com.brasavia.college.login.LoginConstant;
import com.brasavia.college.login.school.adapter.SearchSchoolAdapter;
import com.brasavia.college.login.school.model.SchoolModel;
import com.brasavia.college.login.school.response.SearchSchoolResponse;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.http.HttpOkGoHelper;
import com.brasavia.lib_common.utils.RxTransformer;
import com.brasavia.lib_design.base.BaseImmersionFragment;
import com.gyf.barlibrary.ImmersionBar;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.rxjava.rxlife.RxLife;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class SearchSchoolFragment extends BaseImmersionFragment implements View.OnClickListener {

    private Disposable mDisposable;
    private SearchSchoolAdapter mAdapter;

    /**
     * page is the next page to request. It starts at 1 and advances only after a successful
     * response. limit is both the page size and the threshold that detects the last page.
     */
    private int page = 1, limit = 20;
    /**
     * RxBinding emits an initial event on subscribe, so the first load, after the debounce,
     * searches with an empty keyword.
     */
    private String key = "";

    RecyclerView mRecyclerView;

    public static SearchSchoolFragment newInstance() {

        Bundle args = new Bundle();
        SearchSchoolFragment fragment = new SearchSchoolFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_school;
    }

    @Override
    protected void initView() {

        TextView mTvCancel = findViewById(R.id.tv_cancel);
        mTvCancel.setOnClickListener(this);
        mRecyclerView = findViewById(R.id.rv_school_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        mAdapter = new SearchSchoolAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setEmptyView(getEmptyView());
        // Load-more appends the next page for the current key, without resetting page.
        mAdapter.setOnLoadMoreListener(() -> getSchoolList(false), mRecyclerView);
        mAdapter.setOnItemClickListener((adapter, view, position) -> {
            SchoolModel schoolModel = mAdapter.getItem(position);
            if (schoolModel == null) {
                return;
            }

            // The activity's own launching intent is reused as the result data. BindSchoolFragment
            // reads these extras under the same two keys.
            Intent intent = Objects.requireNonNull(getActivity()).getIntent();
            intent.putExtra(LoginConstant.KEY_SCHOOL_ID, schoolModel.getId());
            intent.putExtra(LoginConstant.KEY_SCHOOL_NAME, schoolModel.getSchool_name());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();

        });
        //搜索监听
        RxTextView.afterTextChangeEvents(findViewById(R.id.edt_search_input))
                .debounce(200, TimeUnit.MILLISECONDS)
                .map(textViewAfterTextChangeEvent -> Objects.requireNonNull(textViewAfterTextChangeEvent.editable()).toString().trim())
                .observeOn(AndroidSchedulers.mainThread())
                .as(RxLife.as(this))
                .subscribe(s -> {
                    // The debounce collapses quick typing: typing "abc" within 200 ms yields one
                    // search for "abc". Because of the trim, "abc " searches the same keyword as
                    // "abc", but it still triggers a refresh.
                    key = s;
                    getSchoolList(true);
                });

    }

    private View getEmptyView() {

        // Inflated against the RecyclerView without attaching it, so its layout params suit the
        // list.
        View inflate = LayoutInflater.from(mContext).inflate(R.layout.item_study_empty, mRecyclerView, false);
        ((TextView) inflate.findViewById(R.id.tv_empty_title)).setText("暂无学校信息");

        return inflate;

    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        hideSoftInput();


    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            Objects.requireNonNull(getActivity()).finish();

        }
    }

    /**
     * Only one request runs at a time; a load-more arriving while one is running is dropped, not
     * queued, and a refresh (a new search) disposes the running one so its rows never arrive.
     */
    private void getSchoolList(boolean isRefresh) {

        if (mDisposable != null && !mDisposable.isDisposed()) {
            if (!isRefresh) {
                return;
            }
            mDisposable.dispose();
        }
        // A refresh restarts at page 1 and turns off load-more, so the end-of-list trigger cannot
        // fire a stale page during a new search. doFinally turns it back on.
        if (isRefresh) {
            page = 1;
            mAdapter.setEnableLoadMore(false);
        }
        // A failed request calls loadMoreFail and leaves page unchanged, so the next load-more
        // retries the same page.
        mDisposable = HttpOkGoHelper.get(HttpPath.schoolList())
                .addQueryParameter("keyWord", key)
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("limit", String.valueOf(limit))
                .start(SearchSchoolResponse.class)
                .compose(RxTransformer.switchSchedulers())
                .map(searchSchoolResponse -> searchSchoolResponse.getData().getRows())
                .doFinally(() -> mAdapter.setEnableLoadMore(true))
                .as(RxLife.as(this))
                .subscribe(schoolModels -> {

                    // Example: a refresh requests page 1, and success moves page to 2, so the next
                    // load-more asks for page 2.
                    page++;
                    // A short page marks the end: 13 rows with limit 20 calls loadMoreEnd. A full
                    // page of 20 keeps load-more open, so a following empty page ends it. On a
                    // refresh, the true argument hides the end footer.
                    if (schoolModels.size() < limit) {
                        mAdapter.loadMoreEnd(isRefresh);
                    } else {
                        mAdapter.loadMoreComplete();
                    }

                    // A refresh replaces the list, and a load-more appends to it.
                    if (isRefresh) {
                        mAdapter.setNewData(schoolModels);
                    } else {
                        mAdapter.addData(schoolModels);
                    }
                }, throwable -> mAdapter.loadMoreFail());
    }

    @Override
    public boolean onBackPressedSupport() {
        // Back finishes the host activity directly and returns true so the event is consumed here.
        Objects.requireNonNull(getActivity()).finish();

        return true;
    }


    @Override
    protected boolean setImmersionBar() {

        // Sizes the layout's status_bar view to the system bar and sets dark status icons on a
        // white bar.
        ImmersionBar.setStatusBarView(_mActivity, findViewById(R.id.status_bar));
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .statusBarColor(R.color.white);
        return true;
    }

}
