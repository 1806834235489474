/*
 * Records the screen to an MP4 file through MediaRecorder, whose input surface is the output of a
 * virtual display created from the given MediaProjection. start configures and prepares the
 * recorder before creating the display, then publishes the recording state and starts the shared
 * Timer. pause, resume and stop keep that Timer and the RecorderInterface state in step with the
 * recorder. The recorder and display fields are set only by start, so the other methods need a
 * successful start first.
 */
package com.brasavia.screenrecorder.recorder;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.brasavia.lib_common.utils.RxMediaProjection;
import com.brasavia.lib_common.utils.Utils;
import com.brasavia.screenrecorder.util.Timer;

/**
 * 录屏到 MP4：MediaRecorder 的输入 Surface 作为 MediaProjection 虚拟屏的输出。
 * Android 7 以下 MediaRecorder 不能暂停，暂停时把虚拟屏与 Surface 断开，不再送帧。
 */
public class ImageRecorder implements IRecord {
    private static final String TAG = "ImageRecorder";

    /**
     * Fixed at construction; when false no audio source or encoder is set, so the file has video
     * only.
     */
    private final boolean mHasAudio;
    private MediaRecorder mMediaRecorder;
    private VirtualDisplay mVirtualDisplay;

    public ImageRecorder(boolean hasAudio) {
        mHasAudio = hasAudio;
    }

    /**
     * 屏幕真实尺寸按长边不超过 maxSize 等比缩小，宽高取偶数（编码器要求）。
     *
     * @return {宽, 高, dpi}
     */
    public static int[] getDisplayMetrics(int maxSize) {
        WindowManager wm = (WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int longSide = Math.max(width, height);
        // Both sides scale by the same ratio with integer division; e.g. a 1080x2340 screen with
        // maxSize 1280 gives 1080*1280/2340 = 590 and 1280.
        if (longSide > maxSize) {
            width = width * maxSize / longSide;
            height = height * maxSize / longSide;
        }
        // & ~1 clears the lowest bit, rounding down to an even size, so 591 becomes 590; the
        // density is passed on unscaled.
        return new int[]{width & ~1, height & ~1, dm.densityDpi};
    }

    @Override
    public void start(MediaProjection mediaProjection, String savePath) {
        int[] whd = getDisplayMetrics(1280);
        mMediaRecorder = new MediaRecorder();
        // MediaRecorder needs the audio source before setOutputFormat and the audio encoder after
        // it, which is why mHasAudio is checked twice.
        if (mHasAudio) {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (mHasAudio) {
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setVideoSize(whd[0], whd[1]);
        // Two bits per second for each pixel of frame area; e.g. 590x1280 gives 1,510,400 bits per
        // second.
        mMediaRecorder.setVideoEncodingBitRate(whd[0] * whd[1] * 2);
        mMediaRecorder.setVideoFrameRate(15);
        mMediaRecorder.setOutputFile(savePath);
        try {
            mMediaRecorder.prepare();
            // Android 14 起建虚拟屏前必须先注册回调
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    Log.d(TAG, "MediaProjection stopped");
                }
            }, null);
            // getSurface() 只在 prepare() 之后有效
            mVirtualDisplay = mediaProjection.createVirtualDisplay(TAG, whd[0], whd[1], whd[2],
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mMediaRecorder.getSurface(), null, null);
            mMediaRecorder.start();
        } catch (Exception e) {
            // On failure the recorder and any display created are released, and the state and
            // Timer are left untouched.
            Log.e(TAG, "start recorder error: " + e.getMessage());
            mMediaRecorder.release();
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
            }
            return;
        }
        RecorderInterface.getInstance().setState(RecorderInterface.STATE_RECORDING);
        Timer.getInstance().startTimer(0);
    }

    @Override
    public void stop() {
        // State and Timer are reset before stopping the recorder, so they reset even if stop()
        // throws.
        RecorderInterface.getInstance().setState(RecorderInterface.STATE_IDLE);
        Timer.getInstance().stopTimer();
        try {
            mMediaRecorder.stop();
        } catch (Exception e) {
            // 一帧都没录到时 stop() 会抛异常，文件无效
            Log.e(TAG, "stop recorder error: " + e.getMessage());
        } finally {
            mMediaRecorder.release();
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
            }
            // In finally, so the projection is closed whether or not the file is valid.
            RxMediaProjection.closeMediaProjection(RxMediaProjection.ACTION.ACTION_RECORD);
        }
    }

    @Override
    public void pause() {
        // From API 24 (N) MediaRecorder can pause itself. Below that, the display is detached from
        // the surface so no frames reach the encoder while the recorder keeps running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mMediaRecorder.pause();
        } else {
            mVirtualDisplay.setSurface(null);
        }
        Timer.getInstance().pauseTimer();
        RecorderInterface.getInstance().setState(RecorderInterface.STATE_PAUSE);
    }

    @Override
    public void resume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mMediaRecorder.resume();
        } else {
            // Reattaches the recorder's surface to the display, undoing the detach done by pause.
            mVirtualDisplay.setSurface(mMediaRecorder.getSurface());
        }
        Timer.getInstance().resumeTimer();
        RecorderInterface.getInstance().setState(RecorderInterface.STATE_RECORDING);
    }
}
