/* Stand-in for OkGo (com.lzy.okgo), which no registry serves: entry point holding one OkHttp client; requests are tagged and cancelled by tag. */
package com.lzy.okgo;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class OkGo {
    private static volatile OkGo sInstance;

    private final OkHttpClient okHttpClient;
    private final Handler delivery;

    /**
     * This client is built on first use and needs no init(Application) call, unlike OkGo.
     */
    private OkGo() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        delivery = new Handler(Looper.getMainLooper());
    }

    public static OkGo getInstance() {
        if (sInstance == null) {
            synchronized (OkGo.class) {
                if (sInstance == null) {
                    sInstance = new OkGo();
                }
            }
        }
        return sInstance;
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Handler of the main thread, where callbacks are delivered.
     */
    public Handler getDelivery() {
        return delivery;
    }

    /**
     * Cancels every queued or running call whose request carries this tag.
     */
    public void cancelTag(Object tag) {
        if (tag == null) {
            return;
        }
        for (Call call : okHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : okHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
