/* Stand-in for OkGo (com.lzy.okgo), which no registry serves: POST with the params as a form body. */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import java.util.Map;

import okhttp3.FormBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {

    public PostRequest(String url) {
        super(url);
    }

    @Override
    public okhttp3.Request generateRequest() {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        return new okhttp3.Request.Builder().url(url).tag(tag).post(form.build()).build();
    }
}
