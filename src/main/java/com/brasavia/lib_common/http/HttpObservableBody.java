/*
 * Adapts an OkGo call into an RxJava Observable. The call, the loading flag and the optional tip
 * go to HttpCallEnqueueObservable, which is wrapped in BodyObservable so subscribers receive only
 * the converted body.
 */
package com.brasavia.lib_common.http;

import com.lzy.okgo.adapter.AdapterParam;
import com.lzy.okgo.adapter.Call;
import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okrx2.observable.BodyObservable;

import io.reactivex.Observable;

/**
 * 带有loading功能
 */
public class HttpObservableBody<T> implements CallAdapter<T, Observable<T>> {

    private boolean showLoading;
    private String loadTip;

    public HttpObservableBody(boolean showLoading) {
        this.showLoading = showLoading;
    }

    /**
     * Giving a tip always turns loading on.
     */
    public HttpObservableBody(String loadTip) {
        this.showLoading = true;
        this.loadTip = loadTip;
    }

    @Override
    public Observable<T> adapt(Call<T> call, AdapterParam adapterParam) {
        return new BodyObservable<>(new HttpCallEnqueueObservable<>(call, showLoading, loadTip));
    }
}
