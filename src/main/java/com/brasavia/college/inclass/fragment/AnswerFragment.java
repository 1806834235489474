/*
 * Shows one in-class interaction to a student, sent as a QuestionCmdBean in JSON, and handles
 * answering, group choice, timing, screenshots, submission and viewing classmates' answers.
 * newInstance stores the JSON, and initView parses it and passes it to notifyDataChanged.
 * notifyDataChanged keeps or replaces the cached command, rebuilds the QuestionController and
 * answer-view map, then calls refreshQuestion to pick a panel by interaction type, and updateUI to
 * set the title, group and timer. AnswerEvent and QuesStudentListEvent arrive over EventBus on the
 * main thread and change the ended, submitted and classmate state of the cached command.
 * Submission runs onSubmitClick, then getSubmitJson, an optional group or confirm dialog, then
 * submitAnswerResult, which hands the JSON and photos to AnswerSubmit.
 */
package com.brasavia.college.inclass.fragment;

import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brasavia.college.R;
import com.brasavia.college.inclass.InClassActivity;
import com.brasavia.college.inclass.WebPathConfig;
import com.brasavia.college.inclass.adapter.AnswerAdapter;
import com.brasavia.college.inclass.adapter.QuestionAdapter;
import com.brasavia.college.inclass.adapter.StudentAdapt;
import com.brasavia.college.inclass.controller.AnswerSubmit;
import com.brasavia.college.inclass.controller.QuestionController;
import com.brasavia.college.inclass.helper.GroupHelper;
import com.brasavia.college.inclass.interfaces.IRespondChangeListener;
import com.brasavia.college.inclass.model.AnswerInfoModel;
import com.brasavia.college.inclass.model.AnswerResultInfo;
import com.brasavia.college.inclass.model.AnswerViewInfo;
import com.brasavia.college.inclass.model.InteractionType;
import com.brasavia.college.inclass.model.NsUploadFile;
import com.brasavia.college.inclass.model.QuestionCmdBean;
import com.brasavia.college.inclass.model.QuestionTypeBean;
import com.brasavia.college.inclass.model.SubmitInfo;
import com.brasavia.college.inclass.upload.BatchUpload;
import com.brasavia.college.inclass.view.answer.BaseRespondView;
import com.brasavia.college.inclass.view.group_select.GroupSelectDialog;
import com.brasavia.college.inclass.view.question.QuickQuestionView;
import com.brasavia.college.inclass.view.question.RandomQuestionView;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.college.main.classroom.interactive.command.QuestionHelper;
import com.brasavia.college.main.classroom.interactive.event.AnswerEvent;
import com.brasavia.college.main.classroom.interactive.event.QuesStudentListEvent;
import com.brasavia.college.main.study.classnote.ClassNote;
import com.brasavia.lib_common.config.DirPath;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.ActivityUtils;
import com.brasavia.lib_common.utils.BitmapUtils;
import com.brasavia.lib_common.utils.CountPlusTimer;
import com.brasavia.lib_common.utils.GsonUtil;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.ServiceUtils;
import com.brasavia.lib_common.utils.TimeUtils;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.lib_design.base.BaseFragment;
import com.brasavia.lib_design.gallery.Gallery;
import com.brasavia.lib_design.gallery.MultiImage;
import com.brasavia.lib_design.graffiti.PaintView;
import com.brasavia.lib_design.graffiti.PenToolBarView;
import com.brasavia.lib_design.widget.CommonDialog;
import com.brasavia.rtsp.PlayerActivity;
import com.brasavia.rtsp.PlayerService;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Registered with EventBus from onCreate until onDestroy. initView must run before
 * notifyDataChanged, because notifyDataChanged uses the adapters, img_stu and mSubmit that
 * initView creates.
 */
public class AnswerFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "AnswerFragment";
    /**
     * Rebuilt by each commitDialogShow call. It is dismissed when the UI is refreshed or answering
     * ends.
     */
    private CommonDialog commitDialog;
    /**
     * Null until a question with groups reaches initGroupDialog, so tapping ll_group does nothing
     * before then.
     */
    private GroupSelectDialog groupSelectDialog;
    //答案列表
    private RecyclerView mAnswerRecyclerView;
    private AnswerAdapter mAnswerAdapter;
    //每个id对应的题目
    private Map<String, BaseRespondView> mBaseAnswerMap = new LinkedHashMap<>();
    //判断题目类型
    private InteractionType currInteractionType;
    /**
     * A fresh random UUID is set each time a standard question list is shown (the default branch
     * of refreshQuestion). The other interaction types keep the previous value, which may be null.
     */
    private String mAnswerId;//一次做答id
    /**
     * Rebuilt for every notifyDataChanged call from the current command. It builds the submit JSON
     * from the answer views.
     */
    private QuestionController mQuestionController;
    //滑动的问题列表
    private RecyclerView mQuestionRecyclerView;
    private QuestionAdapter mQuestionAdapter;
    //主面板
    private LinearLayout mContainerLinearLayout;
    //题目标题
    private TextView mQuestionTitle;
    //题目计时
    private TextView mQuestionTime;
    //答题数量指示
    private TextView mAnswerIndicator;
    private TextView mAnswerCard;

    //题目缓存
    private QuestionCmdBean mQuestionCmdBean;
    //提交答案
    private TextView mBtnSubmit;

    //分组
    private View ll_group;
    private View iv_group;
    private TextView tv_group;

    //快速问答布局
    private QuickQuestionView mQuickQuestionView;
    //抽选面板
    private RandomQuestionView mRandomQuestionView;
    //答题面板
    private LinearLayout mFlRightLayout;
    private LinearLayout mLlAnswerCardSwitch;
    private ImageView iv_card_state;
    /**
     * The running screenshot save. saveImage uses it to ignore a second request while one is still
     * in progress.
     */
    private Disposable disposable;

    //手写板
    private PenToolBarView mPenToolBarView;
    private PaintView mPaintView;

    private static final String KEY_DATA = "KEY_DATA";
    /**
     * Created in initView and destroyed and nulled in onDestroy. Its resetSubmitState is called
     * whenever a standard question list is shown.
     */
    private AnswerSubmit mSubmit;
    /**
     * Photo files collected by the last getSubmitJson call and uploaded together with that call's
     * JSON.
     */
    private List<NsUploadFile> mNsUploadFiles;
    /**
     * The string is JSON for a QuestionCmdBean. It is parsed only in initView, so an invalid
     * string surfaces there, not here.
     */
    public static AnswerFragment newInstance(String data) {
        Bundle args = new Bundle();
        args.putString(KEY_DATA, data);
        AnswerFragment fragment = new AnswerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The check is needed because EventBus throws if the same subscriber is registered twice.
        // Registering before super.onCreate means events can arrive before any view exists.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Stops the elapsed-time ticks so timeListener no longer writes to a destroyed view.
        plusTimer.stopTimer();
        if (mSubmit != null) {
            mSubmit.destroy();
            mSubmit = null;
        }
    }

    /**
     * Index into answerInfoStuList of the selected classmate. It is not reset when the list is
     * cleared or refilled, so every use checks it against the list size first.
     */
    private int seleStuposition;
    private RecyclerView rv_student;
    private ImageView img_stu;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_answer;
    }

    @Override
    protected void initView() {
        LogUtils.iTag(TAG, "initView");
        // Must exist before initRecyclerView, which hands this same list object to StudentAdapt.
        answerInfoStuList = new ArrayList<>();
        mContainerLinearLayout = mRootView.findViewById(R.id.ll_container);
        mAnswerRecyclerView = mRootView.findViewById(R.id.rv_answer);
        mQuestionRecyclerView = mRootView.findViewById(R.id.mZoomRecyclerView);
        rv_student = mRootView.findViewById(R.id.rv_student);
        img_stu = mRootView.findViewById(R.id.img_stu);
        mBtnSubmit = mRootView.findViewById(R.id.btn_submit);
        ll_group = mRootView.findViewById(R.id.ll_group);
        tv_group = mRootView.findViewById(R.id.tv_group);
        iv_group = mRootView.findViewById(R.id.iv_group);
        mQuickQuestionView = mRootView.findViewById(R.id.mQuickQuestionView);
        mRandomQuestionView = mRootView.findViewById(R.id.mRandomQuestionView);
        mFlRightLayout = mRootView.findViewById(R.id.right_layout);
        mLlAnswerCardSwitch = mRootView.findViewById(R.id.ll_card_switch);
        iv_card_state = mRootView.findViewById(R.id.iv_card_state);
        mQuestionTitle = mRootView.findViewById(R.id.tv_question_type);
        mQuestionTime = mRootView.findViewById(R.id.tv_timer);
        mAnswerIndicator = mRootView.findViewById(R.id.tv_answer_order);
        mAnswerCard = mRootView.findViewById(R.id.tv_answer_card);
        mPaintView = mRootView.findViewById(R.id.pv_draw);
        mPenToolBarView = mRootView.findViewById(R.id.pb_answer);
        // Created before notifyDataChanged can run below, because a standard question calls
        // mSubmit.resetSubmitState.
        mSubmit = new AnswerSubmit(getActivity(), BatchUpload.instance());
        // The button starts in the open state. Because mBaseAnswerMap is still empty,
        // setAnswerEnable has nothing to update yet.
        setButtonState(false, "提交");
        initRecyclerView();
        initPaintView();
        initListeners();
        // A missing or unparsable argument gives a null info. checkNewQuestion treats null as not
        // new, and nothing is rendered.
        if (getArguments() != null) {
            QuestionCmdBean info = GsonUtil.json2Bean(getArguments().getString(KEY_DATA), QuestionCmdBean.class);
            notifyDataChanged(info);
        }
    }

    /**
     * 初始化RecyclerView
     */

    private void initRecyclerView() {
        //答题列表
        mAnswerRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // The adapter gets the shared map and the change listener. The fragment later reads
        // answers, photos and correct-answer targets back out of that map by question id.
        mAnswerAdapter = new AnswerAdapter(mBaseAnswerMap, iRespondChangeListener);
        mAnswerRecyclerView.setAdapter(mAnswerAdapter);

        //题目图片列表
        mQuestionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mQuestionAdapter = new QuestionAdapter();
        mQuestionRecyclerView.setAdapter(mQuestionAdapter);

        //滚动吸附
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(mQuestionRecyclerView);
        // Tapping a child view of a picture row only redraws that row.
        mQuestionAdapter.setOnItemChildClickListener((adapter, view, position) -> mQuestionAdapter.notifyItemChanged(position));


        rv_student.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        studentAdapt = new StudentAdapt(mContext, answerInfoStuList, seleStuposition);
        rv_student.setAdapter(studentAdapt);
        // Selecting a classmate stores the index, moves the highlight and previews that
        // classmate's first answer image.
        studentAdapt.setOnItemClickListener((adapter, view, position) -> {
            seleStuposition = position;
            studentAdapt.setSeleStuposition(seleStuposition);
            studentAdapt.notifyDataSetChanged();
            loadSeleStuImg();
        });
        // On first setup there is no submitted question, so this call hides the classmate list and
        // preview.
        loadSeleStuImg();
        img_stu.setOnClickListener(v -> {
            // The bounds check guards against a stale index after the list has shrunk. The gallery
            // always opens at the first image.
            if (seleStuposition < answerInfoStuList.size()) {
                Gallery.with(mContext)
                        .setImages(loadImage())
                        .setPosition(0)
                        .start();
            }
        });
    }

    /**
     * Builds gallery entries from the image paths of the selected classmate's first answer, one
     * URL per path. For example, two paths give two MultiImage items. No answers or no images give
     * an empty list. The caller must make sure seleStuposition is within answerInfoStuList.
     */
    private ArrayList<MultiImage> loadImage() {
        ArrayList<MultiImage> images = new ArrayList<>();

        if (answerInfoStuList.get(seleStuposition).getAnswers().size() == 0) {
            return images;
        }


        if (answerInfoStuList.get(seleStuposition).getAnswers().get(0).getImgpaths().size() == 0) {
            return images;
        }
        List<String> imgpaths = answerInfoStuList.get(seleStuposition).getAnswers().get(0).getImgpaths();
        int j = imgpaths.size();
        for (int i = 0; i < j; i++) {
            String url = WebPathConfig.getQuestionPicUrl(answerInfoStuList.get(seleStuposition).getUserid(), imgpaths.get(i));
            images.add(new MultiImage(url));
        }
        return images;
    }

    private void loadSeleStuImg() {
        // Classmates' answers are shown only after this student has submitted the current
        // question.
        if (mQuestionCmdBean == null || !mQuestionCmdBean.isSubmitted()) {
            rv_student.setVisibility(View.GONE);
            img_stu.setVisibility(View.GONE);
            return;
        }


        rv_student.setVisibility(View.VISIBLE);

        // An index past the end of a refilled list hides the preview instead of failing.
        if (seleStuposition < answerInfoStuList.size()) {

            img_stu.setVisibility(View.VISIBLE);

            List<AnswerInfoModel.StudentBean.AnswersBean> beans = answerInfoStuList.get(seleStuposition).getAnswers();

            // With no answer or no image, the preview stays visible but nothing new is loaded. It
            // was cleared when the question changed.
            if (beans.size() == 0) {
                return;
            }

            if (beans.get(0).getImgpaths().size() == 0) {
                return;
            }

            // Only the first path of the first answer is previewed. loadImage gives the full set.
            String imgurl = beans.get(0).getImgpaths().get(0);
            String url = WebPathConfig.getQuestionPicUrl(answerInfoStuList.get(seleStuposition).getUserid(), imgurl);
            Glide.with(mContext)
                    .load(url)
                    .error(R.mipmap.img_failed)
                    .into(img_stu);
        } else {
            img_stu.setVisibility(View.GONE);
        }
    }

    /**
     * Links the toolbar to the drawing view. Pen and eraser taps need no handling here, while
     * undo, clear and screenshot are forwarded.
     */
    private void initPaintView() {
        mPaintView.bindPenBarView(mPenToolBarView);
        mPenToolBarView.setPenToolBarListener(new PenToolBarView.PenToolBarListener() {
            @Override
            public void onPenClick(String colorMode, int sizeMode) {

            }

            @Override
            public void onEraserClick() {

            }

            @Override
            public void onUndoClick() {
                mPaintView.undo();
            }

            @Override
            public void onClearClick() {
                mPaintView.clearCanvas();
            }

            @Override
            public void onScreenShotClick() {
                saveImage();
            }
        });
    }


    /**
     * 注册事件
     */
    private void initListeners() {
        mBtnSubmit.setOnClickListener(this);
        ll_group.setOnClickListener(this);
        // The quick-answer button is ignored once the question is submitted or ended. Otherwise
        // onSubmitClick sends a quick answer straight to submitAnswerResult with no confirm
        // dialog, and the answered state is shown at once, without waiting for the upload
        // callback.
        mQuickQuestionView.setOnQuickButtonListener(new QuickQuestionView.OnQuickButtonListener() {
            @Override
            public void onQuickButtonClick() {
                if (mQuestionCmdBean.isEndSubmit() || mQuestionCmdBean.isSubmitted()) {
                    return;
                }

                onSubmitClick();
                mQuickQuestionView.showHaveQuicked(mQuestionCmdBean.picUrls != null && mQuestionCmdBean.picUrls.size() > 0);
            }

            @Override
            public void onShowContentClick() {

            }
        });

        mLlAnswerCardSwitch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Submit taps are refused with a toast once the question is submitted or ended.
        // submitAnswerResult repeats these checks for the dialog and quick paths.
        if (v.getId() == R.id.btn_submit) {
            // With no question shown yet there is nothing to submit.
            if (mQuestionCmdBean == null) {
                return;
            }
            if (mQuestionCmdBean.isSubmitted()) {
                ToastUtil.showToast("已提交,不需要重复提交!");
                return;
            }
            if (mQuestionCmdBean.isEndSubmit()) {
                ToastUtil.showToast("已经结束答题,无法继续作答哦!");
                return;
            }
            onSubmitClick();
        } else if (v.getId() == R.id.ll_card_switch) {
            // A visible panel collapses (state 1) and a hidden one expands (state 0).
            switchCardShow(mFlRightLayout.getVisibility() == View.VISIBLE ? 1 : 0);
        } else if (v.getId() == R.id.ll_group) {
            if (groupSelectDialog == null) return;
            // The arrow flips while the dialog is open. The dismiss listener set in
            // initGroupDialog turns it back.
            iv_group.setRotation(180);
            groupSelectDialog.show();
        }
    }

    // 0: 展开答题面板, 1: 收起答题面板, 2: 隐藏答题面板切换
    private void switchCardShow(int state) {
        // Every part is hidden first and then each state re-shows only its own views. Any state
        // other than 0, 1 or 2 leaves all of them hidden. Leaving the expanded state also hides
        // the soft keyboard.
        if (state != 0) {
            hideSoftInput();
        }
        mFlRightLayout.setVisibility(View.GONE);
        mAnswerCard.setVisibility(View.GONE);
        mAnswerIndicator.setVisibility(View.GONE);
        switch (state) {
            case 0:
                mLlAnswerCardSwitch.setVisibility(View.VISIBLE);
                iv_card_state.setRotation(0);
                mFlRightLayout.setVisibility(View.VISIBLE);
                // Touchability of every answer view is re-applied 100 ms later through mHandler,
                // not immediately.
                mHandler.postDelayed(this::setAnswerEnable, 100);
                break;
            case 1:
                iv_card_state.setRotation(180);
                mLlAnswerCardSwitch.setVisibility(View.VISIBLE);
                mAnswerCard.setVisibility(View.VISIBLE);
                mAnswerIndicator.setVisibility(View.VISIBLE);
                break;
            case 2:
                mLlAnswerCardSwitch.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Hiding also clears the strokes, so a later question starts with a blank canvas. INVISIBLE
     * rather than GONE keeps the view's layout space.
     */
    private void showPaintView(boolean bShow) {
        if (bShow) {
            mPaintView.setVisibility(View.VISIBLE);
            mPenToolBarView.setVisibility(View.VISIBLE);
            mPenToolBarView.setValidate(true);
        } else {
            mPaintView.clearCanvas();
            mPaintView.setVisibility(View.INVISIBLE);
            mPenToolBarView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 业务逻辑
     */
    public void notifyDataChanged(QuestionCmdBean info) {
        LogUtils.iTag(TAG, "notifyDataChanged");
        boolean isNewQues = checkNewQuestion(info);
        if (isNewQues) {
            // A new question from the same sender with the same group count keeps the group picked
            // before. For example, old and new both have stugroup 4 and the same senderid, so the
            // old groupIndex is copied. A stugroup of -1 means no groups and is never copied.
            if (info != null && mQuestionCmdBean != null
                    && info.stugroup != -1 && info.stugroup == mQuestionCmdBean.stugroup
                    && TextUtils.equals(info.senderid, mQuestionCmdBean.senderid)) {
                info.groupIndex = mQuestionCmdBean.groupIndex;
            }
            mQuestionCmdBean = info;
            // checkNewQuestion returns true only for a non-null info, so this never throws here.
            currInteractionType = getInteractionType(Objects.requireNonNull(mQuestionCmdBean));
            // Classmate answers belong to the previous question and are dropped along with the
            // preview.
            answerInfoStuList.clear();
            if (studentAdapt != null) {
                studentAdapt.notifyDataSetChanged();
            }
            img_stu.setImageResource(0);
            img_stu.setVisibility(View.GONE);
        }

        if (mQuestionCmdBean != null) {
            QuestionHelper.getInstance().updateCurrentInfo(mQuestionCmdBean);
            // Numbers questions within a question group: each question whose quesgroup equals the
            // previous one's gets the previous gnumorder plus 1. For example, quesgroups 1,1,1,2
            // with the first at g give g, g+1, g+2, and the fourth keeps its own value. Running
            // this again on the cached bean gives the same numbers.
            for (int i = 0; i < mQuestionCmdBean.questions.size(); i++) {
                if (i > 0) {
                    AnswerViewInfo viewinfolast = mQuestionCmdBean.questions.get(i - 1);
                    AnswerViewInfo viewinfo = mQuestionCmdBean.questions.get(i);
                    if (viewinfo.getQuesgroup() == viewinfolast.getQuesgroup()) {
                        viewinfo.setGnumorder(viewinfolast.getGnumorder() + 1);
                    }
                }
            }
            mQuestionController = new QuestionController(mQuestionCmdBean);
            // Views of the previous render are dropped so getSubmitJson and the correct-answer
            // lookups only see the views of the current list.
            mBaseAnswerMap.clear();
            refreshQuestion();
        }
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // Forces sensor landscape each time the fragment becomes visible.
        Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * 设置时间
     */

    private void setQuestionTime(long millis) {
        // Negative spans, for example when the submit time precedes the local creation time, are
        // shown as zero.
        if (millis < 0) {
            millis = 0;
        }
        String curTime = String.format("%s:%s", TimeUtils.getMinutes(millis), TimeUtils.getSeconds(millis));
        mQuestionTime.setText(curTime);
        // The raw milliseconds are kept in the tag. getSubmitJson reads them back and sends whole
        // seconds, so a tag of 75900 is sent as "75".
        mQuestionTime.setTag(millis);
    }

    /**
     * 按钮状态显示
     */
    private void setButtonState(boolean end, String text) {
        if (end) {
            ll_group.setEnabled(false);
            ll_group.setBackgroundResource(R.drawable.bg_commit_end);
            mBtnSubmit.setBackgroundResource(R.drawable.bg_commit_end);
        } else {
            ll_group.setEnabled(true);
            ll_group.setBackgroundResource(R.drawable.bg_commit);
            mBtnSubmit.setBackgroundResource(R.drawable.bg_commit);
        }
        if (!TextUtils.isEmpty(text)) {
            mBtnSubmit.setText(text);
        }
        setAnswerEnable();
    }

    /**
     * Each answer view decides from the command itself whether it can still be edited.
     */
    private void setAnswerEnable() {
        if (mBaseAnswerMap != null) {
            for (Map.Entry<String, BaseRespondView> entry : mBaseAnswerMap.entrySet()) {
                entry.getValue().setTouchable(mQuestionCmdBean);
            }
        }
    }

    /**
     * Needs mQuestionCmdBean and currInteractionType set by notifyDataChanged. Auto download is
     * switched off first, and only the Share branch turns it back on for the sender.
     */
    private void refreshQuestion() {
        mQuestionAdapter.setAutoDownload(mQuestionCmdBean.senderid, false);
        mQuickQuestionView.hide();
        mRandomQuestionView.hide();
        boolean showContent = mQuestionCmdBean.picUrls != null && !mQuestionCmdBean.picUrls.isEmpty();
        if (showContent) {//有图片
            mQuestionAdapter.replaceData(mQuestionCmdBean.picUrls);
        } else {
            mQuestionAdapter.replaceData(new ArrayList<>());
            LogUtils.eTag(TAG, "题面列表为空！");
        }
        switch (currInteractionType) {
            case QuickAnswer: {
                mPaintView.clearCanvas();
                // A quick question has four displays: answered, ended, open with question
                // pictures, and open without pictures.
                if (mQuestionCmdBean.isSubmitted() || mQuestionCmdBean.isEndSubmit()) {
                    if (mQuestionCmdBean.isSubmitted()) {
                        mQuickQuestionView.showHaveQuicked(showContent);
                    } else {
                        mQuickQuestionView.showQuickEnd();
                    }
                } else {
                    if (showContent) {
                        mQuickQuestionView.showHasContent();
                    } else {
                        mQuickQuestionView.showNoContent();
                    }
                }

                // The answer card and its toggle are not used for quick answers, and the drawing
                // layer appears only when there are pictures to mark up.
                switchCardShow(2);
                showPaintView(showContent);
                break;
            }
            case Share: {
                // Sharing closes the video player and stops its service, then enables automatic
                // picture download for the sender. The drawing layer is always shown for sharing.
                PlayerActivity.closePlayerActivity();
                ServiceUtils.stopService(PlayerService.class);
                mQuestionAdapter.setAutoDownload(mQuestionCmdBean.senderid, true);
                switchCardShow(2);
                showPaintView(true);
                break;
            }
            case Rand: {
                switchCardShow(2);
                // The random-pick animation runs only while the question is still open.
                if (!(mQuestionCmdBean.isSubmitted() || mQuestionCmdBean.isEndSubmit())) {
                    mRandomQuestionView.startRand();
                }
                showPaintView(showContent);
                break;
            }
            case RandEnd: {
                switchCardShow(2);
                // A random pick result ends the question for this student. It is saved, the end is
                // broadcast as event ENDSUBMIT, and the helper's flag is set, just as when the end
                // arrives as an event.
                if (!TextUtils.isEmpty(mQuestionCmdBean.randResult)) {
                    mRandomQuestionView.showResult(mQuestionCmdBean.randResult, showContent);
                    QuestionHelper.getInstance().saveEndSubmit(mQuestionCmdBean.workid);
                    EventBus.getDefault().post(new AnswerEvent(AnswerEvent.ENDSUBMIT, mQuestionCmdBean.workid));
                    QuestionHelper.getInstance().setIsEndSubmit(true);
                }
                showPaintView(showContent);
                break;
            }
            // H5 questions get only the picture list set above and the common updateUI.
            case H5: {

                break;
            }
            // Standard question list: shows the questions, announces CANSUBMIT for this workid,
            // starts a new answer id and submit state, expands the answer panel and hides drawing.
            default: {
                hideSoftInput();
                mAnswerRecyclerView.removeAllViews();
                mAnswerAdapter.replaceData(mQuestionCmdBean.questions);
                EventBus.getDefault().post(new AnswerEvent(AnswerEvent.CANSUBMIT, mQuestionCmdBean.workid));
                mAnswerId = UUID.randomUUID().toString();
                mSubmit.resetSubmitState();
                switchCardShow(0);
                showPaintView(false);
                break;
            }
        }
        updateUI();
    }

    /**
     * Reuses the dialog with the new group count. The click listener is installed again each time
     * so it always writes into the current mQuestionCmdBean. Picking a group updates the label and
     * counter and saves the answers through QuestionHelper, but it does not submit.
     */
    private void initGroupDialog(int size) {
        if (groupSelectDialog == null) {
            groupSelectDialog = new GroupSelectDialog(mContext, size);
        } else {
            groupSelectDialog.setSize(size);
        }
        groupSelectDialog.setOnBtnClickListener((groupIndex, bean) -> {
            groupSelectDialog.dismiss();
            mQuestionCmdBean.groupIndex = groupIndex;
            tv_group.setText(bean.getGroupName());
            updateAnswerIndicator();
            QuestionHelper.getInstance().saveQuestionsAnswer(mQuestionCmdBean);
        });
        groupSelectDialog.setOnDismissListener(dialog -> iv_group.setRotation(0));
    }

    private void updateUI() {
        // Dialogs of the previous render are closed before group state is rebuilt.
        mQuestionTitle.setText(mQuestionCmdBean.questionTypeBean.toZhString());
        updateAnswerIndicator();
        if (commitDialog != null && commitDialog.isShowing()) {
            commitDialog.dismiss();
        }
        if (groupSelectDialog != null) {
            groupSelectDialog.dismiss();
        }
        if (mQuestionCmdBean == null) return;
        // A stugroup of -1 means the question has no groups. The dialog is then emptied and its
        // selection cleared.
        if (mQuestionCmdBean.stugroup == -1) {
            ll_group.setVisibility(View.GONE);
            tv_group.setText("选择小组");
            if (groupSelectDialog != null) {
                groupSelectDialog.setSize(0);
                groupSelectDialog.setSelectIndex(-1);
            }
        } else {
            ll_group.setVisibility(View.VISIBLE);
            int lastSize = 0;
            int lastIndex = -1;
            if (groupSelectDialog != null) {
                lastSize = groupSelectDialog.getSize();
                lastIndex = groupSelectDialog.getSelectIndex();
            }
            initGroupDialog(mQuestionCmdBean.stugroup);
            int currentIndex = mQuestionCmdBean.groupIndex;
            // With no group chosen yet, the last dialog selection is kept if the old group count
            // does not exceed the new one, so the index is still valid. For example, last size 4
            // with index 2 and new stugroup 5 keeps 2, while last size 6 leaves -1.
            if (currentIndex == -1 && lastSize <= mQuestionCmdBean.stugroup) {
                currentIndex = lastIndex;
            }
            tv_group.setText(GroupHelper.getSelectGroupName(GroupHelper.getGroupData(mQuestionCmdBean.stugroup), currentIndex));
            groupSelectDialog.setSelectIndex(currentIndex);
            // While the question is open, the group dialog pops up by itself so a group is chosen
            // before answering.
            if (!(mQuestionCmdBean.isSubmitted() || mQuestionCmdBean.isEndSubmit())) {
                groupSelectDialog.show();
            }
        }
        // Submitted and ended questions show a fixed time: submit time minus local creation time.
        if (mQuestionCmdBean.isSubmitted()) {
            setQuestionTime(mQuestionCmdBean.getSubmitAnswerTime() - mQuestionCmdBean.createdLocalTime);
        } else if (mQuestionCmdBean.isEndSubmit()) {
            setQuestionTime(mQuestionCmdBean.getSubmitAnswerTime() - mQuestionCmdBean.createdLocalTime);
        } else {
            // An open question resumes counting from whole seconds since local creation. For
            // example, created 12,500 ms ago starts at 12. A future creation time gives a negative
            // value, which is clamped to 0.
            long spaceTime = (System.currentTimeMillis() - mQuestionCmdBean.createdLocalTime);
            spaceTime = spaceTime / 1000 >= 0 ? spaceTime / 1000 : 0;
            plusTimer.startTimer(1000, timeListener, (int) spaceTime);
        }
    }

    /**
     * Started by updateUI for an open question. It is stopped on submit, end, CLOSE, CLOSESHARE,
     * resume after end and destroy, and its ticks go to timeListener.
     */
    private CountPlusTimer plusTimer = new CountPlusTimer();

    /**
     * Recomputes the submit info to count answers: done equals total minus unanswered. For
     * example, 5 questions with 2 unanswered show "3/5" and a submit label with 3/5. Ended or
     * submitted states replace the label. A null result leaves everything unchanged.
     */
    private void updateAnswerIndicator() {
        submitInfo = getSubmitJson(mAnswerId, mQuestionCmdBean.workid);
        if (submitInfo != null) {
            int sum = submitInfo.mQuestionTotalNum;
            int haveDone = sum - submitInfo.mNotAnswerCount;
            mAnswerIndicator.setText(String.format("%s/%s", haveDone, sum));
            if (mQuestionCmdBean.isEndSubmit()) {
                setButtonState(true, "已结束");
            } else if (!mQuestionCmdBean.isSubmitted()) {
                setButtonState(false, "提交(" + haveDone + "/" + sum + ")");
            } else {
                setButtonState(true, "已提交");
            }
        }
    }

    /**
     * The container is captured on the calling thread. On the io scheduler the drawing strokes are
     * painted over that bitmap and the result is written as a jpg in the screenshot directory,
     * named by the current milliseconds. The bitmap is recycled, and the note is then recorded
     * back on the main thread. A request made while a save is still running is ignored.
     */
    private void saveImage() {
        if (disposable != null && !disposable.isDisposed()) {
            return;
        }
        disposable = Observable.just(BitmapUtils.getCacheBitmapFromView(mContainerLinearLayout))
                .observeOn(Schedulers.io())
                .map(bitmap -> {
                    String dir = DirPath.getShootScreenDir();
                    String name = dir + System.currentTimeMillis() + ".jpg";
                    Canvas canvas = new Canvas(bitmap);
                    mPaintView.drawToCanvas(canvas, false);
                    boolean saved = BitmapUtils.saveFile(bitmap, name);
                    bitmap.recycle();
                    // A file that could not be written goes to the error callback.
                    if (!saved) {
                        // Throwing here sends the chain to the error callback, which shows the
                        // failure toast.
                        throw new IOException("截图保存失败");
                    }
                    return name;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                })
                .subscribe(s -> {
                    if (!TextUtils.isEmpty(s)) {
                        boolean isSuccess = saveToDB(s);
                        if (isSuccess) {
                            ToastUtil.success("截图已保存至学习-学习笔记");
                        } else {
                            ToastUtil.success("截图保存失败，请重新尝试");
                        }
                    }
                }, throwable -> ToastUtil.error("截图保存失败，请重新尝试"));
    }

    /**
     * Records the screenshot path as a class note with the current user, time, teacher and
     * interaction details taken from ClassRoomGlobal. The result is whatever note.save reports.
     */
    private boolean saveToDB(String path) {
        ClassNote note = new ClassNote();
        note.setLocalPath(path);
        note.setStuId(UserHelper.getUId());
        note.setTimestamp(System.currentTimeMillis());
        note.setTeaId(ClassRoomGlobal.getInstance().getTeaId());
        note.setTeaName(ClassRoomGlobal.getInstance().getTeaName());
        note.setClassId(ClassRoomGlobal.getInstance().getInClassTime());
        note.setInteractiveId(ClassRoomGlobal.getInstance().getInteractiveId());
        return note.save();
    }

    @Override
    public void onResume() {
        // Re-applies the ended state when the fragment comes back: button, quick-answer display,
        // timer and confirm dialog.
        if (mQuestionCmdBean != null && mQuestionCmdBean.isEndSubmit()) {
            setButtonState(true, "已结束");
            if (mQuestionCmdBean.questionTypeBean == QuestionTypeBean.quick) {
                mQuickQuestionView.showQuickEnd();
            }
            plusTimer.stopTimer();
            if (commitDialog != null && commitDialog.isShowing()) {
                commitDialog.dismiss();
            }
        }
        super.onResume();
    }

    /**
     * Event CLOSESHARE stops the timer whatever the workid. All other events are checked against the
     * current question's workid.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void subscribeAnswerEvent(AnswerEvent event) {
        // CLOSESHARE is handled before the workid check because it carries no relation to the
        // current question.
        if (event.mState == AnswerEvent.CLOSESHARE) {
            plusTimer.stopTimer();
            return;
        }
        // Events without a workid, before any question, or for another question are dropped.
        if (TextUtils.isEmpty(event.workid) || mQuestionCmdBean == null
                || !event.workid.equals(mQuestionCmdBean.workid)) {
            return;
        }
        // Event CLOSE ends the current interaction, updates its panel, then returns to the class
        // screen and reopens the player if there is player data.
        if (event.mState == AnswerEvent.CLOSE) {
            boolean showContent = mQuestionCmdBean.picUrls != null && !mQuestionCmdBean.picUrls.isEmpty();
            switch (mQuestionCmdBean.questionTypeBean) {
                case quick: {
                    mQuickQuestionView.showQuickEnd();
                    mQuestionCmdBean.setEndSubmit(true);
                    plusTimer.stopTimer();
                    break;
                }
                // Closing a random pick ends it, saves the end, and broadcasts ENDSUBMIT. This
                // fragment is itself subscribed, so it also receives that ENDSUBMIT and applies
                // the ended button state.
                case rand: {

                    mRandomQuestionView.showResultEnd(showContent);
                    mQuestionCmdBean.setEndSubmit(true);
                    plusTimer.stopTimer();

                    QuestionHelper.getInstance().saveEndSubmit(mQuestionCmdBean.workid);
                    EventBus.getDefault().post(new AnswerEvent(AnswerEvent.ENDSUBMIT, mQuestionCmdBean.workid));
                    QuestionHelper.getInstance().setIsEndSubmit(true);

                    break;
                }
                case randEnd: {
                    // The result is redrawn only when the random panel is not in its mini display.
                    if (!mRandomQuestionView.isShowMini()) {
                        mRandomQuestionView.showResult(mQuestionCmdBean.randResult, showContent);
                    }
                    mQuestionCmdBean.setEndSubmit(true);
                    plusTimer.stopTimer();
                    break;
                }
                default:
                    break;
            }
            toPlayer();
        } else if (event.mState == AnswerEvent.SETWORK) {
            // Event SETWORK shows the correct answers sent with the event. A question id with no
            // matching view is skipped.
            if (mBaseAnswerMap == null || event.getCmdBean() == null || event.getCmdBean().questions == null) {
                return;
            }
            LogUtils.iTag(TAG, "setCorrectAnswer");
            List<AnswerViewInfo> answerViewInfos = event.getCmdBean().questions;
            for (AnswerViewInfo answerViewInfo : answerViewInfos) {
                BaseRespondView baseRespondView = mBaseAnswerMap.get(answerViewInfo.quesid);
                if (baseRespondView != null) {
                    baseRespondView.setCorrectAnswer(answerViewInfo);
                }
            }

        } else {
            // Both ENDSUBMIT and the reopen path close the soft keyboard before the button state
            // changes.
            hideSoftInput();
            // Event ENDSUBMIT ends answering and shows the correct answers from the cached command. Any
            // other state here reopens answering.
            if (event.mState == AnswerEvent.ENDSUBMIT) {
                mQuestionCmdBean.setEndSubmit(true);
                if (mBaseAnswerMap != null) {
                    LogUtils.iTag(TAG, "setCorrectAnswer");
                    List<AnswerViewInfo> answerViewInfos = mQuestionCmdBean.questions;
                    for (AnswerViewInfo answerViewInfo : answerViewInfos) {
                        BaseRespondView baseRespondView = mBaseAnswerMap.get(answerViewInfo.quesid);
                        if (baseRespondView != null) {
                            baseRespondView.setCorrectAnswer(answerViewInfo);
                        }
                    }
                }
            } else {
                mQuestionCmdBean.setEndSubmit(false);
            }

            // After the flag is set, the button and panels follow it: ended, otherwise submitted,
            // otherwise open with a plain submit label.
            if (mQuestionCmdBean.isEndSubmit()) {
                setButtonState(true, "已结束");
                if (mQuestionCmdBean.questionTypeBean == QuestionTypeBean.quick) {
                    mQuickQuestionView.showQuickEnd();
                }
                if (mQuestionCmdBean.questionTypeBean == QuestionTypeBean.randEnd) {
                    // A random-pick result is shown again only when one was received.
                    if (!TextUtils.isEmpty(mQuestionCmdBean.randResult)) {
                        boolean showContent = mQuestionCmdBean.picUrls != null && mQuestionCmdBean.picUrls.size() > 0;
                        mRandomQuestionView.showResult(mQuestionCmdBean.randResult, showContent);
                    }
                }
                plusTimer.stopTimer();
                if (commitDialog != null && commitDialog.isShowing()) {
                    commitDialog.dismiss();
                }
            } else if (mQuestionCmdBean.isSubmitted()) {
                setButtonState(true, "已提交");
            } else {
                setButtonState(false, "提交");
            }
        }
    }

    /**
     * Returns to InClassActivity first. If ClassRoomGlobal holds player data and the player is not
     * already on top, the player is reopened from the top activity.
     */
    private void toPlayer() {
        LogUtils.eTag(TAG, "指令 toPlayer");
        ActivityUtils.finishToActivity(InClassActivity.class, false, true);
        if (TextUtils.isEmpty(ClassRoomGlobal.getInstance().getPlayerData())) {
            return;
        }
        if (ActivityUtils.isTopActivity(PlayerActivity.class)) {
            return;
        }
        PlayerActivity.startPlayerActivity(ActivityUtils.getTopActivity(), ClassRoomGlobal.getInstance().getPlayerData(), false);
    }

    private StudentAdapt studentAdapt;
    /**
     * Created in initView and shared with StudentAdapt. It is cleared and refilled in place so the
     * adapter keeps seeing the same list object.
     */
    private List<AnswerInfoModel.StudentBean> answerInfoStuList;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void subscribeQuesStudentListEvent(QuesStudentListEvent quesStudentListEvent) {
        // Before any question, or when lookEachOther is 0, other students' answers are ignored.
        if (mQuestionCmdBean == null || mQuestionCmdBean.lookEachOther == 0) {
            return;
        }
        AnswerInfoModel answerInfoModel = GsonUtil.json2Bean(quesStudentListEvent.args, AnswerInfoModel.class);
        // requireNonNull throws if the event payload cannot be parsed. Lists for other questions
        // are ignored, and the selected index is kept across the refill.
        if (TextUtils.equals(Objects.requireNonNull(answerInfoModel).getWorkid(), mQuestionCmdBean.workid)) {
            answerInfoStuList.clear();
            answerInfoStuList.addAll(answerInfoModel.getAnswers());
            studentAdapt.setSeleStuposition(seleStuposition);
            studentAdapt.notifyDataSetChanged();
            loadSeleStuImg();
        }
    }

    /**
     * Quick, share and random types submit at once with no checks. Standard questions need at
     * least one answer, a chosen group when grouped, and a confirmation. For example, 5 questions
     * with 5 unanswered only show a toast, and with 2 unanswered the confirmation warns about
     * unfinished items.
     */
    private void onSubmitClick() {
        submitInfo = getSubmitJson(mAnswerId, mQuestionCmdBean.workid);
        Log.i(TAG, "result = " + submitInfo.mSubmitJson.toString());

        if (currInteractionType == InteractionType.QuickAnswer || currInteractionType == InteractionType.Share
                || currInteractionType == InteractionType.RandEnd || currInteractionType == InteractionType.Rand) {
            submitAnswerResult(submitInfo.mSubmitJson, mNsUploadFiles);
        } else {
            if (submitInfo.mNotAnswerCount == submitInfo.mQuestionTotalNum) {
                if (currInteractionType == InteractionType.SubjectAnswerWithShot) {
                    ToastUtil.showToast("请将批注内容截图后再提交!");
                } else {
                    ToastUtil.showToast("请先答题后再提交!");
                }
                return;
            }
            int groupIndex = mQuestionCmdBean.groupIndex;
            int stuGroupSize = mQuestionCmdBean.stugroup;
            // For a grouped question with no group chosen, the group dialog is shown instead. The
            // student must tap submit again after picking a group.
            if (stuGroupSize != -1 && groupIndex == -1) {
                if (groupSelectDialog == null) {
                    initGroupDialog(mQuestionCmdBean.stugroup);
                }
                groupSelectDialog.setSize(stuGroupSize);
                groupSelectDialog.setSelectIndex(groupIndex);
                groupSelectDialog.show();
                return;
            }
            if (submitInfo.mNotAnswerCount != 0) {
                commitDialogShow("你还有未完成的题，确认提交？");
            } else {
                commitDialogShow("提交后不可修改，确定提交吗？");
            }
        }
    }

    /**
     * Builds a new dialog for each call. Confirming submits the submitInfo and photos from the
     * last getSubmitJson call, which is not recomputed at confirm time.
     */
    private void commitDialogShow(String s) {
        commitDialog = new CommonDialog.Builder(this.getContext())
                .setTitle(s)
                .setConfirm("确认提交")
                .setCancel("暂不提交")
                .setListener(new CommonDialog.DialogClickListener() {
                    @Override
                    public void onConfirmClick() {
                        submitAnswerResult(submitInfo.mSubmitJson, mNsUploadFiles);
                    }

                    @Override
                    public void onCancelClick() {

                    }
                })
                .show();
    }

    /**
     * The last computed submit info. It is overwritten by updateAnswerIndicator on each answer
     * change and by onSubmitClick.
     */
    private SubmitInfo submitInfo = null;

    //获取答案json，图片路径
    @Nullable
    private SubmitInfo getSubmitJson(String answerId, String workId) {
        mNsUploadFiles = getAnswerPhotoInfos();
        long spaceTime = 0;
        if (mQuestionTime.getTag() != null) {
            spaceTime = (long) mQuestionTime.getTag();
        }
        return mQuestionController.getSubmitJson(mBaseAnswerMap, answerId, workId, String.valueOf((int) (spaceTime / 1000)), mQuestionCmdBean.groupIndex);
    }

    private List<NsUploadFile> getAnswerPhotoInfos() {
        // Concatenates the photos of every answer view in map order. Views with no result or no
        // photos add nothing.
        List<NsUploadFile> photos = new ArrayList<>();
        if (mBaseAnswerMap != null) {
            for (BaseRespondView baseAnswerView : mBaseAnswerMap.values()) {
                if (baseAnswerView != null) {
                    AnswerResultInfo resultInfo = baseAnswerView.getRespondResult();
                    if (resultInfo != null) {
                        if (resultInfo.photos != null && resultInfo.photos.size() > 0) {
                            photos.addAll(resultInfo.photos);
                        }
                    }
                }
            }
        }
        return photos;
    }


    /**
     * 作答结果提交
     */
    private void submitAnswerResult(JSONObject submitJson, List<NsUploadFile> nsUploadFiles) {
        // Repeats the submitted and ended guards because the confirm dialog and quick button also
        // reach here.
        if (mQuestionCmdBean.isSubmitted()) {
            ToastUtil.showToast("已提交,不需要重复提交!");
            return;
        } else if (mQuestionCmdBean.isEndSubmit()) {
            ToastUtil.showToast("已经结束答题,无法继续作答哦!");
            return;
        }
        // The timer stops before the upload so the shown time matches the submitted one.
        plusTimer.stopTimer();
        // The callback passed to AnswerSubmit records the submission through QuestionHelper, locks
        // the button and re-evaluates the classmate view, which appears once the command reports
        // submitted. The fast-submit types log instead of showing a success toast.
        mSubmit.execute(submitJson, nsUploadFiles, () -> {
            QuestionHelper.getInstance().saveSubmitted(mQuestionCmdBean);
            hideSoftInput();
            setButtonState(true, "已提交");
            if (currInteractionType == InteractionType.QuickAnswer || currInteractionType == InteractionType.Share
                    || currInteractionType == InteractionType.RandEnd || currInteractionType == InteractionType.Rand) {
                LogUtils.iTag(TAG, "提交失败");
            } else {
                ToastUtil.showToast("提交成功");
            }
            loadSeleStuImg();
        });
    }

    /**
     * A null command or empty workid is never new. Otherwise it is new when nothing is cached or
     * the workid differs. For example, cached workid A with incoming A gives false, and incoming B
     * gives true.
     */
    private boolean checkNewQuestion(QuestionCmdBean info) {
        if (info == null || TextUtils.isEmpty(info.workid)) {
            LogUtils.iTag(TAG, "question cmd info =" + info);
            return false;
        }
        LogUtils.iTag(TAG, "question = " + GsonUtil.jsonCreate(info));
        return mQuestionCmdBean == null || !info.workid.equals(mQuestionCmdBean.workid);
    }

    /**
     * Checks run in order and the first match wins. Share, rand, randEnd and quick come from the
     * type field. A single subject question whose stype is not "normal" becomes
     * SubjectAnswerWithShot. The H5 check reads mQuestionCmdBean, which the caller has just set to
     * this same info. Anything else is None and shows as the standard question list.
     */
    private InteractionType getInteractionType(QuestionCmdBean info) {
        InteractionType interactionType = InteractionType.None;
        if (info.questionTypeBean == QuestionTypeBean.share) {
            interactionType = InteractionType.Share;
        } else if (info.questionTypeBean == QuestionTypeBean.rand) {
            interactionType = InteractionType.Rand;
        } else if (info.questionTypeBean == QuestionTypeBean.randEnd) {
            interactionType = InteractionType.RandEnd;
        } else if (info.questionTypeBean == QuestionTypeBean.quick) {
            interactionType = InteractionType.QuickAnswer;
        } else if (info.questions.size() == 1 && info.questions.get(0).questype.equals(QuestionTypeBean.subject)
                && !"normal".equals(info.questions.get(0).stype)) {
            interactionType = InteractionType.SubjectAnswerWithShot;
        } else if (info.h5Url != null && !mQuestionCmdBean.h5Url.isEmpty()) {
            interactionType = InteractionType.H5;
        }
        return interactionType;
    }

    /**
     * Bound to the thread that creates the fragment and used for the delayed setAnswerEnable in
     * switchCardShow.
     */
    private Handler mHandler = new Handler();

    /**
     * Ticks arrive in seconds and are shown in milliseconds. For example, 90 becomes 90000, which
     * is also what getSubmitJson reads back from the tag.
     */
    private CountPlusTimer.ITimePlusListener timeListener = time -> setQuestionTime(time * 1000);

    /**
     * Runs whenever an answer view reports a change. It refreshes the done/total counter and saves
     * the current answers through QuestionHelper, and does nothing before a question exists.
     */
    private IRespondChangeListener iRespondChangeListener = new IRespondChangeListener() {
        @Override
        public void onRespondChanged() {
            if (mQuestionCmdBean != null) {
                updateAnswerIndicator();
                QuestionHelper.getInstance().saveQuestionsAnswer(mQuestionCmdBean);
            }
        }
    };
}
