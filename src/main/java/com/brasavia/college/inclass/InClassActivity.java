/*
 * Runs the full-screen classroom interaction screen, which hosts InClassFragment and, on request,
 * the answer screen. initView registers for EventBus events and lock changes, and onDestroy undoes
 * both. onResume fills in the teacher title, avatar and real name, then resumes the command queue
 * dispatcher. Lock changes from LockScreenManager show a lock or unlock dialog, and while locked
 * the back key is refused unless a cast is live. A SwitchTabEvent tagged for AnswerFragment clears
 * the lock and shows answers in landscape. Leaving goes through a confirm dialog that tears down
 * the connection.
 */
package com.brasavia.college.inclass;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavia.college.R;
import com.brasavia.college.inclass.fragment.AnswerFragment;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.college.main.classroom.interactive.command.CmdQueueDispatcher;
import com.brasavia.college.main.classroom.interactive.connect.NsConnectHelper;
import com.brasavia.college.main.classroom.interactive.event.ControlEvent;
import com.brasavia.college.main.classroom.interactive.event.SwitchTabEvent;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.GsonUtil;
import com.brasavia.lib_common.utils.ImageLoader;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.lib_design.base.BaseActivity;
import com.brasavia.lib_design.widget.CommonDialog;
import com.brasavia.rtsp.LockScreenDialog;
import com.brasavia.rtsp.LockScreenManager;
import com.brasavia.rtsp.RealCastService;
import com.rxjava.rxlife.RxLife;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class InClassActivity extends BaseActivity implements LockScreenManager.IOnLockChangeListener {
    public static String TAG = InClassActivity.class.getSimpleName();
    private CommonDialog dialog;
    private TextView mTvTitle;
    private TextView mTvName;
    private LockScreenDialog mLockScreenDialog;
    private ImageView mIvHead;


    /**
     * Passes no extras; the screen reads the teacher and user data it shows from ClassRoomGlobal
     * and UserHelper.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, InClassActivity.class);
        context.startActivity(intent);
    }

    /**
     * Keeps at most one lock dialog open. A request for the type already shown returns early, so
     * repeated notifications don't stack dialogs; a different type dismisses the old one first.
     * Example: with LOCK showing, LOCK again does nothing and UNLOCK replaces it.
     */
    private void showDialog(LockScreenDialog.LockType type) {
        if (mLockScreenDialog != null) {
            if (mLockScreenDialog.getLockType() == type) return;
            mLockScreenDialog.dismiss();
        }
        mLockScreenDialog = new LockScreenDialog(this, type);
        mLockScreenDialog.show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_in_class;
    }

    @Override
    protected void initView() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // EventBus throws if one subscriber registers twice, so the check guards a repeated
        // initView.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Paired with the removal in onDestroy, so the manager stops calling back into this
        // activity once it is gone.
        LockScreenManager.getInstance().addOnLockChangeListener(this);
        mTvTitle = findViewById(R.id.tv_in_class_title);
        mTvName = findViewById(R.id.tv_username);
        mIvHead = findViewById(R.id.iv_head);
        // Loads the root fragment only when none exists yet, for example after recreation, so a
        // second copy is not stacked.
        if (findFragment(InClassFragment.class) == null) {
            loadRootFragment(R.id.fragment_content, new InClassFragment());
            LogUtils.iTag(TAG, "initView 初始化SupportFragment");
        }
        LogUtils.iTag(TAG, "initView");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty name leaves the title as it was; a later START_CLASS event can still set it.
        String teachName = ClassRoomGlobal.getInstance().getTeaName();
        if (!TextUtils.isEmpty(teachName)) {
            mTvTitle.setText(String.format("授课老师:%s", teachName));
        }
        ImageLoader.circleLoad(mIvHead, UserHelper.getAvatar());
        mTvName.setText(UserHelper.getRealname());
        CmdQueueDispatcher.instance().resume();
    }

    @Override
    public void onBackPressedSupport() {
        LogUtils.iTag(TAG, "onBackPressedSupport");
        // Back is refused only while locked with no live cast; during a live cast it falls through
        // to the leave dialog even when locked.
        if (LockScreenManager.getInstance().isLock()&&!RealCastService.isLive()) {
            LogUtils.iTag(TAG, "当前锁屏状态中");
            ToastUtil.showToast("当前锁屏状态中，无法返回");
            return;
        }
        leaveClass();
    }

    private void leaveClass() {

        // The field keeps the dialog so the cancel callback can dismiss it. Confirm drops the
        // connection before finishing, so no interaction commands arrive after leaving; cancel
        // only closes the dialog.
        dialog = CommonDialog.show(this, "即将退出课堂互动", "退出后将无法接收到大屏互动内容",
                "退出", new CommonDialog.DialogClickListener() {
                    @Override
                    public void onConfirmClick() {
                        NsConnectHelper.getInstance().destroyConnect();
                        finish();
                    }

                    @Override
                    public void onCancelClick() {
                        dialog.dismiss();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // The listener is removed before the lock dialog is dismissed, so no later lock change can
        // reopen it.
        LockScreenManager.getInstance().removeOnLockChangeListener(this);
        if (mLockScreenDialog != null) {
            mLockScreenDialog.dismiss();
        }
    }

    @Subscribe
    public void subscribeControlEvent(ControlEvent event) {
        // Only events with state START_CLASS are handled here, and they carry the teacher name under
        // "teaname".
        if (event.mState == ControlEvent.START_CLASS) {
            // opt yields null for a missing key, which isEmpty treats as empty, so the title stays
            // unchanged.
            String teaname = (String) event.mData.opt("teaname");
            if (!TextUtils.isEmpty(teaname)) {
                mTvTitle.setText(String.format("授课老师:%s", teaname));
            }
        }
    }

    @Override
    public void onLockChange(boolean bLock) {
        showDialog(bLock ? LockScreenDialog.LockType.LOCK : LockScreenDialog.LockType.UNLOCK);
    }

    @Subscribe
    public void subscribeSwitchTabEvent(SwitchTabEvent e) {
        // The tab switch runs 100 ms later on the main thread. A pending switch is dropped when
        // the activity is destroyed.
        Observable.just(1).delay(100, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .as(RxLife.as(this))
                .subscribe((Integer i) -> {
                    // Only the AnswerFragment tag is acted on; other tags are ignored here.
                    if (e.mTag.equals(AnswerFragment.class.getSimpleName())) {
                        //解除锁屏状态
                        if (LockScreenManager.getInstance().isLock()) {
                            LockScreenManager.getInstance().notifyLockChange(false);
                        }
                        // An existing answer screen is brought forward and given the new data;
                        // otherwise one is started with the data serialised to JSON.
                        AnswerFragment answerFragment = findFragment(AnswerFragment.class);
                        if (answerFragment != null) {
                            showHideFragment(answerFragment);
                            answerFragment.notifyDataChanged(e.mData);
                        } else {
                            start(AnswerFragment.newInstance(GsonUtil.jsonCreate(e.mData)));
                        }
                        // Answers run in sensor landscape, and full screen is set again along with
                        // the orientation change.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }).isDisposed();
    }
}
