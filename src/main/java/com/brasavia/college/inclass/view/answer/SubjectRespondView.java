/*
 * Collects a subjective answer as image paths in picList, up to MAX_PIC of them, gathered from the
 * camera, the album picker or the handwriting whiteboard. Every change goes through showPicList,
 * which refreshes the adapter, switches between the empty-state panels and the picture list
 * according to showtype, stores picList as JSON in the AnswerViewInfo text answer, and calls
 * onAnswerClick. onCreateView parses that JSON back, so the text answer and picList mirror each
 * other. Camera and album results arrive through imageObserver. Whiteboard results arrive through
 * onActivityResult, which is registered in openWhiteBoard and cleared at the start of
 * onActivityResult.
 */
package com.brasavia.college.inclass.view.answer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavia.college.R;
import com.brasavia.college.inclass.HandWriteActivity;
import com.brasavia.college.inclass.WebPathConfig;
import com.brasavia.college.inclass.adapter.AnswerImageAdapter;
import com.brasavia.college.inclass.model.AnswerResultInfo;
import com.brasavia.college.inclass.model.AnswerViewInfo;
import com.brasavia.college.inclass.model.NsUploadFile;
import com.brasavia.college.inclass.model.QuestionCmdBean;
import com.brasavia.college.inclass.model.QuestionTypeBean;
import com.brasavia.college.inclass.view.BottomSelectDialog;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.lib_common.permission.PermissionUtils;
import com.brasavia.lib_common.takephoto.ImageObserver;
import com.brasavia.lib_common.takephoto.ThirdImageActivity;
import com.brasavia.lib_common.utils.DimenUtil;
import com.brasavia.lib_common.utils.GsonUtil;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.lib_design.base.IContextDelegate;
import com.brasavia.lib_design.gallery.Gallery;
import com.brasavia.lib_design.gallery.MultiImage;
import com.brasavia.lib_websocket.util.FileMd5;

import java.util.ArrayList;
import java.util.List;

/**
 * 作答view：主观题/电子笔记
 */

public class SubjectRespondView extends BaseRespondView implements IContextDelegate.OnActivityResultListener,View.OnClickListener {
    /**
     * onActivityResult compares HEAD_FROM_WB and HEAD_FROM_CAMERA against the request code it
     * receives.
     */
    public static final int HEAD_FROM_CAMERA = 2001;        //拍照
    public static final int HEAD_FROM_ALBUM = 2002;         //从相册获取
    public static final int HEAD_FROM_WB = 2003;            //电子白板
    /**
     * onClick enforces this cap, and the remaining room is passed to the album picker and to the
     * whiteboard. For example, with 3 pictures held, each may add at most 2.
     */
    private static final int MAX_PIC = 5;
    private AnswerImageAdapter mAnswerImageAdapter;        //图片列表适配器
    private RecyclerView mRvAnswer;                  //照片列表

    private RelativeLayout mRlAddImagePhoto;
    private RelativeLayout mRlAddImageWrite;
    private LinearLayout mRlPicList;


    private TextView tvContinuePhoto;
    private TextView tvContinueWrite;

    /**
     * The single list of answer paths. The adapter is built with it and refreshed from it through
     * replaceData on every showPicList.
     */
    private ArrayList<String> picList = new ArrayList<>(); //图片答案路径集合
    private BottomSelectDialog mBottomSelectDialog;

    public SubjectRespondView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor assigns mContextDelegate, which openWhiteBoard and onActivityResult
     * use to receive activity results.
     */
    public SubjectRespondView(Context context, IContextDelegate contextDelegate) {
        super(context, null);
        this.mContext = context;
        this.mContextDelegate = contextDelegate;
    }

    @Override
    protected View initView() {
        mRootView = View.inflate(mContext, R.layout.comm_subject_view, null);
        mRlAddImagePhoto = mRootView.findViewById(R.id.rl_panel_photo);
        mRlAddImageWrite = mRootView.findViewById(R.id.rl_panel_write);

        btnRaiseHands = mRootView.findViewById(R.id.btn_raiseHands);

        mRlPicList = mRootView.findViewById(R.id.rl_panel_pic);
        mRvAnswer = mRootView.findViewById(R.id.rv_question_images);
        mRvAnswer.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        // The adapter is created once and reused if initView runs again, so it keeps pointing at
        // the same picList.
        if (mAnswerImageAdapter == null) {
            mAnswerImageAdapter = new AnswerImageAdapter(mContext, picList);
        }
        mRvAnswer.setAdapter(mAnswerImageAdapter);

        initListener();
        return mRootView;
    }

    private void initListener() {
        mRlAddImagePhoto.setOnClickListener(this);
        mRlAddImageWrite.setOnClickListener(this);

        // These lookups need mRootView to be inflated first. setTouchable and showPicList toggle
        // these views later.
        tvContinuePhoto = mRootView.findViewById(R.id.tv_continue_photo);
        tvContinueWrite = mRootView.findViewById(R.id.tv_continue_write);

        tvContinuePhoto.setOnClickListener(this);
        tvContinueWrite.setOnClickListener(this);


        // A child click removes the picture at that adapter position. showPicList then re-syncs
        // the adapter, the panels and the stored JSON.
        mAnswerImageAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            picList.remove(position);
            showPicList(!picList.isEmpty());
        });

        // The whole list is converted on each tap, in the same order, so the tapped position opens
        // the matching image in the gallery.
        mAnswerImageAdapter.setOnItemClickListener((adapter, view, position) -> Gallery.with(mContext)
                .setImages(loadImage(picList))
                .setPosition(position)
                .start());
    }

    /**
     * Wraps each path in a MultiImage, keeping list order.
     */
    public ArrayList<MultiImage> loadImage(List<String> models) {
        ArrayList<MultiImage> images = new ArrayList<>();
        for (String note : models) {
            images.add(new MultiImage(note));
        }
        return images;
    }

    @Override
    public void onCreateView(AnswerViewInfo info) {
        // Builds the whiteboard's background URLs from this question's pictures before the view
        // state is restored.
        initHardWriteUrls(info);
        mRespondInfo = info;
        // The text answer holds a JSON array of path strings, and its entries are appended to
        // whatever picList already holds. showPicList runs even when nothing was restored, so the
        // empty-state panels are set up either way.
        if (!TextUtils.isEmpty(info.getTxtAnswer())) {
            List<String> photoPaths = GsonUtil.json2List(info.getTxtAnswer(), String.class);
            if (photoPaths != null && photoPaths.size() > 0) {
                picList.addAll(photoPaths);
            }
        }
        showPicList(!picList.isEmpty());
        btnRaiseHands.setSelected(info.raiseHands);

        // The same raise-hand toggle as the other answer views: it flips the shared flag and shows
        // a toast only when the hand is raised.
        btnRaiseHands.setOnClickListener(v -> {
            info.raiseHands = !info.raiseHands;
            v.setSelected(info.raiseHands);
            if (info.raiseHands) {
                ToastUtil.showToast(mContext, "已举手", 2);
            }
            onAnswerClick();
        });
    }

    /**
     * 上次点击拍照的时间，用于防止重复点击
     */
    private long mLastClickTick = 0;

    @Override
    public void onClick(View v) {
        // The cap is checked before any branch. With 5 pictures held, every tap on these panels or
        // continue buttons shows the toast and returns without calling onAnswerClick.
        if (picList.size() >= MAX_PIC) {
            ToastUtil.showToast("答案超过最大值，请删除部分答案后再继续！");
            return;
        }

        if (v.getId() == R.id.rl_panel_photo || v.getId() == R.id.tv_continue_photo) {
            // A second photo tap within 2000 ms is ignored. The tick is updated only when a
            // permission request is actually made, and openCamera is passed as that request's
            // callback.
            if (System.currentTimeMillis() - mLastClickTick > 2000) {
                PermissionUtils.request(() -> openCamera(), Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                        );
                mLastClickTick = System.currentTimeMillis();
            }
        } else if (v.getId() == R.id.rl_panel_write || v.getId() == R.id.tv_continue_write) {
            // Opens the whiteboard on the question-picture URLs built by initHardWriteUrls,
            // starting at index 0.
            openWhiteBoard(hardWriteUrlsList, HandWriteActivity.TYPE_FROM_HARDWRITE, 0);
        }
        // This also runs after an ignored quick photo tap.
        onAnswerClick();
    }

    @Override
    public AnswerResultInfo getRespondResult() {

        resultInfo = new AnswerResultInfo();
        resultInfo.questionId = mRespondInfo.quesid;
        resultInfo.order = mRespondInfo.order;
        resultInfo.type = QuestionTypeBean.subject;
        resultInfo.raiseHands = mRespondInfo.raiseHands;

        // photos is rebuilt on every call from the current picList.
        photos = transPhoto(picList);
        int size = photos.size();
        // With no pictures, both answer and photos are null. Otherwise answer is "" and photos is
        // a subList spanning the whole list; for example, 3 paths give entries 0 through 2. type
        // is always subject here, not taken from the info.
        resultInfo.answer = size == 0 ? null : "";
        resultInfo.photos = size == 0 ? null : photos.subList(0, size);
        resultInfo.quesgroup = mRespondInfo.quesgroup;
        return resultInfo;
    }

    /**
     * 设置答案
     */
    @Override
    public void setCorrectAnswer(AnswerViewInfo questionInfo) {

    }

    @Override
    public void setTouchable(QuestionCmdBean questionCmdBean) {
        // A null command changes nothing. Otherwise deletion and raise-hand are re-enabled first,
        // so a later command can lift an earlier lock. A submitted question also hides both
        // continue buttons, while endSubmit locks only deletion and raise-hand.
        if (questionCmdBean != null) {
            mAnswerImageAdapter.setShowDelete(true);
            btnRaiseHands.setEnabled(true);
            if (questionCmdBean.isSubmitted()) {
                tvContinuePhoto.setVisibility(View.GONE);
                tvContinueWrite.setVisibility(View.GONE);
                mAnswerImageAdapter.setShowDelete(false);
                btnRaiseHands.setEnabled(false);
            } else if (questionCmdBean.isEndSubmit()) {
                mAnswerImageAdapter.setShowDelete(false);
                btnRaiseHands.setEnabled(false);
            }
        }
    }

    /**
     * 相机或照片选择回调函数，以及电子白板
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Cleared before anything else, so one registration handles exactly one result, whatever
        // its code.
        mContextDelegate.setOnActivityResultListener(null);
        if (requestCode == HEAD_FROM_WB && resultCode == Activity.RESULT_OK) {
            // Whiteboard images are appended without a duplicate check. An empty list only shows a
            // toast.
            List<String> list = data.getStringArrayListExtra(HandWriteActivity.IMAGE_KEY);
            if (list.size() == 0) {
                ToastUtil.showToast("批注图片为空");
            } else {
                this.picList.addAll(list);
            }
        } else if (requestCode == HEAD_FROM_CAMERA && resultCode == Activity.RESULT_OK) { //拍照
            // The camera path arrives under the key "IMAGE_KEY". An empty path returns before
            // showPicList, so nothing is refreshed.
            String pathSel = data.getStringExtra("IMAGE_KEY");
            if (TextUtils.isEmpty(pathSel)) {
                return;
            }
            // Duplicates are found by comparing file-content MD5s, not paths.
            if (checkRepeatMd5(pathSel, this.picList)) {
                ToastUtil.showToast("批注图片重复，请重新批注");
            } else {
                this.picList.add(pathSel);
            }
        }
        showPicList(!picList.isEmpty());
    }

    /**
     * 图片信息
     */
    private List<NsUploadFile> transPhoto(List<String> list) {
        List<NsUploadFile> nsUploadFileList = new ArrayList<>();
        for (String s : list) {
            NsUploadFile info = new NsUploadFile(s);
            nsUploadFileList.add(info);
        }
        return nsUploadFileList;
    }

    /**
     * 是否显示上传图片
     */
    private void showPicList(boolean bShow) {
        // The adapter is refreshed before the visibility switch, in both states.
        mAnswerImageAdapter.replaceData(picList);
        if (bShow) {
            mRlAddImagePhoto.setVisibility(View.GONE);
            mRlAddImageWrite.setVisibility(View.GONE);
            mRlPicList.setVisibility(View.VISIBLE);

            // Trace: showtype "camera" with pictures shows only the continue-photo button,
            // "postil" shows only continue-write, and any other value, including null, shows both.
            // The empty state below follows the same mapping for the two add panels.
            if (TextUtils.equals("camera", mRespondInfo.showtype)) {
                tvContinuePhoto.setVisibility(View.VISIBLE);
                tvContinueWrite.setVisibility(View.GONE);
            } else if (TextUtils.equals("postil", mRespondInfo.showtype)) {
                tvContinuePhoto.setVisibility(View.GONE);
                tvContinueWrite.setVisibility(View.VISIBLE);
            } else {
                tvContinuePhoto.setVisibility(View.VISIBLE);
                tvContinueWrite.setVisibility(View.VISIBLE);
            }
        } else {
            if (TextUtils.equals("camera", mRespondInfo.showtype)) {
                mRlAddImagePhoto.setVisibility(View.VISIBLE);
                mRlAddImageWrite.setVisibility(View.GONE);
            } else if (TextUtils.equals("postil", mRespondInfo.showtype)) {
                mRlAddImagePhoto.setVisibility(View.GONE);
                mRlAddImageWrite.setVisibility(View.VISIBLE);
            } else {
                mRlAddImagePhoto.setVisibility(View.VISIBLE);
                mRlAddImageWrite.setVisibility(View.VISIBLE);
            }

            mRlPicList.setVisibility(View.GONE);
        }
        // Writing picList back into the text answer is what lets onCreateView restore it later.
        mRespondInfo.setTxtAnswer(GsonUtil.jsonCreate(picList));
        onAnswerClick();
    }

    /**
     * 检查图片重复
     */
    private boolean checkRepeatMd5(String checkPath, List<String> list) {
        // The MD5 of checkPath is recomputed on every pass. The loop returns true at the first
        // match, and an empty list gives false.
        for (String s : list) {
            if (FileMd5.getFileMD5String(checkPath).equals(FileMd5.getFileMD5String(s))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 拍照
     */
    public void openCamera() {
        // When ClassRoomGlobal does not allow submitting, no dialog appears.
        if (!ClassRoomGlobal.getInstance().isCanSubmit()) {
            return;
        }
        // The dialog is built once. Item order fixes the positions: 0 takes a photo and 1 opens
        // the album.
        if (mBottomSelectDialog == null) {
            List<BottomSelectDialog.DialogItemBean> data = new ArrayList<>();
            data.add(new BottomSelectDialog.DialogItemBean(R.string.dialog_image_select_from_photo));
            data.add(new BottomSelectDialog.DialogItemBean(R.string.dialog_image_select_from_album));
            mBottomSelectDialog = new BottomSelectDialog(mRootView.getContext(), (position, name) -> {
                if (position == 0) {
                    takePhoto();
                } else if (position == 1) {
                    openAlbum();
                }
            }, data);
        }
        // An already-showing dialog is dismissed before show is called again.
        if (mBottomSelectDialog.isShowing()) {
            mBottomSelectDialog.dismiss();
        }
        mBottomSelectDialog.show();
    }

    private void openAlbum() {
        // Limits the album selection to the remaining room, MAX_PIC minus the current count. Its
        // results arrive in imageObserver.
        new ThirdImageActivity.Builder().setAlbum(true)
                .setShowDialog(false)
                .setRequestCode(2019)
                .setMaxSelectCount(MAX_PIC - picList.size())
                .setMaxPixel(DimenUtil.dp2px(getContext(), R.dimen.dp_48))
                .start(getContext(), imageObserver);
    }

    // 相册选择或拍照的结果回调
    ImageObserver imageObserver = (isAlbum, code, paths) -> {
        LogUtils.iTag(TAG, "code :" + code + " isAlbum is " + isAlbum);
        // Album paths are appended without an MD5 check, limited only by the picker's count. A
        // camera result uses the first path and is checked for duplicates. A non-OK code skips
        // straight to the refresh.
        if (code == Activity.RESULT_OK && isAlbum) {
            if (paths != null && paths.size() > 0) {
                picList.addAll(paths);
            }
        } else if (code == Activity.RESULT_OK) { //拍照
            String pathSel = null;
            if (paths != null && paths.size() > 0) {
                pathSel = paths.get(0);
            }
            if (TextUtils.isEmpty(pathSel)) {
                return;
            }
            if (checkRepeatMd5(pathSel, this.picList)) {
                ToastUtil.showToast("批注图片重复，请重新批注");
            } else {
                this.picList.add(pathSel);
            }
        }
        showPicList(!picList.isEmpty());
    };

    private void takePhoto() {
        // Takes a single photo and reports to the same imageObserver as the album picker.
        new ThirdImageActivity.Builder().setAlbum(false)
                .setShowDialog(false)
                .setRequestCode(2019)
                .setMaxSelectCount(1)
                .setMaxPixel(DimenUtil.dp2px(getContext(), R.dimen.dp_48))
                .start(getContext(), imageObserver);
    }

    //电子白板在薄板上布置的手写作答的图片
    private ArrayList<String> hardWriteUrlsList = new ArrayList<>();
    /**
     * 启动白板
     */
    public void openWhiteBoard(ArrayList<String> list, String from, int picIndex) {
        // Without permission to submit, the listener is not registered and nothing opens.
        if (!ClassRoomGlobal.getInstance().isCanSubmit()) {
            return;
        }
        // Registers this view so that the whiteboard's result reaches onActivityResult. The last
        // argument is the remaining room under MAX_PIC.
        mContextDelegate.setOnActivityResultListener(this);
        HandWriteActivity.start(mContextDelegate, mContext, list, from, picIndex, MAX_PIC - picList.size());
    }
    /**
     * 初始化手写url
     */
    public void initHardWriteUrls(AnswerViewInfo questionInfo) {
        // Cleared first so that preparing another question does not accumulate URLs.
        hardWriteUrlsList.clear();
        List<String> questionImgs = questionInfo.pics;
        String sendId = questionInfo.sender;
        // Each question picture is turned into a full URL using the sender; without pics the list
        // stays empty and the whiteboard opens blank.
        if (questionImgs == null) {
            return;
        }
        for (int i = 0; i < questionImgs.size(); i++) {
           String path =  WebPathConfig.getQuestionPicUrl(sendId, questionImgs.get(i));
            hardWriteUrlsList.add(path);
        }
    }
}
