/*
 * Process-wide entry point that picks a recorder implementation by Android version and forwards
 * start, stop and pause/resume to it. It also keeps the recording state, which the recorders write
 * through setState().
 */
package com.brasavia.screenrecorder.recorder;

import android.media.projection.MediaProjection;
import android.os.Build;

/**
 * 录制功能统一调用接口
 */
public class RecorderInterface {
    public final static int STATE_UNINITIALIZED = 0;//未初始化状态
    public final static int STATE_IDLE = 1;//闲置状态
    public final static int STATE_RECORDING = 2;//录制状态
    public final static int STATE_PAUSE = 3;//暂停状态
    /**
     * Written both here and by the active recorder; recorderPause() reads it to decide between
     * pausing and resuming.
     */
    private int mState = STATE_UNINITIALIZED;

    private IRecord mImageRecorder;

    /**
     * 单例创建录制类
     */
    private static RecorderInterface instance;

    private RecorderInterface() {
    }

    public static RecorderInterface getInstance() {
        if (instance == null) {
            synchronized (RecorderInterface.class) {
                if (instance == null) {
                    instance = new RecorderInterface();
                }
            }
        }
        return instance;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
    }

    /**
     * 停止录制
     */
    public void recorderStop() {
        if (mImageRecorder != null) {
            mImageRecorder.stop();
        }
    }

    /**
     * 暂停、继续录制
     */
    public void recorderPause() {
        if (mImageRecorder != null) {
            // Toggles: while recording it pauses, and while paused it resumes. In the idle or
            // uninitialized state the call does nothing.
            if (mState == STATE_RECORDING) {
                mImageRecorder.pause();
                mState = STATE_PAUSE;
            } else if (mState == STATE_PAUSE) {
                mImageRecorder.resume();
                mState = STATE_RECORDING;
            }
        }
    }

    /**
     * 开始录制
     */
    public void recorderStart(MediaProjection mediaProjection, String path, boolean isAudio) {
        // API 24 (N) and above use ImageRecorderImlN, and older versions use ImageRecorder. Each
        // start replaces the previous recorder instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mImageRecorder = new ImageRecorderImlN(isAudio);
        } else {
            mImageRecorder = new ImageRecorder(isAudio);
        }
        mImageRecorder.start(mediaProjection, path);
    }
}
