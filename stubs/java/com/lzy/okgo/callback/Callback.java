/* Stand-in for OkGo (com.lzy.okgo), which no registry serves: request callback, also the converter of its own response. */
package com.lzy.okgo.callback;

import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

/**
 * OkGo's Callback also has onCacheSuccess and uploadProgress, which this stub lacks.
 */
public interface Callback<T> extends Converter<T> {

    /** before the request is sent */
    void onStart(Request<T, ?> request);

    void onSuccess(Response<T> response);

    void onError(Response<T> response);

    /** after onSuccess or onError */
    void onFinish();

    void downloadProgress(Progress progress);
}
