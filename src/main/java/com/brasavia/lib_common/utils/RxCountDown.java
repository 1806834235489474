/*
 * Builds a countdown Observable that ticks once per second on RxJava's computation scheduler and
 * delivers on the Android main thread.
 */
package com.brasavia.lib_common.utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

/**
 * 倒计时
 */
public final class RxCountDown {

    private RxCountDown() {
    }

    /**
     * 以秒倒数：立即发出 seconds，之后每秒减一，发出 0 后结束；在主线程接收。
     *
     * @param seconds 倒计时秒数，负数按 0 处理
     */
    public static Observable<Integer> countdown(int seconds) {
        final int count = Math.max(seconds, 0);
        // interval emits 0, 1, 2, …, so count minus passed turns seconds 3 into 3, 2, 1, 0.
        // take(count + 1) completes right after 0.
        return Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(count + 1)
                .map(passed -> count - passed.intValue())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
