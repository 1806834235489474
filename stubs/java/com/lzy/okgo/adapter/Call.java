/* Stand-in for OkGo (com.lzy.okgo), which no registry serves: one request that can be run with a callback and cancelled. */
package com.lzy.okgo.adapter;

import com.lzy.okgo.callback.Callback;

public interface Call<T> {

    /**
     * Runs the request asynchronously; the callback's methods are called on the main thread,
     * except convertResponse which runs on the OkHttp thread.
     */
    void execute(Callback<T> callback);

    void cancel();

    boolean isCanceled();
}
