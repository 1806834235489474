/*
 * Shows one or more question images as pages of a swipeable whiteboard for drawing notes, and
 * returns the annotated pages as compressed image files. start passes the images, an origin tag, a
 * start page and a page cap, and asks for a result through the delegate. Only the hardWrite origin
 * shows the pen toolbar and the confirm button. On confirm, each changed page is rendered to a
 * bitmap, written to disk and compressed with Luban on an IO thread. The list of paths then comes
 * back under IMAGE_KEY with RESULT_OK.
 */
package com.brasavia.college.inclass;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.brasavia.college.R;
import com.brasavia.college.inclass.adapter.WhiteBoardAdapter;
import com.brasavia.college.inclass.utils.DialogUtils;
import com.brasavia.college.inclass.view.answer.SubjectRespondView;
import com.brasavia.lib_common.config.DirPath;
import com.brasavia.lib_common.utils.BitmapUtils;
import com.brasavia.lib_common.utils.FileUtils;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.lib_design.base.BaseActivity;
import com.brasavia.lib_design.base.IContextDelegate;
import com.brasavia.lib_design.graffiti.PenToolBarView;
import com.brasavia.lib_design.graffiti.TouchView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import top.zibin.luban.Luban;

/**
 * 描述: 手写
 */
public class HandWriteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The only "from" value that turns on mark mode.
     */
    public static final String TYPE_FROM_HARDWRITE = "hardWrite";
    /**
     * Result extra key for the list of saved image paths.
     */
    public static final String IMAGE_KEY = "IMAGE_KEY";
    private static final String TAG = "HandWriteActivity";
    private ViewPager mViewPager;
    private WhiteBoardAdapter mAdapter;
    private PenToolBarView penToolBarView;
    private TextView mConfirmTextView;
    private ProgressDialog saveProgressDialog;
    private List<String> picList;
    private ImageView preImg;
    private ImageView nextImg;
    /**
     * The running save; while it is set and not disposed, further confirm taps are ignored, and
     * onDestroy disposes it.
     */
    private Disposable disposable;
    private String from;
    /**
     * Page to open on, read from the intent with a default of 0.
     */
    private int picIndex;
    /**
     * Most changed pages a single save may hold; it defaults to 1.
     */
    private int maxPic;


    /**
     * Undo and clear act only on the page currently shown; the other callbacks do nothing here.
     */
    private PenToolBarView.PenToolBarListener toolBarListener = new PenToolBarView.PenToolBarListener() {
        @Override
        public void onPenClick(String colorMode, int sizeMode) {
        }

        @Override
        public void onEraserClick() {
        }

        @Override
        public void onUndoClick() {
            mAdapter.undo(mViewPager.getCurrentItem());
        }

        @Override
        public void onClearClick() {
            mAdapter.clear(mViewPager.getCurrentItem());
        }

        @Override
        public void onScreenShotClick() {

        }
    };

    /**
     * The extra keys written here must match the ones onCreate reads, and the result comes back
     * under SubjectRespondView.HEAD_FROM_WB.
     */
    public static void start(IContextDelegate contextDelegate, Context context, ArrayList<String> picList, String from
            , int picIndex, int maxPic) {
        Intent starter = new Intent(context, HandWriteActivity.class);
        starter.putStringArrayListExtra("img_list", picList);
        starter.putExtra("from", from);
        starter.putExtra("picIndex", picIndex);
        starter.putExtra("maxPic", maxPic);
        contextDelegate.startActivityForResultDelegate(starter, SubjectRespondView.HEAD_FROM_WB);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        picList = getIntent().getStringArrayListExtra("img_list");
        // A question without images gets one blank board page ("" shows no picture).
        if (picList == null || picList.isEmpty()) {
            picList = new ArrayList<>(Collections.singletonList(""));
        }
        from = getIntent().getStringExtra("from");
        picIndex = getIntent().getIntExtra("picIndex", 0);
        // A missing cap becomes 1, so by default only one annotated page can be saved.
        maxPic = getIntent().getIntExtra("maxPic", 1);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_hand_write;
    }

    @Override
    protected void initView() {
        mConfirmTextView = findViewById(R.id.tv_write_confirm);
        preImg = findViewById(R.id.pre);
        nextImg = findViewById(R.id.next);
        penToolBarView = findViewById(R.id.pen_tool_bar);
        penToolBarView.hideScreenShotBtn();
        mViewPager = findViewById(R.id.view_pager);
        mAdapter = new WhiteBoardAdapter(this, penToolBarView, picList);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                setPreNextInfo();
            }
        });
        // Page 0 is already shown, and an out-of-range index is ignored; for example, picIndex 3
        // with two pages stays on page 0.
        if (picIndex > 0 && picIndex < mAdapter.getCount()) {
            pageTo(picIndex);
        }
        setMarkMode(from.equals(TYPE_FROM_HARDWRITE));
        // Called directly so the arrows are correct for the first page, even when no page change
        // is reported.
        setPreNextInfo();
        penToolBarView.setPenToolBarListener(toolBarListener);
        preImg.setOnClickListener(this);
        nextImg.setOnClickListener(this);
        mConfirmTextView.setOnClickListener(this);
        findViewById(R.id.ll_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_write_confirm) {
            saveImage();
        } else if (v.getId() == R.id.ll_close) {
            finish();
        } else if (v.getId() == R.id.pre) {
            // pageTo drops -1 from the first page and the page count from the last page, so the
            // arrows cannot run past either end.
            pageTo(mViewPager.getCurrentItem() - 1);
        } else if (v.getId() == R.id.next) {
            pageTo(mViewPager.getCurrentItem() + 1);
        }
    }

    @Override
    protected void onDestroy() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDestroy();
    }

    @SuppressLint("CheckResult")
    private void saveImage() {
        // A second tap while a save is running does nothing.
        if (disposable != null && !disposable.isDisposed()) {
            return;
        }
        final List<TouchView> touchViews = new ArrayList<>();
        // Only pages with drawing changes are kept. With three pages drawn on at 0 and 2, two
        // bitmaps are saved, named with suffixes _0 and _1 by list position, not by page number.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            TouchView touchView = mAdapter.getViewArr().get(i);
            if (touchView != null && touchView.isPanChange()) {
                touchViews.add(touchView);
            }
        }
        if (touchViews.size() == 0) {
            ToastUtil.showToast("当前没有批注");
            return;
        }
        // For example, with maxPic 1 and two drawn pages the save is refused and nothing is
        // written.
        if (touchViews.size() > maxPic) {
            ToastUtil.showToast("批注超过上限");
            return;
        }
        List<Bitmap> bitmaps = new ArrayList<>();
        for (TouchView touchView : touchViews) {
            // The views are rendered here, on the main thread, before the file work moves to the
            // IO scheduler.
            bitmaps.add(touchView.loadBitmap());
        }
        showSaveProgressDialog("正在保存...");
        // just emits on the main thread, and observeOn(io) moves the flatMap that writes and
        // compresses the files onto a background thread.
        disposable = Observable.just(bitmaps)
                .observeOn(Schedulers.io())
                .flatMap(bitmaps1 -> {
                    List<String> paths = new ArrayList<>();
                    // The compressed copies go into the same folder as the raw files.
                    String path = DirPath.getSaveHandWriteTargetDir();
                    for (int i = 0; i < bitmaps1.size(); i++) {
                        // Each file is named by the current time in milliseconds and the page's
                        // index, so pages saved in the same millisecond keep their own names.
                        String temp = DirPath.getSaveHandWriteTargetDir() + System.currentTimeMillis() + "_" + i + ".jpg";
                        if (FileUtils.createOrExistsFile(temp) && BitmapUtils.saveFile(bitmaps1.get(i), temp)) {
                            // temp is compressed once written; a failed compression throws, which
                            // arrives in the error callback.
                            List<File> files = Luban.with(this).load(temp).setTargetDir(path).get();
                            // One loaded file yields one compressed file, so index 0 is its
                            // result; the returned path is the compressed copy, not temp.
                            paths.add(files.get(0).getAbsolutePath());
                        } else {
                            // If the file cannot be created or written, the whole save fails and no
                            // paths are returned.
                            return Observable.error(new Throwable("保存失败"));
                        }
                    }
                    return Observable.just(paths);
                }).observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::dismissSaveProgressDialog)
                .subscribe(paths -> {
                    Intent intent = new Intent();
                    // The cast holds because the flatMap builds an ArrayList.
                    intent.putStringArrayListExtra(IMAGE_KEY, (ArrayList<String>) paths);
                    setResult(RESULT_OK, intent);
                    finish();
                }, throwable -> {
                    LogUtils.iTag(TAG, throwable.getMessage());
                    ToastUtil.showToast("保存失败");
                });
    }

    private void pageTo(int position) {
        // Only -1 and indexes at or past the page count are rejected.
        if (position != -1 && position < mAdapter.getCount()) {
            mViewPager.setCurrentItem(position);
        }
    }

    private void setMarkMode(boolean b) {
        // The toolbar keeps the mode, and setPreNextInfo reads it back through isMark.
        penToolBarView.setMark(b);
        if (b) {
            penToolBarView.setVisibility(View.VISIBLE);
            mConfirmTextView.setVisibility(View.VISIBLE);
        } else {
            penToolBarView.setVisibility(View.GONE);
            mConfirmTextView.setVisibility(View.GONE);
        }
    }

    private void setPreNextInfo() {
        // The arrows hide at either end of the pages and are made visible only in mark mode;
        // otherwise their visibility is left as it was.
        if (mViewPager.getCurrentItem() == 0) {
            preImg.setVisibility(View.GONE);
        } else {
            if (penToolBarView.isMark()) {
                preImg.setVisibility(View.VISIBLE);
            }
            preImg.setImageResource(R.mipmap.fanhui);
        }
        if (mViewPager.getCurrentItem() == picList.size() - 1) {
            nextImg.setVisibility(View.GONE);
        } else {
            if (penToolBarView.isMark()) {
                nextImg.setVisibility(View.VISIBLE);
            }
            nextImg.setImageResource(R.mipmap.ppt_next);
        }
    }

    private void showSaveProgressDialog(String msg) {
        // The dialog is built once and reused, with its message updated on each save.
        if (saveProgressDialog == null) {
            saveProgressDialog = DialogUtils.createSpinnerProgressDialog(msg, this);
        }
        saveProgressDialog.setMessage(msg);
        // If the dialog cannot be shown, the failure is only logged and the save still goes on.
        try {
            saveProgressDialog.show();
        } catch (Exception e) {
            LogUtils.eTag("", "");
        }
    }

    public void dismissSaveProgressDialog() {
        // The dialog is still null if no save has started.
        if (saveProgressDialog != null) {
            saveProgressDialog.dismiss();
        }
    }
}
