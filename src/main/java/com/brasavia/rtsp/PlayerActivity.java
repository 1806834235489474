/*
 * Full-screen player that pulls an RTSP stream described by a JSON play model kept in shared
 * preferences and renders it into a TextureView, with a drawing layer and a screenshot tool on
 * top. The static startPlayerActivity stores the model and the lock flag, then either launches the
 * screen or, if the screen is already on top, posts a PlayerEvent that makes it reconnect.
 * startPlayer runs when the surface becomes available, on that event and on handler messages from
 * the player, and it waits for any earlier player to stop before it builds a new one. Pressing
 * back while unlocked starts PlayerService, and creating this screen stops that service again, so
 * the floating button and this screen alternate.
 */
package com.brasavia.rtsp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.brasavia.college.R;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.college.main.classroom.interactive.command.QuestionHelper;
import com.brasavia.college.main.classroom.interactive.connect.NsConnectHelper;
import com.brasavia.college.main.classroom.interactive.event.ControlEvent;
import com.brasavia.college.main.classroom.interactive.event.MessageEvent;
import com.brasavia.college.main.classroom.interactive.model.PlayModel;
import com.brasavia.college.main.classroom.interactive.model.RecordModel;
import com.brasavia.college.main.study.classnote.ClassNote;
import com.brasavia.lib_common.config.DirPath;
import com.brasavia.lib_common.multicast.DeviceFindModel;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.ActivityUtils;
import com.brasavia.lib_common.utils.BitmapUtils;
import com.brasavia.lib_common.utils.GsonUtil;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.SPManager;
import com.brasavia.lib_common.utils.ServiceUtils;
import com.brasavia.lib_common.utils.ToastUtil;
import com.brasavia.lib_design.graffiti.PenToolBarView;
import com.brasavia.lib_design.graffiti.TouchView;
import com.brasavia.rtsp.event.PlayerEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayerActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener,
        View.OnClickListener, LockScreenManager.IOnLockChangeListener {
    private static final String TAG = "PlayerActivity";
    /**
     * Shared across launches: startPlayerActivity writes it before the screen is created or told
     * to reconnect, and onCreate and subscribePlayerEvent read it to push the lock state to
     * LockScreenManager.
     */
    private static boolean isNeedLock = false;
    private TextureView mTextureView = null;
    private MediaPlayer mMediaPlayer = null;
    private View mViewLoading;
    private View mViewShot;
    /**
     * Held from onCreate until onDestroy; Android's Wi-Fi stack may filter multicast packets
     * unless a MulticastLock is held, and the multicast play type receives such packets.
     */
    private WifiManager.MulticastLock mLock;
    /**
     * Tracks the screenshot job started in saveImage; while it is not disposed, further screenshot
     * clicks are ignored.
     */
    private Disposable mDisposable;
    /**
     * Runs on the main thread. The MediaPlayer receives this handler and posts its reconnect
     * (MSG_RECONNECT) and hide-loading (MSG_KEY_FRAME) messages here; MSG_START is posted by
     * startPlayer itself.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // reconnect request
                case MediaPlayer.MSG_RECONNECT:
                    LogUtils.iTag(TAG, "MSG_RECONNECT");
                    mViewLoading.setVisibility(View.VISIBLE);
                    startPlayer();
                    break;
                // restart playback
                case MediaPlayer.MSG_START:
                    mViewLoading.setVisibility(View.VISIBLE);
                    startPlayer();
                    break;
                // hide loading view
                case MediaPlayer.MSG_KEY_FRAME:
                    mViewLoading.setVisibility(View.GONE);
                    break;
            }
            return true;
        }
    });
    private LockScreenDialog mLockScreenDialog;
    private TouchView mTouchView;
    private PenToolBarView mPenToolBarView;

    /**
     * The model is saved first, so the startPlayer that follows (from onSurfaceTextureAvailable on
     * a new screen, or from the PlayerEvent on an existing one) reads the new value.
     * FLAG_ACTIVITY_NEW_TASK is needed because context may be a Service, as in
     * PlayerService.skip2Broadcast.
     */
    public static void startPlayerActivity(Context context, String playerData, boolean isNeedLock) {
        LogUtils.e(TAG, "startPlayerActivity" + playerData);
        SPManager.savePlayModel(playerData);
        PlayerActivity.isNeedLock = isNeedLock;
        boolean topActivity = ActivityUtils.isTopActivity(PlayerActivity.class);
        LogUtils.iTag(TAG, "startPlayerActivity isTop = " + topActivity);
        if (topActivity) {
            EventBus.getDefault().post(new PlayerEvent(PlayerEvent.EVENT_RECONNECT));
        } else {
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Overwrites the stored model, so a startPlayer that still runs afterwards no longer reads the
     * old stream, then finishes any open instance.
     */
    public static void closePlayerActivity() {
        LogUtils.e(TAG, "closePlayerActivity");
        SPManager.savePlayModel("");
        ActivityUtils.finishActivity(PlayerActivity.class);
    }

    /**
     * Returns the raw JSON stored by startPlayerActivity, unparsed.
     */
    public static String getBroadData() {
        return SPManager.getPlayModel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_broad_player);
        findViewById(R.id.rfb_surface).setKeepScreenOn(true);
        initView();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        LockScreenManager.getInstance().addOnLockChangeListener(this);
        //关闭service
        if (ServiceUtils.isServiceRunning(PlayerService.class)) {
            ServiceUtils.stopService(PlayerService.class);
        }
        // Acquired before playback can begin, since the first startPlayer call comes later from
        // onSurfaceTextureAvailable.
        lockMulticastLock();
        // Replays the lock flag passed at launch; onLockChange, registered just above, turns it
        // into the lock or unlock dialog.
        LockScreenManager.getInstance().notifyLockChange(isNeedLock);
        // OPEN_CAST here pairs with CLOSE_CAST posted in onDestroy.
        EventBus.getDefault().post(new ControlEvent(ControlEvent.OPEN_CAST));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keeps at most one dialog: if the same lock type is already shown nothing happens, and a
     * different type replaces the old dialog.
     */
    private void showDialog(LockScreenDialog.LockType lockType) {
        if (mLockScreenDialog != null) {
            if (mLockScreenDialog.getLockType() == lockType) {
                return;
            }
            mLockScreenDialog.dismiss();
        }
        mLockScreenDialog = new LockScreenDialog(this, lockType);
        mLockScreenDialog.show();
    }

    @Override
    public void onBackPressed() {
        // While RealCastService reports live, back always leaves. Otherwise a locked screen
        // refuses to leave, and an unlocked one leaves and starts PlayerService so its floating
        // button can bring the player back.
        if (!RealCastService.isLive()) {
            if (LockScreenManager.getInstance().isLock()) {
                LogUtils.iTag(TAG, "当前锁屏状态中");
                ToastUtil.showToast("当前锁屏状态中，无法返回");
            } else {
                super.onBackPressed();
                ServiceUtils.startService(PlayerService.class);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        LogUtils.eTag(TAG, "onDestroy releasePlayer");
        EventBus.getDefault().post(new ControlEvent(ControlEvent.CLOSE_CAST));
        // A pending restart or reconnect must not build a player on this destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        // Re-announces the lock only when all three hold: the screen is locked, no live cast is
        // running and QuestionHelper reports the end submit.
        if (LockScreenManager.getInstance().isLock() && !RealCastService.isLive() && QuestionHelper.getInstance().getIsEndSubmit()) {
            LockScreenManager.getInstance().notifyLockChange(true);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mLock != null) {
            mLock.release();
        }
        LockScreenManager.getInstance().removeOnLockChangeListener(this);
        if (mLockScreenDialog != null) {
            mLockScreenDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Called on surface availability, on PlayerEvent and on handler messages MSG_START and
     * MSG_RECONNECT. A missing or unparsable model ends the activity.
     */
    private void startPlayer() {
        PlayModel playModel = GsonUtil.json2Bean(SPManager.getPlayModel(), PlayModel.class);
        if (playModel == null) {
            finish();
            return;
        }
        // A previous player still exists, so it is stopped and this method retries after 1000 ms
        // via MSG_START. It repeats until sPlayer is null.
        if (MediaPlayer.sPlayer != null) {
            MediaPlayer.sPlayer.stop();
            mHandler.sendEmptyMessageDelayed(MediaPlayer.MSG_START, 1000);
            return;
        }
        String url = String.format("rtsp://%s:%s/%s.sdp", playModel.getIp(), playModel.getPort(), playModel.getStreamid());
        // Each start gets its own looper thread, which is handed to MediaPlayer together with
        // mHandler so the player can post messages back to the main thread.
        HandlerThread handlerThread = new HandlerThread("MediaPlayer");
        handlerThread.start();
        mMediaPlayer = new MediaPlayer(handlerThread.getLooper(), mHandler);
        // multicast adds the group address and port plus this device's broadcast address on the
        // same UDP port; tcp uses only the RTSP URL; any other type ends the screen.
        // Integer.valueOf throws NumberFormatException if udpport is not numeric.
        if (playModel.getType().equals("multicast")) {
            mMediaPlayer.setMultiIp(playModel.getUdpip()).setMultiPort(Integer.valueOf(playModel.getUdpport()));
            String ip = getBroadcastIp();
            mMediaPlayer.setBoardIp(ip).setBoardPort(Integer.valueOf(playModel.getUdpport()));
        } else if (!playModel.getType().equals("tcp")) {
            ToastUtil.error("不支持的广播类型");
            finish();
            return;
        }
        LogUtils.iTag(TAG, "playModel type= " + playModel.getType() + " url = " + url);
        mMediaPlayer.setUrl(url)
                .setTextureView(mTextureView)
                .setUID(UserHelper.getUId()).setUName(UserHelper.getRealname()).setRole("student")
                .start(0);
    }

    private void lockMulticastLock() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mLock = wifiManager.createMulticastLock("Player wifi");
        if (mLock != null) {
            mLock.acquire();
        }
    }

    /**
     * Wires the pen toolbar to the drawing layer. Only undo, clear and screenshot act; the pen and
     * eraser callbacks do nothing here.
     */
    public void initView() {
        mTextureView = findViewById(R.id.rfb_surface);
        mTextureView.setKeepScreenOn(true);
        //设置SurfaceTextureListener
        mTextureView.setSurfaceTextureListener(this);
        mViewLoading = findViewById(R.id.cl_loading_view);
        findViewById(R.id.iv_back).setOnClickListener(this);
        mPenToolBarView = findViewById(R.id.pen_tool_bar);
        mTouchView = findViewById(R.id.tv_draw);
        mTouchView.getPaintView().bindPenBarView(mPenToolBarView);
        mPenToolBarView.setMark(true);
        mViewShot = mPenToolBarView.findViewById(R.id.screenshot);
        mPenToolBarView.setPenToolBarListener(new PenToolBarView.PenToolBarListener() {
            @Override
            public void onPenClick(String colorMode, int sizeMode) {

            }

            @Override
            public void onEraserClick() {

            }

            @Override
            public void onUndoClick() {
                mTouchView.getPaintView().undo();
            }

            @Override
            public void onClearClick() {
                mTouchView.getPaintView().clearCanvas();
            }

            @Override
            public void onScreenShotClick() {
                saveImage();
            }
        });
        // During a live cast the drawing layer shows the remote image from setImage; otherwise it
        // is given no background.
        if (RealCastService.isLive()) {
            setImage();
        } else {
            mTouchView.setBoardOrPic(null);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        LogUtils.iTag(TAG, "onSurfaceTextureAvailable  startPlayer");
        startPlayer();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LogUtils.iTag(TAG, "onSurfaceTextureDestroyed  releasePlayer");
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        // Returning false leaves the release of the SurfaceTexture to the app rather than the
        // TextureView.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            onBackPressed();
        }
    }

    /**
     * Runs on the main thread because it changes views. StartCast reloads the remote image, and
     * every other message clears both the image and the drawings.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void subscribeRecorderEvent(MessageEvent messageEvent) {
        switch (messageEvent.message) {
            case StartCast:
                setImage();
                break;
            default:
                mTouchView.setImageBitmap(null);
                mTouchView.getPaintView().clearCanvas();
                break;
        }
    }

    /**
     * With no thread mode, EventBus delivers on the posting thread, so startPlayer runs on
     * whichever thread posted the PlayerEvent.
     */
    @Subscribe
    public void subscribePlayerEvent(PlayerEvent playerEvent) {
        LockScreenManager.getInstance().notifyLockChange(isNeedLock);
        startPlayer();
    }

    /**
     * Builds the image URL from the RecordModel's imgurl; if there is no RecordModel or no
     * connected device, the url stays empty.
     */
    private void setImage() {
        RecordModel recordModel = RealCastService.getRecordModel();
        String url = "";
        if (recordModel != null) {
            url = getStuOnScreenUrl(recordModel.imgurl);
        }
        LogUtils.iTag(TAG, "Recorder url = " + url);
        mTouchView.setImagePathNoLoading(url);
    }

    private String getStuOnScreenUrl(String path) {
        DeviceFindModel connectDeviceInfo = NsConnectHelper.getInstance().getModel();
        if (connectDeviceInfo == null) return "";
        return "http://" + connectDeviceInfo.ip
                + ":9022" + path + "?" + (new Random()).nextInt();
    }

    /**
     * 获取广播地址
     */
    public String getBroadcastIp() {
        System.setProperty("java.net.preferIPv4Stack", "true");
        try {
            // Returns the broadcast address of the first non-loopback interface that has one.
            // substring(1) strips the slash that InetAddress.toString puts before the address when
            // no host name is attached. Returns null if no interface qualifies or enumeration
            // throws.
            for (Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements(); ) {
                NetworkInterface ni = niEnum.nextElement();
                if (!ni.isLoopback()) {
                    for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                        if (interfaceAddress.getBroadcast() != null) {
                            return interfaceAddress.getBroadcast().toString().substring(1);
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void saveImage() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            return;
        }
        mViewShot.setEnabled(false);
        // Observable.just calls getBitmap at once on the calling main thread; only the map step
        // below moves to the io scheduler.
        Observable<String> observableBitmap = Observable.just(mTextureView.getBitmap())
                .observeOn(Schedulers.io())
                .map(bitmap -> {
                    String path = DirPath.getClassNoteDirPath(ClassRoomGlobal.getInstance().getDevice(), ClassRoomGlobal.getInstance().getTeaId());
                    // For example, a capture at millis 1234 is written as <note dir>/1234.jpg.
                    String result = path + "/" + System.currentTimeMillis() + ".jpg";
                    if (!TextUtils.isEmpty(result)) {
                        // The note record is saved first. The image file is written, and strokes
                        // are merged, only if that save succeeds; result is returned either way.
                        if (saveToDB(result)) {
                            if (!RealCastService.isLive()) {
                                // Outside a live cast, the drawing layer's strokes are painted
                                // onto the captured frame before it is written.
                                Canvas canvas = new Canvas(bitmap);
                                mTouchView.getPaintView().drawToCanvas(canvas, false);
                            }
                            BitmapUtils.saveFile(bitmap, result);
                            bitmap.recycle();
                            ToastUtil.success("截图已保存至学习-学习笔记");
                        } else {
                            ToastUtil.success("截图保存失败，请重新尝试");
                        }
                    }
                    return result;
                });
        mDisposable = observableBitmap
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    mViewShot.setEnabled(true);
                })
                .subscribe(s -> {
                }, throwable -> {
                    ToastUtil.showToast(throwable.getMessage());
                });
    }

    /**
     * Returns the result of ClassNote.save. The record links the image path with the current user
     * and with the teacher, in-class time and interactive id taken from ClassRoomGlobal.
     */
    private boolean saveToDB(String path) {
        ClassNote classNote = new ClassNote();
        classNote.setLocalPath(path);
        classNote.setStuId(UserHelper.getUId());
        classNote.setTimestamp(System.currentTimeMillis());
        classNote.setTeaId(ClassRoomGlobal.getInstance().getTeaId());
        classNote.setTeaName(ClassRoomGlobal.getInstance().getTeaName());
        classNote.setClassId(ClassRoomGlobal.getInstance().getInClassTime());
        classNote.setInteractiveId(ClassRoomGlobal.getInstance().getInteractiveId());
        return classNote.save();
    }

    /**
     * Called by LockScreenManager; each change goes through showDialog, which ignores a repeat of
     * the current type.
     */
    @Override
    public void onLockChange(boolean isLock) {
        showDialog(isLock ? LockScreenDialog.LockType.LOCK : LockScreenDialog.LockType.UNLOCK);
    }
}
