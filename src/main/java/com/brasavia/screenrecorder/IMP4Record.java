package com.brasavia.screenrecorder;

/**
 * Implemented per work id; InkMP4Recorder keeps one instance for each id and close() stops it and
 * deletes its file.
 */
public interface IMP4Record {
    /**
     * 检测是否有录制文件
     * @return
     */
    Boolean existMP4File();

    /**
     * 获取录制文件全路径
     *
     * @return 文件不存在或未录屏时，返回空字符串；
     */
    String getMP4File();
    /**
     * 删除录制文件
     */
    void deleteMP4File();

    /**
     * 初始化录屏对象
     *
     * @return 是否已发起录屏权限请求
     */
    Boolean initRecording(Boolean isStart);

    /**
     * 开始录屏
     * 可以在任何时候调用；
     * 开始录屏，如果没有初始化，则先初始化，再开始录屏
     * 开始录屏时，如果暂停则从暂停时开始录屏
     */
    void startRecording();

    /**
     * 从录屏状态进入暂停状态。
     */
    void pauseRecording();

    /**
     * 从暂停状态进入录屏状态，如果是在录屏中调用，则不做处理。
     */
    void resumeRecording();

    /**
     * 停止录屏
     */
    void stopRecording();

    /**
     * 录屏心跳
     */
    void addRecordTick();
}
