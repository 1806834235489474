/*
 * Runs a native streaming player on the caller's Looper and draws its H.264 video into a
 * TextureView. The setters only store fields. start posts MSG_START, which creates the native
 * player, passes it the addresses, URL and user data, builds an H264Decoder and starts playback.
 * Native code calls the static callbacks, which forward to the instance held in sPlayer. A connect
 * event starts a periodic tick that watches message and data timestamps. MSG_STOP tears everything
 * down and quits the looper; when it comes from a reconnect, it also asks the master handler to
 * restart with the transport type.
 */
package com.brasavia.rtsp;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.TextureView;

import com.brasavia.lib_common.utils.FileUtils;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.screenrecorder.X264Encoder;

import org.json.JSONObject;

public class MediaPlayer extends Handler {
    private static final String TAG = "MediaPlayer";
    public static final int MSG_RECONNECT = 5;
    public static final int MSG_KEY_FRAME = 6;

    /**
     * If no video buffer has arrived for 3000 ms, checkPlayer looks at the native loss rate.
     */
    private static final int MAX_LOST_MS = 1000 * 3;
    /**
     * If no connect event or native message has arrived for 15000 ms, checkPlayer forces a
     * reconnect.
     */
    public static final int MAX_RECONNECT_MS = 1000 * 15;

    public static final int MSG_START = 1;
    private static final int MSG_TICK = 2;
    private static final int MSG_STOP = 3;
    private static final int MSG_RELEASE = 4;

    private final Handler mMaster;
    private final Looper mLooper;

    private String mUrl;
    /**
     * checkPlayer may change this to "tcp", but only when it is not "tcp" already.
     */
    private String mType = "tcp";

    private String mUID;
    private String mUName;
    private String mRole;
    private String multiIp;
    private int multiPort;
    private String boardIp;
    private int boardPort;

    /**
     * Holds the native player handle, where 0 means no player exists; each method that uses it
     * returns early on 0.
     */
    private long m_id = 0;
    private H264Decoder mH264Decoder = null;

    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * Both ticks stay 0 until onConnect_i sets them, so checkPlayer skips its timeout checks
     * before the first connect.
     */
    private long mLastRecvMsgTick = 0;
    private long mLastLostTick = 0;

    private TextureView mTextureView = null;

    /**
     * MSG_STOP quits this looper, so one instance serves a single session on it.
     */
    public MediaPlayer(Looper looper, Handler master) {
        super(looper);
        mMaster = master;
        mLooper = looper;
    }

    public MediaPlayer setType(String type) {
        this.mType = type;
        return this;
    }

    public MediaPlayer setUrl(String url) {
        this.mUrl = url;
        return this;
    }

    public MediaPlayer setUID(String uID) {
        this.mUID = uID;
        return this;
    }

    public MediaPlayer setUName(String uName) {
        this.mUName = uName;
        return this;
    }

    public MediaPlayer setRole(String role) {
        this.mRole = role;
        return this;
    }

    public MediaPlayer setTextureView(TextureView textureView) {
        this.mTextureView = textureView;
        return this;
    }

    public MediaPlayer setMultiIp(String multiIp) {
        this.multiIp = multiIp;
        return this;
    }

    public MediaPlayer setBoardIp(String boardIp) {
        this.boardIp = boardIp;
        return this;
    }

    public MediaPlayer setMultiPort(int multiPort) {
        this.multiPort = multiPort;
        return this;
    }

    public MediaPlayer setBoardPort(int boardPort) {
        this.boardPort = boardPort;
        return this;
    }

    /**
     * 启动直播
     */
    public void start(int delayMs) {
        // The native player is created on the looper thread after delayMs, not on the caller's
        // thread.
        sendEmptyMessageDelayed(MSG_START, delayMs);
    }

    /**
     * 停止直播
     */
    public void stop() {
        sendEmptyMessage(MSG_STOP);
    }

    public void reConnect() {
        reConnect(mType);
    }

    /**
     * Sends MSG_STOP with the type in obj. stop leaves obj null, which is how handleMessage tells
     * a plain stop from a reconnect.
     */
    public void reConnect(String type) {
        LogUtils.iTag(TAG, "reConnect type: " +  type);
        Message msg = Message.obtain();
        msg.what = MSG_STOP;
        msg.obj = type;
        sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START:
                initPlayer();
                break;
            case MSG_TICK:
                // The tick reschedules itself every 3000 ms only while checkPlayer returns true.
                // It returns false after it has already queued a reconnect.
                if(checkPlayer())
                    sendEmptyMessageDelayed(MSG_TICK, 3000);
                break;
            case MSG_STOP:
                // Queued ticks are dropped first. The native player is then stopped before the
                // decoder is closed and the native handle released.
                removeMessages(MSG_TICK);
                stopPlayer();
                closeDecoder();
                releasePlayer();

                // After quit, the looper delivers no later messages, including any start or tick.
                mLooper.quit();

                // a reconnect request carries the transport type; ask the master to restart
                if(msg.obj != null) {
                    // The master receives MSG_RECONNECT with the transport type, 200 ms later, and
                    // decides how to restart.
                    Message newMsg = Message.obtain(mMaster, MSG_RECONNECT, msg.obj);
                    mMaster.sendMessageDelayed(newMsg,200);
                }
                break;
            default:
                break;
        }
    }

    private void initPlayer() {
        LogUtils.iTag(TAG, "initPlayer --start");
        FileUtils.createOrExistsFile(Environment.getExternalStorageDirectory()+"/datedu/com.brasavia.classroom/rtsp_play.log");

        // If creation returns 0, the player is left inert: no decoder is built and sPlayer is not
        // set.
        m_id = nativeCreatePlayer(null, mType);

        if (m_id == 0) {
            return;
        }

        // The multicast and board addresses go through the same native call; when both are set,
        // the board address is applied second.
        if (!TextUtils.isEmpty(multiIp))
            nativeSetMutliAddress(m_id, multiIp, multiPort);
        if (!TextUtils.isEmpty(boardIp))
            nativeSetMutliAddress(m_id, boardIp, boardPort);

        nativeSetURL(m_id, mUrl);
        nativeSetData(m_id, mUID, mUName, mRole);

        // The decoder gets no size or surface here. recordMediaInfo supplies them once a
        // record_media_info message arrives.
        mH264Decoder = new H264Decoder(mMaster);

        int ret = nativeStartPlayer(m_id);
        // Static callbacks reach this instance only from this point on, and only one instance
        // receives them at a time.
        sPlayer = this;
        LogUtils.iTag(TAG, "initPlayer id: " + m_id + " ret = " + ret + " --end");
    }

    private void stopPlayer() {
        if (m_id == 0) {
            return;
        }

        nativeStopPlayer(m_id);
        LogUtils.iTag(TAG, "StopPlayer id: " + m_id);
    }

    private void releasePlayer() {
        if (m_id == 0) {
            return;
        }

        // sPlayer is cleared before the native release, so callbacks that arrive during release
        // are ignored.
        sPlayer = null;
        nativeReleasePlayer(m_id);
        LogUtils.iTag(TAG, "ReleasePlayer id: " + m_id);
    }

    public static MediaPlayer sPlayer = null;

    /**
     * The id argument is not used. Exceptions are logged and swallowed so they do not propagate
     * back into the native caller.
     */
    static public void onDecodeBuffer(long id, byte[] buffer, int bufSize, int channel, long timestamp) {
        try {
            if (sPlayer != null) {
                sPlayer.onDecodeBuffer_i(buffer,bufSize, channel, timestamp);
            }
        } catch (Exception ex){
            LogUtils.iTag(TAG, "onDecodeBuffer error: " + ex.toString());
        }
    }

    static public void onBCMethod(long id, String action, String cmd, String json) {
        try {
            if (sPlayer != null) {
                sPlayer.onBCMethod_i(action, cmd, json);
            }
        } catch (Exception ex){
            LogUtils.iTag(TAG, "onBCMethod error: " + ex.toString());
        }
    }

    private void onDecodeBuffer_i(byte[] buffer, int bufSize, int channel, long timestamp) {
        if (mTextureView == null) {
            LogUtils.eTag(TAG, "mTextureView == null  id=" + m_id);
            return;
        }

        // Marks the time of the latest video data; checkPlayer uses it for its 3000 ms loss check.
        // It is set even when the activity is finishing.
        mLastLostTick = System.currentTimeMillis();

        // Assumes the TextureView's context is an Activity. A ClassCastException here is caught
        // and logged by onDecodeBuffer.
        Activity activity = (Activity) mTextureView.getContext();
        if (activity.isFinishing())
            return;

        mH264Decoder.syncDecode(channel, timestamp, buffer, bufSize);
    }

    private void onBCMethod_i(String action, String cmd, String json) {
        // Any native message refreshes the 15000 ms timeout, whatever its command.
        mLastRecvMsgTick = System.currentTimeMillis();
        LogUtils.iTag(TAG, "onBCMethod_i action = " + action + " cmd =" + cmd + " id = " + m_id);
        if(cmd.contentEquals("record_media_info")) { // 录制媒体信息
            recordMediaInfo(json);
        }
    }

    /**
     * Example: onConnect at t=0, ticks at 1000, 4000, 7000 and so on. If the last message came at
     * 10000, the tick at 25000 sees recv_time 15000 ≥ 15000 and reconnects. Otherwise, with no
     * video since 21000, lost_time is 4000; a loss rate of 85 on "udp" switches to "tcp".
     */
    private boolean checkPlayer() {
        long tick = System.currentTimeMillis();
        long recv_time = tick - mLastRecvMsgTick;
        long lost_time = tick - mLastLostTick;
        if (mLastRecvMsgTick > 0 && recv_time >= MAX_RECONNECT_MS) {
            LogUtils.iTag(TAG, "checkPlayer timeout ,time = " + recv_time);
            reConnect();
            return false;
        }
        if(mLastLostTick > 0 && lost_time >= MAX_LOST_MS) {
            int rate = getVideoLostRate();
            LogUtils.iTag(TAG, "checkPlayer lostout ,time = " + lost_time);
            // The rate returned by getVideoLostRate is compared against 80.
            if (rate >= 80 && !mType.equals("tcp")) {
                mType = "tcp";
                reConnect("tcp");
                return false;
            }
        }
        return true;
    }

    private void closeDecoder() {
        if (mH264Decoder != null)
            mH264Decoder.closeDecoder();
    }

    static public void onConnect(long id, int error) {
        try {
            if (sPlayer != null) {
                sPlayer.onConnect_i(error);
            }
        } catch (Exception ex){
            LogUtils.iTag(TAG, "onConnect error: " + ex.toString());
        }
    }

    static public void onDisConnect(long id, int error) {
        try {
            if (sPlayer != null) {
                sPlayer.onDisConnect_i(error);
            }
        } catch (Exception ex){
            LogUtils.iTag(TAG, "onDisConnect error: " + ex.toString());
        }
    }

    /**
     * The error code is ignored. Any earlier tick chain is cancelled and a new one starts 1000 ms
     * later, with both timestamps reset.
     */
    private void onConnect_i(int error) {
        mLastRecvMsgTick = System.currentTimeMillis();
        mLastLostTick = System.currentTimeMillis();
        removeMessages(MSG_TICK);
        sendEmptyMessageDelayed(MSG_TICK, 1000);
        LogUtils.aTag(TAG, "onConnect");
    }

    /**
     * A disconnect is only logged; recovery depends on the tick timeout in checkPlayer.
     */
    private void onDisConnect_i(int error) {
        LogUtils.aTag(TAG, "onDisConnect_i error: " + error);
    }

    /**
     * Reads the integer keys "w" and "h". A missing key or bad JSON is logged, and the decoder
     * stays uninitialized.
     */
    private void recordMediaInfo(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            mWidth = jsonObject.getInt("w");
            mHeight = jsonObject.getInt("h");
            mH264Decoder.init(mWidth, mHeight, mTextureView);
        } catch (Exception e) {
            LogUtils.iTag(TAG, "recordMediaInfo " + e.toString());
        }
    }

    /**
     * Returns 0 when no native player exists, which never reaches the 80 threshold.
     */
    private int getVideoLostRate() {
        if (m_id == 0) {
            return 0;
        }
        return nativeGetVideoLostRate(m_id);
    }

    private static native long nativeCreatePlayer(Context context, String type);
    private static native void nativeReleasePlayer(long id);

    private static native boolean nativeIsAlive(long id);
    private static native int nativeStartPlayer(long id);
    private static native int nativeStopPlayer(long id);
    private static native int nativeSetAudioAndVideo(long id, boolean audio, boolean video);
    private static native int nativeSetURL(long id, String url);
    private static native int nativeSetData(long id, String uid, String uName, String role);
    private static native int nativeGetVideoLostRate(long id);
    private static native int nativeSetMutliAddress(long id, String ip, int port);
    private static native int nativeSendTcpRTP(long id, byte[] bytes, int len);

    static {
        X264Encoder.loadSo();
    }

    /**
     * Calling this static method forces class initialization, which runs the static block that
     * loads the native library.
     */
    public static void loadSo() {
    }
}
