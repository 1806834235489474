package com.brasavia.screenrecorder.recorder;

import android.media.projection.MediaProjection;

/**
 * 一次录屏：start 录到 savePath，pause/resume 只在录制中/暂停中调用（见 RecorderInterface.recorderPause）。
 * 实现类自己把状态写回 RecorderInterface。
 */
public interface IRecord {
    /**
     * savePath is where the finished file goes. Implementations write their state back to
     * RecorderInterface.
     */
    void start(MediaProjection mediaProjection, String savePath);

    /**
     * Ends the recording started by start() and releases what it acquired.
     */
    void stop();

    void pause();

    void resume();
}
