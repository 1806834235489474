/* Stand-in for OkGo (com.lzy.okgo), which no registry serves: the Call behind a Request, enqueued on OkHttp, callbacks posted to the main thread. */
package com.lzy.okgo.adapter;

import android.os.Handler;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import java.io.IOException;

/**
 * Posts onStart, then enqueues the OkHttp call and converts a 2xx response on the OkHttp thread.
 * It then posts onSuccess or onError, followed by onFinish, to the main thread. A status outside
 * 200–299 becomes an error without conversion, and after cancel no further callback runs.
 */
public class DefaultCall<T> implements Call<T> {
    private final Request<T, ?> request;
    private final Converter<T> converter;
    private okhttp3.Call rawCall;
    private volatile boolean canceled;

    public DefaultCall(Request<T, ?> request, Converter<T> converter) {
        this.request = request;
        this.converter = converter;
    }

    @Override
    public void execute(Callback<T> callback) {
        Handler delivery = OkGo.getInstance().getDelivery();
        delivery.post(() -> {
            if (!canceled) {
                callback.onStart(request);
            }
        });
        okhttp3.Call call;
        try {
            call = OkGo.getInstance().getOkHttpClient().newCall(request.generateRequest());
        } catch (RuntimeException e) {
            // a malformed url fails like a request that never got an answer
            deliver(callback, Response.error(e, null));
            return;
        }
        synchronized (this) {
            if (canceled) {
                return;
            }
            rawCall = call;
        }
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                deliver(callback, Response.error(e, null));
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                try {
                    if (!response.isSuccessful()) {
                        deliver(callback, Response.error(new IOException("HTTP " + response.code() + " " + response.message()), response));
                    } else if (converter == null) {
                        deliver(callback, Response.error(new IllegalStateException("no converter"), response));
                    } else {
                        T body = converter.convertResponse(response);
                        deliver(callback, Response.success(body, response));
                    }
                } catch (Throwable t) {
                    deliver(callback, Response.error(t, response));
                } finally {
                    response.close();
                }
            }
        });
    }

    private void deliver(Callback<T> callback, Response<T> response) {
        OkGo.getInstance().getDelivery().post(() -> {
            if (canceled) {
                return;
            }
            if (response.isSuccessful()) {
                callback.onSuccess(response);
            } else {
                callback.onError(response);
            }
            callback.onFinish();
        });
    }

    @Override
    public void cancel() {
        okhttp3.Call call;
        synchronized (this) {
            canceled = true;
            call = rawCall;
        }
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }
}
