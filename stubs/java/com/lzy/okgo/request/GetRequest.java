/* Stand-in for OkGo (com.lzy.okgo), which no registry serves: GET with the params in the query string. */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import java.util.Map;

import okhttp3.HttpUrl;

public class GetRequest<T> extends Request<T, GetRequest<T>> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    public okhttp3.Request generateRequest() {
        HttpUrl httpUrl = HttpUrl.get(url);
        HttpUrl.Builder builder = httpUrl.newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return new okhttp3.Request.Builder().url(builder.build()).tag(tag).get().build();
    }
}
