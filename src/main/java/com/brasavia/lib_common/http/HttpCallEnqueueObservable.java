package com.brasavia.lib_common.http;

import android.app.Activity;

import com.brasavia.lib_common.utils.ActivityUtils;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.Utils;
import com.brasavia.lib_design.widget.CommonLoadView;
import com.lzy.okgo.adapter.Call;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Runs the call asynchronously and emits its Response once. While it runs, a loading view is
 * shown on the top activity when asked for. Failures not raised by the converter (no connection,
 * timeout, HTTP error status) become NetWorkThrowable; the converter's DateduThrowable passes
 * through.
 */
public class HttpCallEnqueueObservable<T> extends Observable<Response<T>> {
    private static final String TAG = "HttpCallEnqueueObservable";

    private final Call<T> call;
    private final boolean showLoading;
    private final String loadTip;

    public HttpCallEnqueueObservable(Call<T> call, boolean showLoading, String loadTip) {
        this.call = call;
        this.showLoading = showLoading;
        this.loadTip = loadTip;
    }

    @Override
    protected void subscribeActual(Observer<? super Response<T>> observer) {
        CallCallback callback = new CallCallback(observer);
        // onSubscribe comes first so the observer can dispose at once; the request is then never
        // sent.
        observer.onSubscribe(callback);
        if (!callback.isDisposed()) {
            // execute with a callback runs the request asynchronously and reports through the
            // methods below.
            call.execute(callback);
        }
    }

    /**
     * Callbacks arrive on the main thread, so the loading view is shown and removed there.
     */
    private final class CallCallback implements Callback<T>, Disposable {
        private final Observer<? super Response<T>> observer;
        private volatile boolean disposed;
        private CommonLoadView loadView;

        CallCallback(Observer<? super Response<T>> observer) {
            this.observer = observer;
        }

        @Override
        public T convertResponse(okhttp3.Response response) {
            // the call converts with the request's converter, never with this callback
            throw new UnsupportedOperationException();
        }

        @Override
        public void onStart(Request<T, ?> request) {
            if (showLoading) {
                Activity activity = ActivityUtils.getTopActivity();
                if (activity != null && !activity.isFinishing()) {
                    // The view is shown only when a live top activity exists; otherwise the
                    // request runs without one.
                    loadView = CommonLoadView.show(activity, loadTip);
                }
            }
        }

        @Override
        public void onSuccess(Response<T> response) {
            // After dispose the response is dropped and the observer hears nothing more.
            if (!disposed) {
                observer.onNext(response);
            }
        }

        @Override
        public void onError(Response<T> response) {
            if (disposed) {
                return;
            }
            Throwable exception = response.getException();
            LogUtils.eTag(TAG, "request failed: " + exception);
            // Errors already typed as BaseThrowable pass through unchanged; others are mapped by
            // whether the server answered.
            if (exception instanceof BaseThrowable) {
                observer.onError(exception);
            } else if (response.getRawResponse() != null) {
                observer.onError(new NetWorkThrowable(response.code(), "服务器异常(" + response.code() + "),请稍后重试"));
            } else {
                observer.onError(new NetWorkThrowable(-1, "网络连接失败,请检查网络"));
            }
            // Set after onError so the onFinish that follows skips onComplete; an Observable must
            // not complete after an error.
            disposed = true;
        }

        @Override
        public void onFinish() {
            // onFinish follows both onSuccess and onError, so the loading view is removed here in
            // either case.
            dismissLoading();
            if (!disposed) {
                disposed = true;
                observer.onComplete();
            }
        }

        @Override
        public void downloadProgress(Progress progress) {
        }

        @Override
        public void dispose() {
            disposed = true;
            call.cancel();
            // a cancelled call sends no more callbacks, so the loading view goes now
            if (loadView != null) {
                // dispose may run off the main thread, so the view is dismissed on the main
                // thread.
                Utils.runOnUiThread(this::dismissLoading);
            }
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        private void dismissLoading() {
            if (loadView != null) {
                loadView.dismiss();
                loadView = null;
            }
        }
    }
}
