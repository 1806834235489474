/*
 * Runs a foreground Android service that pushes the device screen as an RTSP stream to a URL built
 * from a saved RecordModel. startPush stores the model as JSON through SPManager and starts the
 * service, then onStartCommand reads it back and init registers on EventBus, shows a notification
 * and a flashing overlay, and requests a media projection for the recorder. A 5-second timer posts
 * CloseAll unless a StartEncode event arrives first. CloseAll or PC_EXIT leads to destroyService
 * and stopSelf, and onDestroy then closes the projection, releases the recorder, removes the
 * overlay and clears the saved model.
 */
package com.brasavia.rtsp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brasavia.college.R;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.college.main.classroom.interactive.command.QuestionHelper;
import com.brasavia.college.main.classroom.interactive.connect.NsConnectManger;
import com.brasavia.college.main.classroom.interactive.event.MessageEvent;
import com.brasavia.college.main.classroom.interactive.model.RecordModel;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.ActivityUtils;
import com.brasavia.lib_common.utils.GsonUtil;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.RxMediaProjection;
import com.brasavia.lib_common.utils.SPManager;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.lib_common.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * @description 同屏服务
 */
public class RealCastService extends Service implements MediaRecorder.IReconnect_Sink {
  private static final String TAG = "RealCastService";
  private static final int NOTIFICATION_ID = 110;
  private MediaRecorder mMediaRecorder = null;
  private WindowManager.LayoutParams wmParams;
  /**
   * Static so isLive can be read without an instance; it is set in onStartCommand and cleared in
   * destroyService and onDestroy.
   */
  private static boolean mIsLive = false;
  /**
   * Guards show and hide and the one-time setup in init, so a second onStartCommand does not add a
   * second overlay or notification.
   */
  private boolean mHasShown;
  /**
   * These handles hold the overlay flashing, the connection timeout and the projection request; a
   * live mDisposableReq makes startDeskPublisher skip a new request.
   */
  private Disposable disposable, countDownDisposable, mDisposableReq;
  private ImageView mImageViewFlash;
  private WindowManager mWindowManager;
  private LinearLayout mFloatLayout;
  private RecordModel mRecordModel;
  /**
   * Starts at -1, which matches no orientation value, so the first configuration change is always
   * treated as new.
   */
  private int mLastOrientation = -1;
  /**
   * Reset to true by init and cleared by destroyService; it decides whether a late-granted
   * projection still starts a recorder.
   */
  private boolean canCast = true;

  /**
   * 开启推流
   */
  public static void startPush(Context context, RecordModel record) {
    // The model travels through preferences, not intent extras; onStartCommand reads it back with
    // getRecordModel.
    SPManager.saveRecordModel(GsonUtil.jsonCreate(record));
    Intent cast = new Intent(context, RealCastService.class);
    context.startService(cast);
  }

  /**
   * 关闭推流
   */
  public static void closePush() {
    // Reaches the service only after init has registered it on EventBus.
    EventBus.getDefault().post(new MessageEvent(MessageEvent.MessageType.CloseAll, ""));
  }

  /**
   * 获取推流的参数
   */
  public static RecordModel getRecordModel() {
    // Callers must handle a null result; onStartCommand treats null as a failed start.
    return GsonUtil.json2Bean(SPManager.getRecordModel(), RecordModel.class);
  }

  /**
   * 是否已经开启推流
   */
  public static boolean isLive() {
    return mIsLive;
  }

  @SuppressLint("WrongConstant")
  @Override
  public void onDestroy() {
    LogUtils.e(TAG, "onDestroy: CastService 已关闭");
    mIsLive = false;
    // Unregistering first keeps late events from calling destroyService while teardown is under
    // way.
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
    stopFlashing();
    stopConnectCountDown();
    // Clearing the saved model means a later getRecordModel no longer returns this session's
    // parameters.
    SPManager.saveRecordModel("");
    RxMediaProjection.closeMediaProjection(RxMediaProjection.ACTION.ACTION_PUSH);
    releaseRecorder();
    // Removes the notification posted by setNotification under NOTIFICATION_ID.
    stopForeground(true);
    hide();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    LogUtils.iTag(TAG, "onStartCommand");
    mRecordModel = getRecordModel();
    // The ip is required because it is the host part of the RTSP URL built in startDeskPublisher.
    if (mRecordModel != null && !TextUtils.isEmpty(mRecordModel.ip)) {
      init();
    } else {
      LogUtils.iTag(TAG, "获取设备信息失败");
      EventBus.getDefault().post(new MessageEvent(MessageEvent.MessageType.CloseAll, ""));
      stopSelf();
    }
    // This is set whether or not init ran; when the model is missing, the service stops itself
    // (the posted CloseAll reaches it only if it registered earlier), and onDestroy resets the flag.
    mIsLive = true;
    // START_NOT_STICKY means the system does not recreate the service after killing it, since the
    // saved model alone cannot restart a session.
    return START_NOT_STICKY;
  }

  @SuppressLint("CheckResult")
  private void init() {
    LogUtils.iTag(TAG, "init -start");
    canCast = true;
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
    // Stops any earlier recorder before a new projection request, so a repeated start does not
    // leave two streams running.
    releaseRecorder();
    if (!mHasShown) {
      setNotification();
      createFloatView();
      startFlashing();
      show();
    }
    startDeskPublisher();
    LogUtils.iTag(TAG, "init  -end");
  }

  /**
   * 控制 闪动
   */
  private void startFlashing() {
    stopFlashing();
    // Ticks every 150 ms: even ticks paint red and odd ticks black, so one full red-black cycle
    // takes 300 ms.
    disposable = Observable.interval(150, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(aLong -> mImageViewFlash.setBackgroundColor((aLong % 2 == 0 ? Color.RED : Color.BLACK)));
  }

  private void stopFlashing() {
    if (null != disposable && !disposable.isDisposed()) {
      disposable.dispose();
    }
  }


  /**
   * 获取布局 实例化
   */
  @SuppressLint({"RtlHardcoded", "InflateParams"})
  private void createFloatView() {
    wmParams = new WindowManager.LayoutParams();
    mWindowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
    //设置type.系统提示类型,重要
    wmParams.type = getFloatWindowType();
    wmParams.format = PixelFormat.RGBA_8888;   //设置图片格式，效果为背景透明
    //设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
    wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    //调整悬浮窗显示的停靠位置为左侧置顶
    wmParams.gravity = Gravity.LEFT | Gravity.TOP;
    // 以屏幕左上角为原点，设置x、y初始值，相对于gravity
    wmParams.x = 10;
    wmParams.y = 10;
    //设置悬浮窗口长宽数据
    wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    LayoutInflater inflater = LayoutInflater.from(getApplication());
    //获取浮动窗口视图所在布局
    mFloatLayout = (LinearLayout) inflater.inflate(R.layout.service_record_controller, null);
    mImageViewFlash = mFloatLayout.findViewById(R.id.img_flashing);
    //测量待显示view的宽度、高度
    mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    //设置屏幕常亮
    mFloatLayout.setKeepScreenOn(true);
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  public void hide() {
    // Removes the view only if it is actually attached, but always resets mHasShown so a later
    // show can add it again.
    if (mHasShown && mWindowManager != null && mFloatLayout != null && mFloatLayout.isAttachedToWindow()) {
      mWindowManager.removeViewImmediate(mFloatLayout);
    }
    mHasShown = false;
  }

  public void show() {
    // mWindowManager and wmParams are set in createFloatView, so show must follow it; it adds the
    // view at most once while mHasShown is true.
    if (!mHasShown && mFloatLayout != null) {
      mWindowManager.addView(mFloatLayout, wmParams);
    }
    mHasShown = true;
  }

  private void setNotification() {
    Notification notification;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel id "screen" must match the id passed to the builder below, or the notification
      // has no channel on API 26 and above.
      NotificationChannel channel = new NotificationChannel("screen", "同屏", NotificationManager.IMPORTANCE_HIGH);
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      manager.createNotificationChannel(channel);
      notification = new Notification.Builder(getApplicationContext(), "screen").setContentTitle(Utils.getApp().getApplicationInfo().loadLabel(getPackageManager()))
              .setContentText("同屏中...").setSmallIcon(R.mipmap.ic_launcher).setWhen(System.currentTimeMillis()).build();
    } else {
      notification = new Notification.Builder(getApplicationContext()).setContentTitle(Utils.getApp().getApplicationInfo().loadLabel(getPackageManager()))
              .setContentText("同屏中...").setSmallIcon(R.mipmap.ic_launcher).setWhen(System.currentTimeMillis()).build();
    }
    // Starting in the foreground keeps the service running with the notification shown while the
    // screen is streamed.
    startForeground(NOTIFICATION_ID, notification);
  }

  /**
   * 开始桌面推流
   */
  private void startDeskPublisher() {
    // Skips a new request while an earlier projection request is still subscribed.
    if (mDisposableReq != null && !mDisposableReq.isDisposed()) {
      return;
    }
    mDisposableReq = RxMediaProjection.request(this, RxMediaProjection.ACTION.ACTION_PUSH)
            .subscribe(mediaProjection -> {
              // canCast is cleared in destroyService, so a projection granted after the session
              // ended is dropped instead of starting a recorder.
              if (canCast) {//如果不能播放 则丢弃
                String url = String.format("rtsp://%s:%s/%s.sdp", mRecordModel.ip, mRecordModel.port, mRecordModel.streamid);
                LogUtils.iTag(TAG, "StuOnScreen url = " + url);
                // The classroom side is told the stream URL before the recorder starts publishing
                // to it.
                NsConnectManger.getInstance().sendStuOnScreenCommand(mRecordModel.streamid, url, "", mRecordModel.group);
                mMediaRecorder = MediaRecorder.CreateRecorder(this);
                mMediaRecorder.SetURL(url);
                mMediaRecorder.SetData(UserHelper.getUId(), UserHelper.getRealname(), "student");
                mMediaRecorder.SetFrameRate(8);//设置8帧
                mMediaRecorder.SetRecordSink(this);
                // Index 0 and the granted projection start capture; the countdown that follows is
                // cancelled only by a StartEncode event.
                mMediaRecorder.StartRecorder(0, mediaProjection);
                startConnectCountDown();
              }
            }, throwable -> {
              LogUtils.eTag(TAG, throwable.getMessage());
              EventBus.getDefault().post(new MessageEvent(MessageEvent.MessageType.CloseAll, ""));
              NsConnectManger.getInstance().sendStuOnScreenRefuseCommand(mRecordModel.group);
              ToastUtil.showToast("你拒绝了老师的上大屏请求");
            });
  }

  private void releaseRecorder() {
    // Stop is sent, then the recorder is stopped and released; exceptions are only logged so
    // onDestroy and init carry on.
    try {
      if (mMediaRecorder != null) {
        mMediaRecorder.SendStopRecorder();
        mMediaRecorder.StopRecorder();
        mMediaRecorder.ReleaseRecorder();
      }
    } catch (Exception e) {
      LogUtils.iTag(TAG, "releaseRecorder " + e.getMessage());
      e.printStackTrace();
    }
  }

  @Subscribe
  public void onEvent(MessageEvent event) {
    LogUtils.iTag(TAG, "onEvent  event:" + event.message);
    // StartEncode means frames are flowing, so the timeout is cancelled, the group gets a
    // confirmation and StartCast is rebroadcast.
    if (event.message == MessageEvent.MessageType.StartEncode) {
      stopConnectCountDown();
      NsConnectManger.getInstance().sendStuOnScreenConfirmCommand(mRecordModel.group);
      EventBus.getDefault().post(new MessageEvent(MessageEvent.MessageType.StartCast, ""));
    } else if (event.message == MessageEvent.MessageType.CloseAll) {
      LogUtils.iTag(TAG, "onEvent: 收到CloseAll 销毁自己");
      destroyService();
    } else if (event.message == MessageEvent.MessageType.PC_EXIT) {
      destroyService();
    }
  }

  private void destroyService() {
    //销毁service
    ToastUtil.showToast("讲解结束!");
    // Clearing canCast drops any projection granted after this point, before stopSelf leads to
    // onDestroy.
    canCast = false;
    mIsLive = false;
    // After the session, if the Ns link is open and the answer is submitted, the student goes back
    // to the player unless it is already on top, or else the lock screen is applied again.
    if (ClassRoomGlobal.getInstance().isNsIsOpen() && QuestionHelper.getInstance().getIsEndSubmit()) {
      if (!TextUtils.isEmpty(ClassRoomGlobal.getInstance().getPlayerData())) {
        if (!ActivityUtils.isTopActivity(PlayerActivity.class)) {
          PlayerActivity.startPlayerActivity(this, ClassRoomGlobal.getInstance().getPlayerData(), false);
        }
      } else if (LockScreenManager.getInstance().isLock()) {
        LockScreenManager.getInstance().notifyLockChange(true);
      }
    }
    stopSelf();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The orientation is compared with the last one seen, so only real changes are sent.
    int currentOrientation = getResources().getConfiguration().orientation;
    if (currentOrientation != mLastOrientation) {
      mLastOrientation = currentOrientation;
      String json;
      if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
        // For portrait this yields {"sort": "orientation","value": "portrait"}.
        json = String.format("{\"sort\": \"orientation\",\"value\": \"%s\"}", "portrait");
      } else {
        json = String.format("{\"sort\": \"orientation\",\"value\": \"%s\"}", "landscape");
      }
      if (mMediaRecorder != null) {
        // If no recorder exists yet, the change is still stored in mLastOrientation but never
        // sent.
        mMediaRecorder.SendSetParameter(1, "client_uid", json, "all");
      }
      LogUtils.iTag(TAG, json);
    }
  }

  @Override
  public void notifyNewRecorder(MediaRecorder newRecord) {
    //有新的流进来
    mMediaRecorder = newRecord;
    mMediaRecorder.SetRecordSink(this);
  }

  /**
   * 开始5s倒计时，如果没有收到消息，不能走到下一步，
   */
  private void startConnectCountDown() {
    stopConnectCountDown();
    // If no StartEncode arrives within 5 seconds, a toast is shown and CloseAll shuts the session
    // down through onEvent.
    countDownDisposable = Observable.timer(5, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(aLong -> {
              ToastUtil.showToast("连接服务器失败，请检查后重试");
              EventBus.getDefault().post(new MessageEvent(MessageEvent.MessageType.CloseAll, null));
            });
  }

  /**
   * 停止倒计时
   */
  private void stopConnectCountDown() {

    if (countDownDisposable != null && !countDownDisposable.isDisposed()) {
      countDownDisposable.dispose();
    }

  }

  /**
   * 适配8.0之后的悬浮窗
   */
  public int getFloatWindowType() {
    int floatWindowType;
    // TYPE_APPLICATION_OVERLAY is needed on Android 8.0+ when the target SDK is above 22, and
    // TYPE_PHONE is used otherwise.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Utils.getApp().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
      floatWindowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    } else {
      floatWindowType = WindowManager.LayoutParams.TYPE_PHONE;
    }
    return floatWindowType;
  }

}
