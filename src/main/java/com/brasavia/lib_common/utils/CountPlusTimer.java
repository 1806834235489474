/*
 * Counts up from a caller-given start value on a fixed RxJava interval and reports each new count
 * to a listener on the Android main thread. One instance holds at most one running subscription,
 * since each start call stops the previous one first. pauseTimer and stopTimer both dispose the
 * subscription and keep the count; a start call always resets it, so resuming means passing
 * stopTimer's result back in.
 */
package com.brasavia.lib_common.utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * 计时器，毫秒级别
 */
public class CountPlusTimer {
    private Disposable mDisposable;
    // 当前时间
    private int timerCount = 0;

    /**
     * interval fires first after one full delay, so startTimer(1000, l, 5) delivers 6 at one
     * second, 7 at two seconds, and so on.
     */
    public void startTimer(int delayMillisecond, ITimePlusListener listener, int startCountNum) {
        // Disposing first keeps two intervals from incrementing the same counter at once.
        stopTimer();
        timerCount = startCountNum;
        mDisposable = Observable.interval(delayMillisecond, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    timerCount++;
                    listener.onTimePlus(timerCount);
                });
    }

    /**
     * skip(1) drops the first tick, so with 1000 ms and start 5 the first callback is 6 at two
     * seconds.
     */
    public void startTimerSkipFirst(int delayMillisecond, ITimePlusListener listener, int startCountNum) {
        stopTimer();
        timerCount = startCountNum;
        mDisposable = Observable.interval(delayMillisecond, TimeUnit.MILLISECONDS)
                .skip(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    timerCount++;
                    listener.onTimePlus(timerCount);
                });
    }

    public void pauseTimer() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }

    /**
     * Returns the last value delivered to the listener, or the start value if no tick has fired
     * yet.
     */
    public int stopTimer() {
        pauseTimer();
        return timerCount;
    }


    public interface ITimePlusListener {
        /**
         * 时间改变
         *
         * @param currentTime 当前时间
         */
        void onTimePlus(int currentTime);
    }

}
