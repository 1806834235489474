/*
 * Keeps one recorder per work id in a static map, and each one drives the shared RecorderInterface
 * singleton to record the screen into an mp4 named after the work id. A touch down or an ink tick
 * starts or resumes recording. Each lift or tick schedules a pause 2000 ms later on a main-thread
 * handler, so the video mainly covers the time spent writing. Initialisation requests a
 * MediaProjection through RxMediaProjection and starts the recorder only when that request
 * succeeds. Stopping pauses first and then stops, and close also deletes the file.
 */
package com.brasavia.screenrecorder;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.brasavia.lib_common.utils.AppUtils;
import com.brasavia.lib_common.utils.FileUtils;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.RxMediaProjection;
import com.brasavia.lib_common.utils.TimeUtils;
import com.brasavia.lib_common.utils.Utils;
import com.brasavia.screenrecorder.recorder.RecorderInterface;
import com.brasavia.screenrecorder.util.RecordVariable;
import com.brasavia.screenrecorder.util.RecorderEvent;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 录屏状态：0、1 未录屏；2 录屏中；3 已暂停
 */
public class InkMP4Recorder implements View.OnTouchListener, IMP4Record {
    private static final String TAG = "InkMP4Recorder";
    /**
     * Built once at class load. For example, getClassRecordPath("video") yields BASE_DIR +
     * "/inkRecord/video".
     */
    public static String BASE_DIR = Environment.getExternalStorageDirectory() + "/datedu/" + AppUtils.getAppPackageName();
    public static String BASE_CLASS_RECORD_DIR = BASE_DIR + "/inkRecord";
    /**
     * Each lift or tick removes the pending pause and reposts it, so the pause runs 2000 ms after
     * the last of them.
     */
    public static final int MIN_PAUSE_RECORD_TIME = 2000;
    /**
     * resumeRecording defers a resume that arrives sooner than this many ms after the last pause
     * or resume toggle.
     */
    public static final int MIN_RESUME_RECORD_TIME = 1000;

    /**
     * getInstance creates a recorder on the first request for an id and returns that same object
     * afterwards, until close removes it.
     */
    private static Map<String, IMP4Record> sMapRecorder = new HashMap<>();
    public static IMP4Record getInstance(String workId) {
        if (!sMapRecorder.containsKey(workId)) {
            InkMP4Recorder instance = new InkMP4Recorder(workId);
            sMapRecorder.put(workId, instance);
        }
        return sMapRecorder.get(workId);
    }

    /**
     * An unknown id does nothing. After close, getInstance with the same id builds a fresh
     * recorder with a new path.
     */
    public static void close(String workId) {
        if (sMapRecorder.containsKey(workId)) {
            IMP4Record imp4Record = sMapRecorder.get(workId);
            imp4Record.stopRecording();
            imp4Record.deleteMP4File();
            sMapRecorder.remove(workId);
            android.util.Log.e(TAG, "InkMP4Recorder close() workId: " + workId);
        }
    }

    private RecorderInterface mRecorderInterface;
    /**
     * Only updated while mIsInkView is true. It is true between a down and the following up.
     */
    private Boolean mInkRecording = false;//是否正在书写笔迹
    private Boolean mIsInkView = true;
    private String mWorkId = "";
    private String mVideoPath = "";
    /**
     * Set when recording is initialised, paused or resumed. resumeRecording measures the 1000 ms
     * gap from it.
     */
    private long mLastRecordingTime = 0;
    /**
     * Set true when a started initialisation succeeds, on a pause, or on a resume through
     * startRecording. setRecordFlag uses it to choose between startRecording and resumeRecording.
     */
    private Boolean mExistRecordingFile = false;
    private Boolean mDownFlag = false;
    /**
     * A single shared instance, so that removeCallbacks can cancel the pending delayed pause
     * before a new one is posted.
     */
    private Runnable mPauseRunnable = new Runnable() {
        @Override
        public void run() {
            pauseRecording_i();
        }
    };
    private Runnable mResumeRunnable = new Runnable() {
        @Override
        public void run() {
            resumeRecording_i();
        }
    };
    private Handler mHandler;

    public InkMP4Recorder(String workId) {
        // Bound to the main looper, so the delayed pause and resume runnables run on the main
        // thread whatever thread posted them.
        mHandler = new Handler(getApplicationContext().getMainLooper());
        // RECORDER_DIR is static and shared by every instance, so it must be set here before
        // setWorkId builds the path from it.
        RecordVariable.RECORDER_DIR = getClassRecordPath("video");//录制目录
        setWorkId(workId);
    }

    @Override
    public void deleteMP4File() {
        if (FileUtils.isFileExists(mVideoPath)) {
            FileUtils.deleteFile(mVideoPath);
            android.util.Log.e(TAG, "deleteMP4File workId: " + mWorkId);
        }
    }

    public static String getClassRecordPath(String recordName) {
        return BASE_CLASS_RECORD_DIR + "/" + recordName;
    }

    public void setWorkId(String workId) {
        mWorkId = workId;
        // An empty or null id gets a minute-stamped title such as "inkRecord_" plus yyMMddHHmm.
        // Otherwise id "abc" gives RECORDER_DIR/abc.mp4. TITLE is static, so the last instance to
        // call this sets it.
        if (TextUtils.isEmpty(workId)) {
            RecordVariable.TITLE = "inkRecord_" + TimeUtils.getNowString("yyMMddHHmm");
            mVideoPath = RecordVariable.RECORDER_DIR + "/" + RecordVariable.TITLE + ".mp4";
        } else {
            RecordVariable.TITLE = workId;
            mVideoPath = RecordVariable.RECORDER_DIR + "/" + RecordVariable.TITLE + ".mp4";
        }
    }

    @Override
    public Boolean existMP4File() {
        // Reports the flag, not whether the file is present on disk.
        return mExistRecordingFile;
    }

    @Override
    public String getMP4File() {
        // With no recorder yet, the state counts as uninitialised. The path is returned only once
        // the recorder has left that state and the file exists; otherwise the result is an empty
        // string.
        int state = RecorderInterface.STATE_UNINITIALIZED;
        if (mRecorderInterface != null) {
            state = mRecorderInterface.getState();
        }
        if (state != RecorderInterface.STATE_UNINITIALIZED && FileUtils.isFile(mVideoPath)) {
            return mVideoPath;
        }
        return "";
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only down and up are handled. Returning false leaves the event to the view's own
        // handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setRecordFlag(true, event.getAction());
                break;
            case MotionEvent.ACTION_UP:
                setRecordFlag(false, event.getAction());
                break;
        }

        return false;
    }

    public void setInkView(Boolean value) {
        mIsInkView = value;
    }

    /**
     * 触摸屏处理，流程，收到down事件，立即处理；（初始化、开始、继续录屏）
     * 收到up事件，2秒钟之后，执行暂停调用；
     * 1、设置无触摸状态
     * 2、开始录屏：初始化、开始、继续录屏
     * 3、继续录屏 ： 暂停->继续；（无初始化）
     *
     * @param value
     */
    private void setRecordFlag(Boolean value, int action) {
        // While mIsInkView is false, touches change neither the flag nor the recording.
        if (mIsInkView) {
            mInkRecording = value;
        }
        if (mIsInkView) {
            // On down, a recorder with no recording yet that is uninitialised or paused goes
            // through startRecording. Any other case goes to resumeRecording, which acts only when
            // paused.
            if (mInkRecording) {//down时调用，
                int state = RecorderInterface.STATE_UNINITIALIZED;
                if (mRecorderInterface != null) {
                    state = mRecorderInterface.getState();
                }
                if (!existMP4File() && (state == RecorderInterface.STATE_UNINITIALIZED || state == RecorderInterface.STATE_PAUSE)) {//没有录制文件时，录屏
                    startRecording();//用于没有录制文件并且state=0 or 3时，初始化和开始录屏或继续录屏
                } else {
                    resumeRecording();//已暂停时，继续录屏
                }
            } else if (action == MotionEvent.ACTION_UP) {
                pauseRecording(); // 用于收到up事件,2秒钟之后，执行暂停调用，用于延迟暂停
            }
        }
    }

    /**
     * 收到添加笔记录屏
     * 记录录屏状态，笔迹状态处理，
     * 无录屏;录屏已暂停;录屏已开始，录屏继续，录屏心跳
     * 收到心跳，延迟pause 2秒
     */
    @Override
    public void addRecordTick() {
        // Ticks before the first initRecording call are ignored.
        if (mRecorderInterface == null) {
            return;
        }
        // Ticks count only once the recorder is past uninitialised and idle. While recording, a
        // tick pushes the pause back 2000 ms. Otherwise it resumes at once, skipping the 1000 ms
        // gap check, and then schedules the pause.
        if (mRecorderInterface.getState() != RecorderInterface.STATE_UNINITIALIZED && mRecorderInterface.getState() != RecorderInterface.STATE_IDLE) {
            if (mRecorderInterface.getState() == RecorderInterface.STATE_RECORDING) {
                mHandler.removeCallbacks(mPauseRunnable);
                mHandler.postDelayed(mPauseRunnable, MIN_PAUSE_RECORD_TIME);
            } else {
                resumeRecording_i();
                mHandler.removeCallbacks(mPauseRunnable);
                mHandler.postDelayed(mPauseRunnable, MIN_PAUSE_RECORD_TIME);
            }
        }
    }


    /**
     * Runs when the projection is granted. If the recorder reports recording, a non-start
     * initialisation is paused after 3000 ms, while a start marks that a recording exists.
     */
    private void initRecording_i(MediaProjection mp, Boolean isStart) {
        LogUtils.iTag(TAG, "initRecording screen to " + mVideoPath + " build = " + Build.VERSION.SDK_INT);
        mRecorderInterface.recorderStart(mp, mVideoPath, false);
        if (mRecorderInterface.getState() == RecorderInterface.STATE_RECORDING) {
            if (!isStart) {
                mHandler.postDelayed(mPauseRunnable, 3000);
                android.util.Log.e(TAG, "initRecording pause workId: " + mWorkId);
            } else {
                mExistRecordingFile = true;
            }
        }
        mLastRecordingTime = System.currentTimeMillis();
        setNotification();
    }

    @Override
    public Boolean initRecording(Boolean isStart) {
        // The singleton is fetched on first use, so every recorder in the map shares one
        // RecorderInterface.
        if (mRecorderInterface == null) {
            mRecorderInterface = RecorderInterface.getInstance();
        }
        int state = mRecorderInterface.getState();
        // Returns false without any request if the recorder is already past uninitialised and
        // idle, or if the output file cannot be created. True only means the request was issued;
        // the result arrives later.
        if ((state != RecorderInterface.STATE_UNINITIALIZED && state != RecorderInterface.STATE_IDLE) || !FileUtils.createOrExistsFile(mVideoPath)) {
            return false;
        }
        android.util.Log.e(TAG, "initRecording workId: " + mWorkId);
        RxMediaProjection.request(getApplicationContext(), RxMediaProjection.ACTION.ACTION_RECORD)
                .subscribe(new Consumer<MediaProjection>() {
            @Override
            public void accept(MediaProjection mp) throws Exception {
                initRecording_i(mp, isStart);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                LogUtils.iTag(TAG, throwable.getMessage());
                // A denied or failed projection request is broadcast as a TYPE_EXIT RecorderEvent
                // on the default EventBus.
                EventBus.getDefault().post(new RecorderEvent(RecorderEvent.TYPE_EXIT, ""));
            }
        });
        return true;
    }

    @Override
    @SuppressLint("CheckResult")
    public void startRecording() {
        int state = RecorderInterface.STATE_UNINITIALIZED;
        if (mRecorderInterface != null) {
            state = mRecorderInterface.getState();
        }
        // A missing recorder counts as uninitialised and leads to a full initialisation. When
        // paused, recording continues through the same recorderPause call used for pausing,
        // without the 1000 ms gap check and without updating mLastRecordingTime. In any other
        // state, nothing happens.
        if (state == RecorderInterface.STATE_UNINITIALIZED || state == RecorderInterface.STATE_IDLE) {
            android.util.Log.e(TAG, "startRecording initRecording workId: " + mWorkId);
            initRecording(true);
        } else if (state == RecorderInterface.STATE_PAUSE) {
            android.util.Log.e(TAG, "startRecording resume workId: " + mWorkId);
            mRecorderInterface.recorderPause();
            mExistRecordingFile = true;
        }
    }

    @Override
    public void pauseRecording() {
        // Only while recording. A repeated call restarts the 2000 ms countdown instead of adding a
        // second pause.
        if (mRecorderInterface != null && mRecorderInterface.getState() == RecorderInterface.STATE_RECORDING) {
            mHandler.removeCallbacks(mPauseRunnable);
            mHandler.postDelayed(mPauseRunnable, MIN_PAUSE_RECORD_TIME);
        }
    }

    @Override
    public void resumeRecording() {
        // Cancels the pending pause. If the last toggle was 400 ms ago, the resume is posted 1000
        // ms from now, so it runs 1400 ms after that toggle. resumeRecording_i checks the state
        // again, so the resume does nothing if the state has changed meanwhile.
        if (mRecorderInterface != null && mRecorderInterface.getState() == RecorderInterface.STATE_PAUSE) {//收到新的笔迹,继续录制；
            mHandler.removeCallbacks(mPauseRunnable);
            if (System.currentTimeMillis() - mLastRecordingTime >= MIN_RESUME_RECORD_TIME) {
                resumeRecording_i();
            } else {
                mHandler.removeCallbacks(mResumeRunnable);
                mHandler.postDelayed(mResumeRunnable, MIN_RESUME_RECORD_TIME);
            }
        }
    }

    private void stopRecording_i() {
        // Pausing first means recorderStop is only ever called from the paused state.
        if (mRecorderInterface.getState() == RecorderInterface.STATE_RECORDING) {
            pauseRecording_i();
        }
        if (mRecorderInterface.getState() == RecorderInterface.STATE_PAUSE) {
            mRecorderInterface.recorderStop();
        }
    }

    @Override
    public void stopRecording() {
        if (mRecorderInterface == null) {
            return;
        }
        // The pending pause is removed so it cannot fire after the stop. The one-second sleep
        // blocks whichever thread called stopRecording.
        if (mRecorderInterface.getState() == RecorderInterface.STATE_RECORDING) {
            mHandler.removeCallbacks(mPauseRunnable);
            try {
                Thread.sleep(1000);//录屏中时，等待1秒之后，再停止录屏
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            stopRecording_i();
        } else if (mRecorderInterface.getState() == RecorderInterface.STATE_PAUSE) {
            stopRecording_i();
        }
    }

    /**
     * Returns true only if it actually paused a running recording.
     */
    private Boolean pauseRecording_i() {
        if (mRecorderInterface != null && mRecorderInterface.getState() == RecorderInterface.STATE_RECORDING) {
            mRecorderInterface.recorderPause();
            mLastRecordingTime = System.currentTimeMillis();
            mExistRecordingFile = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Leaves the paused state through the same recorderPause call that pauseRecording_i uses.
     */
    private void resumeRecording_i() {
        if (mRecorderInterface != null && mRecorderInterface.getState() == RecorderInterface.STATE_PAUSE) {
            mRecorderInterface.recorderPause();
            mLastRecordingTime = System.currentTimeMillis();
        }
    }

    private static final int NOTIFICATION_ID = 111;

    /**
     * 状态栏notification信息
     */
    private void setNotification() {
        // From Android O onward, a notification needs a channel, so the "record" channel is
        // created before the builder refers to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("record", "录屏", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            new Notification.Builder(getApplicationContext(), "record")
                    .setContentTitle("学生互动作业")
                    .setContentText("录屏中...")
                    .setWhen(System.currentTimeMillis())
                    .build();
        } else {
            new Notification.Builder(getApplicationContext())
                    .setContentTitle("学生互动作业")
                    .setContentText("录屏中...")
                    .setWhen(System.currentTimeMillis())
                    .build();
        }
    }

    /**
     * Uses the application context, so no activity is held by the handler or the notification
     * builder.
     */
    private Context getApplicationContext() {
        return Utils.getApp().getApplicationContext();
    }

}
