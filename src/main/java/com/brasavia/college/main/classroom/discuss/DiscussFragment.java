/*
 * Shows a class discussion thread and lets the user post text with up to three images. Messages
 * load in pages through the adapter's up-fetch: a refresh replaces the list and scrolls to the
 * bottom, and each later up-fetch inserts an older page at the top. The interactId field,
 * refreshed from ClassRoomGlobal by getSignInfo each time the fragment becomes visible, gates both
 * loading and sending; while it is empty, neither request is made. Picked image paths come back
 * through onActivityResult into the image strip. Sending uploads every picked image first, then
 * calls the save endpoint with the uploaded keys, and appends the locally built model only after
 * that succeeds.
 */
package com.brasavia.college.main.classroom.discuss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.college.R;
import com.brasavia.college.main.MainActivity;
import com.brasavia.college.main.MainConstant;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.college.main.classroom.discuss.adapter.DiscussAdapter;
import com.brasavia.college.main.classroom.discuss.adapter.DiscussSendImgAdapter;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.http.BaseResponse;
import com.brasavia.lib_common.http.HttpOkGoHelper;
import com.brasavia.lib_common.keyboard.SoftKeyBroadManager;
import com.brasavia.lib_common.keyboard.kpswitch.util.KeyboardUtil;
import com.brasavia.lib_common.oss.OssHelper;
import com.brasavia.lib_common.recyclerview.GridSpaceDecoration;
import com.brasavia.lib_common.takephoto.ThirdImageActivity;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.BitmapUtils;
import com.brasavia.lib_common.utils.DimenUtil;
import com.brasavia.lib_common.utils.FileUtils;
import com.brasavia.lib_common.utils.InputFliterUtil;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.RxTransformer;
import com.brasavia.lib_common.utils.TimeUtils;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.lib_common.utils.Utils;
import com.brasavia.lib_design.base.BaseFragment;
import com.brasavia.lib_design.widget.CommonLoadView;
import com.rxjava.rxlife.RxLife;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DiscussFragment extends BaseFragment implements View.OnClickListener, SoftKeyBroadManager.SoftKeyboardStateListener {

    /**
     * Used three ways: the column count of the picked-image grid, the cap checked before opening
     * the picker, and the base for the picker's remaining-slot count.
     */
    private static final int IMAGE_COUNT = 3;
    public static String TAG = "DiscussFragment";
    private DiscussAdapter mAdapter;

    private RecyclerView mRecyclerViewList;
    private LinearLayoutManager mLayoutManager;

    private LinearLayout mLlSendImg;
    private EditText mEdtInput;

    private ImageView mImvSend;

    private Disposable mDisposable, mDisposableSave;

    private String interactId;

    /**
     * limit is the page size sent to the server. page is reset to 1 on refresh and advanced by one
     * per up-fetch, so the first page requested is always 1, never 0.
     */
    private int limit = 10, page = 0;

    private CommonLoadView mLoadView;

    private DiscussSendImgAdapter mImgAdapter;

    private RecyclerView mRecyclerViewImg;

    public static DiscussFragment newInstance() {

        Bundle args = new Bundle();

        DiscussFragment fragment = new DiscussFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frangment_discuss;
    }

    @Override
    public void onSupportVisible() {
        // Runs before super so interactId is refreshed every time the fragment is shown, not only
        // on first creation.
        getSignInfo();
        super.onSupportVisible();
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
    }

    @Override
    protected void initView() {
        page = 0;
        mRecyclerViewList = mRootView.findViewById(R.id.mRecyclerView);
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerViewList.setLayoutManager(mLayoutManager);
        mAdapter = new DiscussAdapter();
        mAdapter.bindToRecyclerView(mRecyclerViewList);
        mAdapter.setEmptyView(getEmptyView());
        mLlSendImg = findViewById(R.id.ll_send_img);
        mRecyclerViewImg = findViewById(R.id.rv_send_img);
        mImgAdapter = new DiscussSendImgAdapter();
        mRecyclerViewImg.setAdapter(mImgAdapter);
        mRecyclerViewImg.setLayoutManager(new GridLayoutManager(mContext, IMAGE_COUNT));
        int top = DimenUtil.dp2px(mContext, R.dimen.dp_18);
        int space = DimenUtil.dp2px(mContext, R.dimen.dp_11);
        mRecyclerViewImg.addItemDecoration(new GridSpaceDecoration(space, space, top, space, space, top));
        // Removing the last picked image hides the strip and re-derives the send button from the
        // trimmed text alone, so input of only spaces leaves it disabled.
        mImgAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            mImgAdapter.remove(position);
            if (mImgAdapter.getData().isEmpty()) {
                mLlSendImg.setVisibility(View.GONE);
                mImvSend.setEnabled(!TextUtils.isEmpty(mEdtInput.getText().toString().trim()));
            }
        });

        // Up-fetch fires when the list scrolls to within two items of the top and loads the next
        // older page.
        mAdapter.setUpFetchEnable(true);
        mAdapter.setStartUpFetchPosition(2);
        mAdapter.setUpFetchListener(() -> getHistoryDiscussList(false));

        mEdtInput = findViewById(R.id.edt_details_input);
        findViewById(R.id.img_details_add).setOnClickListener(this);

        mImvSend = findViewById(R.id.imv_message_send);
        mImvSend.setOnClickListener(this);
        mImvSend.setEnabled(false);

        mEdtInput.setFilters(new InputFilter[]{new InputFliterUtil.EmojiFilter(200), new InputFliterUtil.LengthFilter(200)});
        mEdtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the raw text, so input of only spaces enables the button here; onClick
                // re-checks the trimmed text before sending.
                mImvSend.setEnabled(!TextUtils.isEmpty(s) || mImgAdapter.getData().size() > 0);
            }
        });


    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // The first load is a refresh. If interactId has not been set yet, getHistoryDiscussList
        // returns without requesting.
        getHistoryDiscussList(true);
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_details_add:
                // The picker is limited to the free slots. For example, with one image already
                // picked it allows 3 - 1 = 2 more.
                int selectSize = mImgAdapter.getData().size();
                if (selectSize < IMAGE_COUNT) {
                    LogUtils.eTag(TAG, "选择了照片数量为:" + mImgAdapter.getData().size());
                    new ThirdImageActivity.Builder()
                            .setAlbum(true)
                            .setRequestCode(MainConstant.REQUEST_CODE_DISCUSS)
                            .setMaxSelectCount(IMAGE_COUNT - selectSize)
                            .setCrop(false)
                            .setMaxPixel(DimenUtil.dp2px(mContext, R.dimen.dp_48))
                            .start(this);
                } else {
                    ToastUtil.showToast("最多只能选择3张图片！");
                }
                break;
            case R.id.imv_message_send:
                String content = mEdtInput.getText().toString().trim();
                // A post needs trimmed text or at least one image. For example, spaces plus one
                // image pass, and the content is sent as an empty string.
                if (TextUtils.isEmpty(content) && mImgAdapter.getData().size() == 0) {
                    ToastUtil.showToast("请输入讨论内容");
                    return;
                }
                if (TextUtils.isEmpty(interactId)) {
                    ToastUtil.showToast("请先成功签到");
                    return;
                }
                hideSoftInput();
                DiscussModel model = new DiscussModel();
                model.setAvatar(UserHelper.getAvatar());
                model.setUser_id(UserHelper.getUId());
                model.setCreate_date(TimeUtils.getNowString());
                model.setContent(content);
                // The list is copied, so clearing the picker after a successful send does not
                // empty the model already added to the thread.
                model.setImgs(new ArrayList<>(mImgAdapter.getData()));
                model.setRealname(UserHelper.getRealname());
                saveComment(model);
                break;
            default:
                break;
        }
    }

    private View getEmptyView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_study_empty, mRecyclerViewList, false);
        TextView titleView = view.findViewById(R.id.tv_empty_title);
        titleView.setText("暂无讨论信息");
        return view;
    }

    @Override
    public void onKeyboardShowing(boolean isKeyboardShowing, int keyboardHeightInPx) {
        if (!isKeyboardShowing) {
            mEdtInput.clearFocus();
        }

        // The tab bar is hidden while the keyboard is up. When the keyboard closes, the list jumps
        // back to its last item.
        if (_mActivity instanceof MainActivity) {
            MainActivity activity = (MainActivity) _mActivity;
            activity.toggleTabBar(!isKeyboardShowing);
            if (!isKeyboardShowing) {
                //位置浮动时调整列表位置，防止遮盖列表
                mRecyclerViewList.scrollToPosition(mAdapter.getItemCount() - 1);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Only read on RESULT_OK. New paths are appended to those already picked, and the send
            // button is then recomputed from the trimmed text and the new image count.
            List<String> images = data.getStringArrayListExtra("IMAGE_LIST");
            if (null != images && !images.isEmpty()) {
                mLlSendImg.setVisibility(View.VISIBLE);
                mImgAdapter.addData(images);
            }
            mImvSend.setEnabled(!TextUtils.isEmpty(mEdtInput.getText().toString().trim()) || mImgAdapter.getData().size() > 0);
        }
    }

    private void getHistoryDiscussList(boolean isRefresh) {
        // Only one page load runs at a time, and an up-fetch that arrives while a load is in
        // flight is dropped. A refresh re-enables up-fetch, which an earlier short page may have
        // turned off.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            return;
        }
        if (TextUtils.isEmpty(interactId)) {
            LogUtils.eTag(TAG, "未签到");
            return;
        }
        if (isRefresh) {
            page = 1;
            mAdapter.setUpFetchEnable(true);
        } else {
            page += 1;
        }
        mDisposable = HttpOkGoHelper.get(HttpPath.getDiscussList())
                .addQueryParameter("limit", String.valueOf(limit))
                .addQueryParameter("userId", UserHelper.getUId())
                .addQueryParameter("page", String.valueOf(page))
                .start(DiscussResponse.class)
                .compose(RxTransformer.switchSchedulers())
                .doFinally(() -> mAdapter.setUpFetching(false))
                .as(RxLife.as(this))
                .subscribe(discussResponse -> {
                    mAdapter.setUpFetching(false);
                    // Each page is reversed before insertion and older pages go in at index 0, so
                    // the whole list runs opposite to the server's row order.
                    Collections.reverse(discussResponse.getData().getRows());
                    if (isRefresh) {
                        mAdapter.replaceData(discussResponse.getData().getRows());
                    } else {
                        mAdapter.addData(0, discussResponse.getData().getRows());
                    }
                    // A short page means there are no older rows left. For example, 7 rows with
                    // limit 10 turns up-fetch off until the next refresh.
                    if (discussResponse.getData().getRows().size() < limit) {
                        mAdapter.setUpFetchEnable(false);
                    }
                    if (isRefresh) {
                        mRecyclerViewList.scrollToPosition(mAdapter.getItemCount() - 1);
                    }
                }, throwable -> {
                    // A failed older page is asked for again by the next up-fetch.
                    if (!isRefresh) {
                        page -= 1;
                    }
                    ToastUtil.showToast(throwable.getMessage());
                });
    }

    private void saveComment(DiscussModel model) {
        // Taps on send while a save is still in flight are ignored.
        if (mDisposableSave != null && !mDisposableSave.isDisposed()) {
            return;
        }
        List<String> images = model.getImgList();
        Observable<List<String>> upload;
        if (images != null && !images.isEmpty()) {
            // Each image is compressed, then uploaded one by one under a key built from today's
            // date, the user id and a random UUID, keeping the file's extension. A missing file or
            // a failed upload errors the chain, so the save request is never sent.
            // buffer(images.size()) gathers every key into one list, so the save endpoint is
            // called exactly once.
            upload = BitmapUtils.compress(model.getImgList(), 200).flatMap(Observable::fromIterable)
                    .flatMap(s -> {
                        if (FileUtils.isFileExists(s)) {
                            String key = "aliba/university/" + TimeUtils.getNowString("yyyy/MM/dd") + "/" + UserHelper.getUId() + "/" + UUID.randomUUID().toString() + "." + FileUtils.getExtFromFileName(s);
                            boolean result = OssHelper.upload("datedu", key, s);
                            return result ? Observable.just(key) : Observable.error(new Throwable("上传失败"));
                        } else {
                            return Observable.error(new Throwable("上传失败"));
                        }
                    })
                    .buffer(images.size());
        } else {
            // With no images, one empty list is emitted, so the imgs parameter is joined to an
            // empty string.
            upload = Observable.just(new ArrayList<>());
        }
        // The dialog is dismissed in doFinally on the UI thread, on success and on failure alike.
        mLoadView = CommonLoadView.show(mContext, "发送中...");
        mDisposableSave = upload.flatMap(strings -> HttpOkGoHelper.get(HttpPath.saveComment())
                .addQueryParameter("userId", UserHelper.getUId())
                .addQueryParameter("realname", UserHelper.getRealname())
                .addQueryParameter("schoolId", UserHelper.getSchoolId())
                .addQueryParameter("interactId", interactId)
                .addQueryParameter("content", model.getContent())
                .addQueryParameter("imgs", TextUtils.join(",", strings))
                .start(BaseResponse.class)
                .compose(RxTransformer.switchSchedulers())
        )
                .doFinally(() -> Utils.runOnUiThread(() -> {
                    if (mLoadView != null) {
                        mLoadView.dismiss();
                    }
                }))
                .subscribe((baseResponse) -> {
                    // The locally built model is shown, not a server copy. The picker, strip and
                    // input are then cleared, and the list scrolls to the new post.
                    mAdapter.addData(model);
                    mImgAdapter.replaceData(new ArrayList<>());
                    mLlSendImg.setVisibility(View.GONE);
                    mRecyclerViewList.scrollToPosition(mAdapter.getItemCount() - 1);
                    mEdtInput.setText("");
                    KeyboardUtil.hideKeyboard(mEdtInput);
                }, throwable -> ToastUtil.showToast(throwable.getMessage()));


    }

}
