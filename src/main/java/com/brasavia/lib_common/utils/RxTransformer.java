/*
 * Supplies a transformer for compose() that subscribes upstream on the io scheduler and delivers
 * emissions on the Android main thread. Each call returns a new transformer.
 */
package com.brasavia.lib_common.utils;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Rx 线程切换
 */
public final class RxTransformer {

    private RxTransformer() {
    }

    /**
     * 在 io 线程订阅（执行上游），在主线程接收结果。
     */
    public static <T> ObservableTransformer<T, T> switchSchedulers() {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
