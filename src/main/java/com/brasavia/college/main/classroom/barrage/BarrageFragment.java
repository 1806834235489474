/*
 * Shows the barrage list for the current interactive session and posts new barrages. Pages come
 * from the server newest-first. Each page is reversed so older rows sit above newer ones, and
 * scrolling near the top fetches the next older page and prepends it. Loading and sending both
 * need interactId, which getSignInfo copies from ClassRoomGlobal each time the fragment becomes
 * visible. mDisposable stops list loads from overlapping, and a successful post reloads the list
 * from page one.
 */
package com.brasavia.college.main.classroom.barrage;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.college.R;
import com.brasavia.college.main.MainActivity;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.lib_common.keyboard.SoftKeyBroadManager;
import com.brasavia.lib_common.user.UserBean;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.InputFliterUtil;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.lib_design.base.BaseFragment;
import com.rxjava.rxlife.RxLife;

import io.reactivex.disposables.Disposable;

import java.util.Collections;
import java.util.List;

public class BarrageFragment extends BaseFragment implements View.OnClickListener, SoftKeyBroadManager.SoftKeyboardStateListener {

    public static String TAG = "BarrageFragment";
    private ImageView ivBarrageSend;
    private EditText etBarrage;
    private RecyclerView mRvList;
    private BarrageAdapter mAdapter;
    private Disposable mDisposable;
    /**
     * Number of the last page loaded. A full reload resets it to 1, each up-fetch adds one, and a
     * failed up-fetch steps it back.
     */
    private int page = 0;
    /**
     * Page size. A page shorter than this means there is no older data, and up-fetch is switched
     * off.
     */
    private int limit = 10;
    /**
     * Set only by getSignInfo. While it is empty, getBarrage and barrageSend both refuse to run.
     */
    private String interactId;

    public static BarrageFragment newInstance() {
        Bundle args = new Bundle();
        BarrageFragment fragment = new BarrageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frangment_barrage;
    }

    @Override
    protected void initView() {
        page = 0;
        etBarrage = findViewById(R.id.et_barrage);
        ivBarrageSend = findViewById(R.id.iv_barrage_send);
        mRvList = findViewById(R.id.rv_list);
        ivBarrageSend.setOnClickListener(this);
        // Send starts disabled; the text watcher below enables it once the field holds any text.
        ivBarrageSend.setEnabled(false);
        mRvList.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new BarrageAdapter(null);
        mAdapter.bindToRecyclerView(mRvList);
        mAdapter.setEmptyView(getEmptyView());
        // Up-fetch triggers when the list is scrolled to within position 2 of the top, and loads
        // the next older page.
        mAdapter.setUpFetchEnable(true);
        mAdapter.setStartUpFetchPosition(2);
        mAdapter.setUpFetchListener(() -> getBarrage(true));
        // Both filters cap the input at 200.
        etBarrage.setFilters(new InputFilter[]{new InputFliterUtil.EmojiFilter(200), new InputFliterUtil.LengthFilter(200)});
        etBarrage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                ivBarrageSend.setEnabled(!TextUtils.isEmpty(s));
            }
        });
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        // If interactId is still empty at this point, getBarrage returns without loading.
        getBarrage(false);
        super.onLazyInitView(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_barrage_send) {
            barrageSend();
        }
    }

    @Override
    public void onKeyboardShowing(boolean isKeyboardShowing, int keyboardHeightInPx) {
        // When the keyboard hides, the field gives up focus. The tab bar is hidden for as long as
        // the keyboard is showing.
        if (!isKeyboardShowing) {
            etBarrage.clearFocus();
        }
        if (_mActivity instanceof MainActivity) {
            MainActivity activity = (MainActivity) _mActivity;
            activity.toggleTabBar(!isKeyboardShowing);
        }
    }

    private View getEmptyView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_study_empty, mRvList, false);
        ((TextView) view.findViewById(R.id.tv_empty_title)).setText("暂无弹幕信息");
        return view;
    }

    private void barrageSend() {
        String content = etBarrage.getText().toString().trim();
        // The text is trimmed first, so whitespace-only input is never posted.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        if (TextUtils.isEmpty(interactId)) {
            ToastUtil.showToast("请先成功签到");
            return;
        }
        saveBarrage(content);
    }

    @Override
    public void onSupportVisible() {
        // Re-reads the interactive id on every visit, so a check-in made on another screen takes
        // effect here.
        getSignInfo();
        super.onSupportVisible();
    }


    public void getSignInfo() {
        String id = ClassRoomGlobal.getInstance().getInteractiveId();
        LogUtils.eTag(TAG, "getSignInfo id is " + id);
        if (!TextUtils.isEmpty(id)) {
            interactId = id;

        } else {
            ToastUtil.showToast("请先签到");
        }
    }

    private void getBarrage(boolean isAdd) {
        // Skips while an earlier load is still running, so two quick up-fetches cannot advance
        // page twice.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            return;
        }
        if (TextUtils.isEmpty(interactId)) {
            LogUtils.eTag(TAG, "未签到");
            return;
        }
        // A full reload restarts at page 1 and turns up-fetch back on, since an earlier short page
        // may have switched it off.
        if (!isAdd) {
            page = 1;
            mAdapter.setUpFetchEnable(true);
        } else {
            page++;
        }
        mDisposable = BarrageRequest.getBarrageList(UserHelper.getUserBean().getId(), "desc", page, limit)
                .doFinally(() -> mAdapter.setUpFetching(false))
                .as(RxLife.as(this))
                .subscribe(responseModel -> {
                    mAdapter.setUpFetching(false);
                    LogUtils.eTag(TAG, "responseModel is " + responseModel.toString());
                    List<BarrageModel.DataBean.RowsBean> rb = responseModel.getData().getRows();
                    // The server sorts newest-first, so reversing puts the newest row last. For
                    // example, [5,4,3] becomes [3,4,5]; an older page [2,1] becomes [1,2], and
                    // inserting it at index 0 gives [1,2,3,4,5].
                    Collections.reverse(rb);
                    if (!isAdd) {
                        mAdapter.replaceData(rb);
                    } else {
                        mAdapter.addData(0, rb);
                    }
                    //不足一页，没有更早的数据
                    if (rb.size() < limit) {
                        mAdapter.setUpFetchEnable(false);
                    }
                    if (!isAdd) {
                        // Only a full reload jumps to the bottom, where the newest barrage is;
                        // up-fetches keep the user's place.
                        mRvList.scrollToPosition(mAdapter.getItemCount() - 1);
                    }
                }, throwable -> {
                    // A failed older page is asked for again by the next up-fetch.
                    if (isAdd) {
                        page--;
                    }
                    ToastUtil.showToastLong(throwable.getMessage());
                    LogUtils.eTag(TAG, throwable.toString());
                });
    }

    private void saveBarrage(String content) {
        UserBean ub = UserHelper.getUserBean();
        // Send is off while the barrage is being posted, so a second tap cannot post it twice; it
        // comes back with the text left in the field (none after a success).
        ivBarrageSend.setEnabled(false);
        // Posts with the signed-in user's id, name and school plus the current interactId.
        BarrageRequest.saveBarrage(ub.getId(), ub.getRealname(),  ub.getSchoolid(), interactId, content)
                .doFinally(
                        () -> {
                            ivBarrageSend.setEnabled(!TextUtils.isEmpty(etBarrage.getText()));
                        }
                )
                .as(RxLife.as(this))
                .subscribe(responseModel -> {
                    LogUtils.iTag(TAG, "responseModel is " + responseModel.toString());
                    // Clearing the field lets doFinally leave send disabled. The reload from page
                    // 1 brings the new barrage to the bottom, unless a list load is still running,
                    // in which case getBarrage skips it.
                    etBarrage.setText("");
                    getBarrage(false);
                }, throwable -> {
                    ToastUtil.showToastLong(throwable.getMessage());
                    LogUtils.eTag(TAG, throwable.toString());
                });
    }


}
