/*
 * Records the screen to an MPEG-4 file from Android 7 on by mirroring a MediaProjection virtual
 * display onto a MediaRecorder's input surface. start() stores the projection and path and runs
 * initRecorder(), and recording begins only if that succeeds. Each of start, pause, resume and
 * stop also updates the shared RecorderInterface state and the Timer. pause and resume rely on
 * MediaRecorder methods added in API 24.
 */
package com.brasavia.screenrecorder.recorder;

import android.annotation.SuppressLint;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.util.Log;

import com.brasavia.lib_common.utils.RxMediaProjection;
import com.brasavia.screenrecorder.util.Timer;

/**
 * <p>
 * Android 版本7以上
 */
@SuppressLint("NewApi")
public class ImageRecorderImlN implements IRecord {
    private static final String TAG = "ImageRecorderImlN";

    private MediaProjection mProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private boolean mHasAudio = false;
    private String filePath;

    public ImageRecorderImlN(boolean hasAudio) {
        mHasAudio = hasAudio;
    }

    /**
     * Returns false on any exception during prepare or display creation, after releasing the
     * recorder, so start() never calls start() on it.
     */
    private boolean initRecorder() {
        Log.d(TAG, "initRecorder");
        mediaRecorder = new MediaRecorder();
        int[] whd = ImageRecorder.getDisplayMetrics(1280);
        if (mHasAudio) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
        // The video source is set before setOutputFormat, and the output file, size and rates
        // after it and before prepare(), the order MediaRecorder requires.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        int width = whd[0];
        int height = whd[1];
        // The bitrate comes from the width alone: a width of 720 gives 720 * 720 * 3 / 2 = 777600
        // bits per second.
        int bitrate = width * width * 3 / 2;//视频比特率按照长宽比计算，可自定义
        mediaRecorder.setOutputFile(filePath);
        mediaRecorder.setVideoSize(whd[0], whd[1]);
        mediaRecorder.setVideoEncodingBitRate(bitrate);
        mediaRecorder.setVideoFrameRate(10);
        mediaRecorder.setCaptureRate(20.0);
        try {
            mediaRecorder.prepare();
            // From Android 14 a callback must be registered before the display is created.
            mProjection.registerCallback(new MediaProjection.Callback() {
            }, null);
            // whd supplies width, height and density. The recorder's input surface exists only
            // after prepare(), so the display has to be created after it.
            virtualDisplay = mProjection.createVirtualDisplay("MainScreen", whd[0], whd[1], whd[2], DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            e.printStackTrace();
            mediaRecorder.release();
            return false;
        }
    }

    @Override
    public void start(MediaProjection mediaProjection, String savePath) {
        filePath = savePath;
        mProjection = mediaProjection;
        if (initRecorder()) {
            mediaRecorder.start();
            RecorderInterface.getInstance().setState(RecorderInterface.STATE_RECORDING);
            Timer.getInstance().startTimer(0);
        }
    }

    /**
     * The recorder and the virtual display are released and the projection closed in finally, so
     * all happen even when stop() throws.
     */
    @Override
    public void stop() {
        // State and timer are reset before the recorder is stopped, so they read idle even if
        // stopping fails.
        RecorderInterface.getInstance().setState(RecorderInterface.STATE_IDLE);
        Timer.getInstance().stopTimer();
        try {
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            mediaRecorder.setPreviewDisplay(null);
            // MediaRecorder.stop() throws a RuntimeException when no valid data was recorded; it
            // is caught and logged so the cleanup below still runs.
            mediaRecorder.stop();
            Log.d(TAG, "stop success");
        } catch (Exception e) {
            Log.e(TAG, "stopRecorder() error！" + e.getMessage());
        } finally {
            mediaRecorder.release();
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            RxMediaProjection.closeMediaProjection(RxMediaProjection.ACTION.ACTION_RECORD);
        }
    }

    @Override
    public void pause() {
        mediaRecorder.pause();
        Timer.getInstance().pauseTimer();
        RecorderInterface.getInstance().setState(RecorderInterface.STATE_PAUSE);
    }

    @Override
    public void resume() {
        mediaRecorder.resume();
        Timer.getInstance().resumeTimer();
        RecorderInterface.getInstance().setState(RecorderInterface.STATE_RECORDING);
    }
}
