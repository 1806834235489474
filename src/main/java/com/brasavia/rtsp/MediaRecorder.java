/*
 * A native session, addressed by the id from nativeCreateRecorder, does the networking; a Capture
 * owns the virtual display, ImageReader, encoder and worker thread. StartRecorder opens the
 * session and posts mFrameTask to the worker thread. The task encodes the newest image, passes it
 * to nativeSendVideoData, and reposts itself to keep the frame rate. Instances are listed in
 * sRecorders by id, so the static onDisConnect can find them. reconnect builds a successor, moves
 * the Capture to it and releases itself. The control methods and encodeFrame share the instance
 * lock.
 */
package com.brasavia.rtsp;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.brasavia.college.main.classroom.interactive.event.MessageEvent;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.screenrecorder.X264Encoder;
import com.brasavia.screenrecorder.recorder.ImageRecorder;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 同屏推流：MediaProjection 的虚拟屏画到 ImageReader，按帧率取一帧转成 ARGB 交给 X264Encoder 编码，
 * 编出的 H.264 经 rtsp_client 的 native 会话推到 rtsp 地址。
 * 第一帧编码成功时发 MessageEvent StartEncode。native 报断线时换一个新的 MediaRecorder 接着推，
 * 采集部分原样交给它，并经 IReconnect_Sink 通知持有者。
 * 控制方法都在主线程调用，采集和编码在自己的线程上。
 */
public class MediaRecorder {
    private static final String TAG = "MediaRecorder";
    /** 推流画面长边上限 */
    private static final int MAX_SIZE = 1280;

    /**
     * The sink is copied to each successor, so it is still told after repeated reconnects.
     */
    public interface IReconnect_Sink {
        /**
         * 断线重连后新的推流对象，之后的控制都要对它调用
         */
        void notifyNewRecorder(MediaRecorder newRecord);
    }

    /**
     * Lets the static onDisConnect, called from a native thread, find the Java object by id;
     * guarded by its own monitor, and entries are removed in ReleaseRecorder.
     */
    private static final Map<Long, MediaRecorder> sRecorders = new HashMap<>();

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Becomes 0 on release; from then on every native call is skipped.
     */
    private long m_id;
    private String mUrl;
    private String mUID;
    private String mUName;
    private String mRole;
    /**
     * SetFrameRate clamps this to at least 1, so 1000 / mFrameRate never divides by zero.
     */
    private int mFrameRate = 15;
    private int mChannel;
    private IReconnect_Sink mSink;
    private Capture mCapture;
    /**
     * Sends record_media_info once per object; a successor created by reconnect sends it again on
     * its first frame.
     */
    private boolean mMediaInfoSent;

    /**
     * 返回 null 表示 native 会话创建失败
     */
    static public MediaRecorder CreateRecorder(Context context) {
        long id = nativeCreateRecorder(context);
        // 0 means the native side could not create a session.
        if (id == 0) {
            return null;
        }
        // Only the application context is stored, so a recorder and its successors do not keep the
        // caller's activity alive.
        MediaRecorder recorder = new MediaRecorder(context.getApplicationContext(), id);
        synchronized (sRecorders) {
            sRecorders.put(id, recorder);
        }
        LogUtils.iTag(TAG, "CreateRecorder id: " + id);
        return recorder;
    }

    private MediaRecorder(Context context, long id) {
        mContext = context;
        m_id = id;
    }

    public synchronized void SetURL(String url) {
        // Stored so that reconnect can give the same URL to the successor; SetData keeps its
        // values for the same reason.
        mUrl = url;
        if (m_id != 0) {
            nativeSetURL(m_id, url);
        }
    }

    public synchronized void SetData(String uid, String uName, String role) {
        mUID = uid;
        mUName = uName;
        mRole = role;
        if (m_id != 0) {
            nativeSetData(m_id, uid, uName, role);
        }
    }

    public void SetFrameRate(int frameRate) {
        mFrameRate = Math.max(1, frameRate);
    }

    public void SetRecordSink(IReconnect_Sink sink) {
        mSink = sink;
    }

    /**
     * 连上 rtsp 地址并开始采集推流；channel 随每帧交给 native。
     * 重连时采集已由旧对象交过来，projection 不再使用。
     */
    public synchronized int StartRecorder(int channel, MediaProjection projection) {
        if (m_id == 0) {
            return -1;
        }
        mChannel = channel;
        // The native result is returned as is, and capture starts whatever it is; -1 comes only
        // from a released object or a Capture that could not be opened.
        int ret = nativeStartRecorder(m_id);
        // A recorder made by reconnect already holds a Capture, so in that case projection is not
        // used.
        if (mCapture == null) {
            mCapture = Capture.open(mContext, projection);
        }
        if (mCapture == null) {
            return -1;
        }
        // The loop runs on the Capture's worker thread and ends itself once encodeFrame returns
        // null.
        mCapture.handler.post(mFrameTask);
        LogUtils.iTag(TAG, "StartRecorder id: " + m_id + " ret = " + ret);
        return ret;
    }

    /**
     * 告诉对端本次推流结束
     */
    public synchronized void SendStopRecorder() {
        if (m_id != 0) {
            nativeSendStopRecorder(m_id);
        }
    }

    public synchronized void StopRecorder() {
        if (mCapture != null) {
            // Removing the capture first clears the queued frame task and quits the worker thread
            // before the native session stops.
            mCapture.release();
            mCapture = null;
        }
        if (m_id != 0) {
            nativeStopRecorder(m_id);
            LogUtils.iTag(TAG, "StopRecorder id: " + m_id);
        }
    }

    /**
     * 未停止时一并结束采集；native 会话随释放一起关闭
     */
    public synchronized void ReleaseRecorder() {
        if (mCapture != null) {
            mCapture.release();
            mCapture = null;
        }
        if (m_id == 0) {
            return;
        }
        long id = m_id;
        // Zeroed before the native release, so a frame task or reconnect that takes the lock
        // afterwards sees 0 and stops.
        m_id = 0;
        synchronized (sRecorders) {
            // After removal, a late onDisConnect for this id finds nothing and is ignored.
            sRecorders.remove(id);
        }
        nativeReleaseRecorder(id);
        LogUtils.iTag(TAG, "ReleaseRecorder id: " + id);
    }

    /**
     * 发参数消息给对端，to 为接收方（"all" 为所有人），如屏幕方向 {"sort": "orientation", "value": "portrait"}
     */
    public synchronized void SendSetParameter(int type, String name, String json, String to) {
        if (m_id != 0) {
            nativeSendSetParameter(m_id, type, name, json, to);
        }
    }

    /**
     * 按帧率循环取帧编码，扣掉本帧耗时
     */
    private final Runnable mFrameTask = new Runnable() {
        @Override
        public void run() {
            long begin = SystemClock.uptimeMillis();
            Capture capture = encodeFrame();
            // A null capture ends this object's loop; after a reconnect the successor posts its
            // own task on the same worker thread.
            if (capture != null) {
                // At 15 fps the budget is 1000 / 15 = 66 ms; a frame that took 20 ms waits 46 ms,
                // and one that took 80 ms is reposted at once.
                long delay = 1000 / mFrameRate - (SystemClock.uptimeMillis() - begin);
                capture.handler.postDelayed(this, Math.max(0, delay));
            }
        }
    };

    /**
     * 编码并发送一帧；屏幕没变化时虚拟屏不出新帧，重发上一帧让流不断。
     * 返回 null 表示已停止或已交给新对象，循环结束。
     */
    private synchronized Capture encodeFrame() {
        Capture c = mCapture;
        if (m_id == 0 || c == null) {
            return null;
        }
        // With no new image, pixels still hold the last frame, which is encoded again; if no image
        // has ever arrived, the loop only waits for its next tick.
        if (!c.readFrame() && !c.hasFrame) {
            return c;
        }
        // A result of 0 or less means there is no output for this frame; nothing is sent, and the
        // loop keeps going.
        int len = c.encoder.encode(c.pixels, c.pixels.length, c.width, c.height, c.out, c.out.length);
        if (len <= 0) {
            return c;
        }
        if (!mMediaInfoSent) {
            // 播放端收到 record_media_info 后按宽高建解码器
            mMediaInfoSent = true;
            // Example: a 1280x720 capture sends {"w":1280,"h":720}, addressed to "all".
            nativeSendSetParameter(m_id, 0, "record_media_info",
                    String.format("{\"w\":%d,\"h\":%d}", c.width, c.height), "all");
        }
        // The timestamp counts ms from the Capture's creation; the Capture moves to the successor,
        // so timestamps keep rising across reconnects.
        nativeSendVideoData(m_id, mChannel, c.out, len, SystemClock.uptimeMillis() - c.startTime);
        // encodeStarted belongs to the Capture, so StartEncode is posted once per capture and not
        // again after a reconnect.
        if (!c.encodeStarted) {
            c.encodeStarted = true;
            mMainHandler.post(() -> EventBus.getDefault().post(new MessageEvent(MessageEvent.MessageType.StartEncode, "")));
        }
        return c;
    }

    /**
     * native 断线回调（native 线程）；1s 后在主线程上重连
     */
    static public void onDisConnect(long id, int error) {
        MediaRecorder recorder;
        synchronized (sRecorders) {
            recorder = sRecorders.get(id);
        }
        LogUtils.iTag(TAG, "onDisConnect id: " + id + " error: " + error);
        if (recorder != null) {
            // Two disconnect reports schedule two reconnects; the second finds mCapture null after
            // the first moved it, and returns.
            recorder.mMainHandler.postDelayed(recorder::reconnect, 1000);
        }
    }

    private void reconnect() {
        MediaRecorder next;
        synchronized (this) {
            // 期间已被停止或释放则不再重连
            if (m_id == 0 || mCapture == null) {
                return;
            }
            next = CreateRecorder(mContext);
            if (next == null) {
                return;
            }
            // The successor gets the stored settings and the same sink before it is started.
            next.SetURL(mUrl);
            next.SetData(mUID, mUName, mRole);
            next.SetFrameRate(mFrameRate);
            next.SetRecordSink(mSink);
            // 采集整体交给新对象：Android 14 起一个 MediaProjection 只能建一次虚拟屏
            mCapture.handler.removeCallbacks(mFrameTask);
            next.mCapture = mCapture;
            mCapture = null;
            // mCapture is already null, so ReleaseRecorder only closes the native session and
            // leaves the moved Capture running.
            ReleaseRecorder();
        }
        // Called after this object's lock is released; a null projection is enough because the
        // successor already holds the Capture.
        next.StartRecorder(mChannel, null);
        if (mSink != null) {
            // The sink hears of the successor only after the successor has been started.
            mSink.notifyNewRecorder(next);
        }
    }

    /**
     * 采集部分：虚拟屏 + ImageReader + 编码器 + 工作线程
     */
    private static class Capture {
        HandlerThread thread;
        Handler handler;
        ImageReader reader;
        VirtualDisplay display;
        X264Encoder encoder;
        int width;
        int height;
        int[] pixels;
        byte[] row;
        byte[] out;
        boolean hasFrame;
        boolean encodeStarted;
        /**
         * Time origin for the frame timestamps sent in encodeFrame.
         */
        long startTime = SystemClock.uptimeMillis();

        static Capture open(Context context, MediaProjection projection) {
            X264Encoder encoder = X264Encoder.CreateEncoder(context);
            if (encoder == null) {
                LogUtils.eTag(TAG, "X264Encoder create failed");
                return null;
            }
            // Indices 0 and 1 size the buffers and the virtual display; index 2 is passed to the
            // display as its density.
            int[] whd = ImageRecorder.getDisplayMetrics(MAX_SIZE);
            Capture c = new Capture();
            c.encoder = encoder;
            c.width = whd[0];
            c.height = whd[1];
            c.pixels = new int[c.width * c.height];
            // One RGBA row takes 4 bytes per pixel; a width of 720 gives 2880 bytes.
            c.row = new byte[c.width * 4];
            // 编码输出不会超过一帧 I420 原始数据的大小
            c.out = new byte[c.width * c.height * 3 / 2];
            c.thread = new HandlerThread(TAG);
            c.thread.start();
            c.handler = new Handler(c.thread.getLooper());
            // RGBA_8888 matches the 4 bytes per pixel that readFrame reads; at most 2 images can
            // be acquired at once.
            c.reader = ImageReader.newInstance(c.width, c.height, PixelFormat.RGBA_8888, 2);
            // Android 14 起建虚拟屏前必须先注册回调
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    LogUtils.iTag(TAG, "MediaProjection stopped");
                }
            }, c.handler);
            // AUTO_MIRROR makes the display mirror the screen, because it has no content of its
            // own; its callbacks run on the worker thread.
            c.display = projection.createVirtualDisplay(TAG, c.width, c.height, whd[2],
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, c.reader.getSurface(), null, c.handler);
            return c;
        }

        /**
         * 取最新一帧 RGBA 转成 ARGB 整数（0xAARRGGBB）放进 pixels；没有新帧返回 false
         */
        boolean readFrame() {
            // 队列里至多 maxImages 帧，依次取到最新一帧；有界地取（Robolectric 的 ImageReader 永远有帧，acquireLatestImage 取不完）
            Image image = reader.acquireNextImage();
            // Each older image is closed once a newer one is obtained, so only the newest stays
            // open, and no more than maxImages are taken.
            for (int i = 1; image != null && i < reader.getMaxImages(); i++) {
                Image next = reader.acquireNextImage();
                if (next == null) {
                    break;
                }
                image.close();
                image = next;
            }
            if (image == null) {
                return false;
            }
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int rowStride = plane.getRowStride();
            for (int y = 0; y < height; y++) {
                // Rows can be padded, with rowStride larger than width * 4, so each row is read
                // from its own offset.
                buffer.position(y * rowStride);
                buffer.get(row, 0, row.length);
                for (int x = 0, p = 0, i = y * width; x < width; x++, p += 4, i++) {
                    // Alpha is forced to ff and the fourth byte is ignored; bytes 10 20 30 xx give
                    // 0xff102030.
                    pixels[i] = 0xff000000 | (row[p] & 0xff) << 16 | (row[p + 1] & 0xff) << 8 | (row[p + 2] & 0xff);
                }
            }
            image.close();
            // pixels now hold a valid frame, which encodeFrame may encode again when no new image
            // arrives.
            hasFrame = true;
            return true;
        }

        void release() {
            // release is only called under the recorder's lock, which encodeFrame also holds, so
            // the encoder is never released in the middle of a frame.
            handler.removeCallbacksAndMessages(null);
            thread.quitSafely();
            display.release();
            reader.close();
            encoder.release();
        }
    }

    /**
     * Every method after create takes the session id that nativeCreateRecorder returned.
     */
    private static native long nativeCreateRecorder(Context context);
    private static native void nativeReleaseRecorder(long id);
    private static native int nativeSetURL(long id, String url);
    private static native int nativeSetData(long id, String uid, String uName, String role);
    private static native int nativeStartRecorder(long id);
    private static native int nativeStopRecorder(long id);
    private static native int nativeSendStopRecorder(long id);
    private static native int nativeSendSetParameter(long id, int type, String name, String json, String to);
    private static native int nativeSendVideoData(long id, int channel, byte[] data, int len, long timestamp);

    static {
        // The native code is loaded when the class is first used, before any native method can be
        // called.
        X264Encoder.loadSo();
    }
}
