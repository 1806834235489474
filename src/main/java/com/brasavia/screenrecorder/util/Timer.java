/*
 * Singleton one-second ticker for recording duration. startTimer() subscribes to an RxJava
 * interval, and each unpaused tick increments the count and posts it on EventBus. Pause and resume
 * only flip a flag, and stopTimer() disposes the subscription.
 */
package com.brasavia.screenrecorder.util;

import com.brasavia.lib_common.utils.RxTransformer;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class Timer {
    private long timerCount = 0;
    private boolean bTimerPause;

    private Disposable mDisposable;

    private static Timer instance;

    private Timer() {
    }

    public static Timer getInstance() {
        if (instance == null) {
            synchronized (Timer.class) {
                if (instance == null) {
                    instance = new Timer();
                }
            }
        }
        return instance;
    }

    public void startTimer(long time) {
        // A timer that is already running is left alone, so a repeated start neither resets the
        // count nor adds a second subscription.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            return;
        }
        timerCount = time;
        bTimerPause = false;
        // The first tick fires at once: startTimer(0) posts "1" immediately, then "2" one second
        // later.
        mDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .compose(RxTransformer.switchSchedulers())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // While paused the interval keeps firing but its ticks are skipped, so the
                        // count resumes from where it stopped.
                        if (!bTimerPause) {
                            timerCount++;
                            EventBus.getDefault().post(new RecorderEvent(
                                    RecorderEvent.TYPE_TICK,
                                    Long.toString(timerCount)));
                        }
                    }
                });
    }

    public void pauseTimer() {
        bTimerPause = true;
    }

    public void resumeTimer() {
        bTimerPause = false;
    }

    public void stopTimer() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }
}
