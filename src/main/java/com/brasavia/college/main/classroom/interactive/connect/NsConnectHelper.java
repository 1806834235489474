/*
 * Manages the link to the central control device through the NsConnectManger singleton.
 * connectLightClass tears down any previous session, keeps a Gson round-trip copy of the device
 * model, starts a 15 s timeout and connects to the model's ws url. Success arrives either from the
 * listener's onSuccess or from an enter message with bEnter 1; both post ConnectEvent with the
 * model, cancel the timeout and start the heartbeat. The heartbeat polls the link every 5 s and
 * reconnects up to 7 times before giving up, while failure paths post ConnectEvent with null.
 */
package com.brasavia.college.main.classroom.interactive.connect;

import com.brasavia.college.inclass.InClassActivity;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.college.main.classroom.interactive.event.ConnectEvent;
import com.brasavia.college.main.classroom.interactive.event.ControlEvent;
import com.brasavia.lib_common.multicast.DeviceFindModel;
import com.brasavia.lib_common.utils.ActivityUtils;
import com.brasavia.lib_common.utils.DeviceUtils;
import com.brasavia.lib_common.utils.GsonUtil;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.RxCountDown;
import com.brasavia.lib_common.utils.ServiceUtils;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.lib_common.utils.Utils;
import com.brasavia.rtsp.PlayerActivity;
import com.brasavia.rtsp.PlayerService;
import com.brasavia.rtsp.RealCastService;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class NsConnectHelper {

    private static final String TAG = "NsConnectHelper";

    private static NsConnectHelper instance;

    /**
     * 连接中控 设备数据
     */
    private DeviceFindModel model;

    /**
     * Counts consecutive failed heartbeat checks; reset when the heartbeat starts and whenever a
     * check finds the link up.
     */
    private int reConnectCount;

    /**
     * 取消连接倒计时
     */
    private Disposable mDisposableDown;

    private static final int CONNECT_TIMEOUT = 15;//秒

    private NsConnectHelper() {

    }

    public static NsConnectHelper getInstance() {
        if (instance == null) {
            synchronized (NsConnectHelper.class) {
                if (instance == null) {
                    instance = new NsConnectHelper();
                }
            }
        }
        return instance;
    }

    public DeviceFindModel getModel() {
        return model;
    }

    /**
     * 连接中控
     *
     * @param model 设备数据
     */
    public void connectLightClass(DeviceFindModel model) {
        if (model == null)
            return;
        //先断开连接重连
        destroyConnect();
        //复制 model
        String modelJson = GsonUtil.jsonCreate(model);
        LogUtils.iTag(TAG, "开始连接NS =" + modelJson);
        // The serialize and parse round trip gives a separate object, so later changes to the
        // caller's model don't affect reconnects.
        this.model = GsonUtil.json2Bean(modelJson, DeviceFindModel.class);
        // Cancelling first stops an earlier attempt's timeout from tearing down this one.
        cancelCountDownTimer();
        // An attempt has 15 s to succeed. When the count reaches 0, the attempt is torn down
        // and a ConnectEvent with null reports failure.
        mDisposableDown = RxCountDown.countdown(CONNECT_TIMEOUT).subscribe(integer -> {
            if (integer == 0) {
                destroyConnect();
                EventBus.getDefault().post(new ConnectEvent(null));
                ToastUtil.showToast("连接超时，请检查网络后重试");
            }
        });
        // Connects with the parameter's fields, which match the stored copy at this point.
        NsConnectManger.getInstance().init(Utils.getApp())
                .setConnectListener(connectListener)
                .setDeviceId(model.getDevice(), model.getMasterDevice())
                .connect(model.getWsUrl());
    }

    /**
     * 销毁连接
     */
    public void destroyConnect() {
        // Stops the heartbeat, clears classroom question data, closes the player page, player
        // service and screen cast push, then destroys the manager; the timeout countdown is left
        // as it is.
        stopHeart();
        //销毁题目数据
        ClassRoomGlobal.getInstance().destory();
        PlayerActivity.closePlayerActivity();
        ServiceUtils.stopService(PlayerService.class);
        ClassRoomGlobal.getInstance().setPlayerData(null);
        RealCastService.closePush();
        NsConnectManger.getInstance().destroy();
    }

    private void cancelCountDownTimer() {
        if (null != mDisposableDown && !mDisposableDown.isDisposed()) {
            mDisposableDown.dispose();
            LogUtils.iTag(TAG, "取消连接计时");
        }
    }

    private Disposable disposable;

    /**
     * 定时检测连接状态，断开时尝试重连
     */
    private void startHeart() {
        stopHeart();
        reConnectCount = 0;
        // The first check comes 1 s after start and then every 5 s, on the main thread.
        disposable = Observable.interval(1, 5, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    if (!NsConnectManger.getInstance().isConnect()) {
                        // With post-increment, checks at counts 0 to 6 reconnect, giving 7
                        // attempts at 1, 6, … 31 s; the eighth consecutive failure, at 36 s, posts
                        // CAN_NOT_CONNECT and destroys the connection, which also disposes this
                        // interval.
                        if (this.reConnectCount++ < 7) {
                            // The old manager state is torn down before init so each reconnect
                            // starts fresh.
                            NsConnectManger.getInstance().destroy();
                            NsConnectManger.getInstance().init(Utils.getApp())
                                    .setConnectListener(connectListener)
                                    .setDeviceId(model.getDevice(), model.getMasterDevice())
                                    .connect(model.getWsUrl());
                            LogUtils.e(TAG, "心跳检测连接断开 尝试第" + reConnectCount + "次重新连接");
                        } else {
                            EventBus.getDefault().post(new ControlEvent(ControlEvent.CAN_NOT_CONNECT));
                            getInstance().destroyConnect();
                            //大屏断线，清空答题信息。切换模式和断开NS连接
                            ActivityUtils.finishToActivity(InClassActivity.class, true, true);
                        }
                    } else {
                        reConnectCount = 0;
                    }
                });
    }

    private void stopHeart() {
        if (null != disposable && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Ns连接回调
     */
    private NsConnectListener connectListener = new NsConnectListener() {
        @Override
        public void onSuccess() {
            LogUtils.iTag(TAG, "ns链接成功返回 getRole ");
            EventBus.getDefault().post(new ConnectEvent(model));
            cancelCountDownTimer();
            startHeart();
        }

        @Override
        public void onFail(int code) {
            // Codes 7 and 0 leave the timeout running, so failure is reported after 15 s unless an
            // enter message arrives first; any other code reports failure at once and stops the
            // timer.
            if (code == 7) {
                //设备已被授权
            } else if (code == 0) {
                //设备没有授权，需要社区配置
            } else {
                cancelCountDownTimer();
                EventBus.getDefault().post(new ConnectEvent(null));
            }
        }
    };


    /**
     * 收到进入教室的指令
     *
     * @param deviceId 设备ID
     * @param bEnter   进入
     */
    public void onEnterMessage(String deviceId, int bEnter) {
        String curDeviceId = DeviceUtils.getAndroidID();
        LogUtils.iTag(TAG, "收到进入指令, bEnter = " + bEnter + " ,deviceId = " + deviceId + " this.deviceId =" + curDeviceId);
        // Enter messages meant for another device are ignored.
        if (!curDeviceId.equals(deviceId)) {
            return;
        }
        if (bEnter == 1) {//发送握手
            // The start command is sent before the success event is posted.
            NsConnectManger.getInstance().sendStartCommand();
            EventBus.getDefault().post(new ConnectEvent(model));
            cancelCountDownTimer();
            startHeart();
        } else {//老师端关闭进入互动
            cancelCountDownTimer();
            //只断开ns连接
            NsConnectManger.getInstance().destroy();
            EventBus.getDefault().post(new ConnectEvent(null));
            ToastUtil.showToast("大屏拒绝连接");
        }
    }

}
