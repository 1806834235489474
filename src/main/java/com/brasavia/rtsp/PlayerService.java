/*
 * Shows a draggable floating button in an overlay window while the player screen is closed;
 * tapping it stops this service and reopens PlayerActivity with the stored player data.
 * onStartCommand builds and shows the button once, and EventBus ControlEvents later show or hide
 * it, with mHasShown keeping show and hide from adding or removing the view twice. Touch handling
 * turns raw screen coordinates into window offsets and uses a 5 px threshold to tell drags from
 * taps.
 */
package com.brasavia.rtsp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brasavia.college.R;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.college.main.classroom.interactive.event.ControlEvent;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlayerService extends Service implements View.OnTouchListener {

    private static final String TAG = "PlayerService";

    private WindowManager.LayoutParams wmParams;
    private WindowManager mWindowManager;//用来控制在屏幕上添加或移除悬浮窗
    private ImageView mFloatLayout;//浮动窗口按钮

    /**
     * Touch point inside the button at ACTION_DOWN; subtracting it keeps the finger on the same
     * spot of the button while dragging.
     */
    private float mTouchStartX;
    private float mTouchStartY;
    /**
     * Latest raw touch position, with y reduced by 25.
     */
    private float x;
    private float y;
    /**
     * Raw position at ACTION_DOWN, compared with x and y to tell a drag from a tap.
     */
    private float mStartX;
    private float mStartY;

    /**
     * initialized makes repeated onStartCommand calls skip rebuilding the view; mHasShown records
     * whether the view is meant to be in the window.
     */
    private boolean initialized = false;
    private boolean mHasShown;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        init();
        // START_NOT_STICKY: once the system kills this service, it is not recreated unless it is
        // started again.
        return Service.START_NOT_STICKY;
    }

    @SuppressLint("CheckResult")
    private void init() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (initialized) {
            return;
        }
        LogUtils.iTag(TAG, "init begin");
        createFloatView();
        show();
        initialized = true;
        LogUtils.iTag(TAG, "init  -end");
    }

    /**
     * APP_BACK shows the floating button and APP_LEAVE hides it.
     */
    @Subscribe
    public void onEvent(ControlEvent controlEvent) {
        if (controlEvent.mState == ControlEvent.APP_BACK) {
            show();
        } else if (controlEvent.mState == ControlEvent.APP_LEAVE) {
            hide();
        }
    }

    @Override
    public void onDestroy() {
        LogUtils.e(TAG, "onDestroy: CastService 已关闭");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        hide();
        super.onDestroy();
    }

    /**
     * On Android O and later, with a target SDK above 22, TYPE_APPLICATION_OVERLAY is used;
     * otherwise the older TYPE_SYSTEM_ALERT is used.
     */
    public int getFloatWindowType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Utils.getApp().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void hide() {
        // removeViewImmediate runs only while the view is attached, so calling hide before show,
        // or twice in a row, leaves the window alone.
        if (mHasShown && mWindowManager != null && mFloatLayout != null) {
            if (mFloatLayout.isAttachedToWindow()) {
                mWindowManager.removeViewImmediate(mFloatLayout);
            }
        }
        mHasShown = false;
    }


    public void show() {
        if (!mHasShown && mFloatLayout != null) {
            mWindowManager.addView(mFloatLayout, wmParams);
        }
        mHasShown = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.iTag(TAG, "onBind");
        return null;
    }

    /**
     * The service hides and stops itself before launching the player; PlayerActivity.onCreate also
     * stops it if it is still running.
     */
    private void skip2Broadcast() {
        hide();
        stopSelf();
        PlayerActivity.startPlayerActivity(this, ClassRoomGlobal.getInstance().getPlayerData(), LockScreenManager.getInstance().isLock());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 获取相对屏幕的坐标，即以屏幕左上角为原点
        x = event.getRawX();
        y = event.getRawY() - 25; // 25是系统状态栏的高度

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 获取相对View的坐标，即以此View左上角为原点
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                // 获取按下时的坐标
                mStartX = x;
                mStartY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                // Dragging starts only after both axes move more than 5 px from the down point;
                // for example, going from (100,200) to (108,204) does not move the window yet.
                if (Math.abs(x - mStartX) > 5.0f && Math.abs(y - mStartY) > 5.0f) {
                    updateViewPosition();
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a drag, x becomes 0, so the window lands at x = -mTouchStartX on the left
                // edge at the last y. A release within 5 px on both axes counts as a tap.
                if (Math.abs(x - mStartX) > 5.0f && Math.abs(y - mStartY) > 5.0f) {
                    x = 0; // 手松开时置为原点
                    updateViewPosition();
                    mTouchStartX = mTouchStartY = 0;
                } else if (Math.abs(x - mStartX) < 5.0f && Math.abs(y - mStartY) < 5.0f) {
                    skip2Broadcast();
                }
                break;
            default:
                break;
        }
        // Consuming every event keeps MOVE and UP coming to this listener after DOWN.
        return true;
    }

    /**
     * Example: a raw touch at (300, 500) with in-button offset (20, 30) gives y 475 and a window
     * position of (280, 445).
     */
    private void updateViewPosition() {
        wmParams.x = (int) (x - mTouchStartX);
        wmParams.y = (int) (y - mTouchStartY);
        mWindowManager.updateViewLayout(mFloatLayout, wmParams);  //刷新显示
    }

    @SuppressLint("ClickableViewAccessibility")
    private void createFloatView() {
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);

        wmParams.type = getFloatWindowType();
        wmParams.format = PixelFormat.RGBA_8888;   //设置图片格式，效果为背景透明
        //设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.START | Gravity.TOP;  //调整悬浮窗显示的停靠位置为左侧置顶
        //initial position
        wmParams.x = 0;
        wmParams.y = 125;

        // 设置悬浮窗口长宽数据
        wmParams.width = LayoutParams.WRAP_CONTENT;
        wmParams.height = LayoutParams.WRAP_CONTENT;

        LayoutInflater inflater = LayoutInflater.from(getApplication());
        mFloatLayout = (ImageView) inflater.inflate(R.layout.service_play_controller, null);

        //设置监听浮动窗口的触摸移动
        mFloatLayout.setOnTouchListener(this);
        mFloatLayout.setKeepScreenOn(true);

        // Measuring with UNSPECIFIED specs gives the button its natural size before it is added to
        // the window.
        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }
}
