/* Stand-in for OkGo (com.lzy.okgo), which no registry serves: request builder (url, params, tag, converter) run through OkGo's OkHttp client. */
package com.lzy.okgo.request.base;

import com.lzy.okgo.adapter.AdapterParam;
import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.adapter.DefaultCall;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.convert.Converter;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Request<T, R extends Request<T, R>> {
    protected final String url;
    protected final Map<String, String> params = new LinkedHashMap<>();
    protected Object tag;
    protected Converter<T> converter;

    protected Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    private R self() {
        return (R) this;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return self();
    }

    /**
     * A null value is sent as an empty string.
     */
    public R params(String key, String value) {
        // OkGo skips a null value instead of sending it.
        params.put(key, value == null ? "" : value);
        return self();
    }

    public R converter(Converter<T> converter) {
        this.converter = converter;
        return self();
    }

    /**
     * Hands a not yet started call, converting with converter(...), to the adapter.
     */
    public <E> E adapt(CallAdapter<T, E> adapter) {
        return adapter.adapt(new DefaultCall<>(this, converter), new AdapterParam());
    }

    /**
     * Starts the request now; the callback converts the response itself.
     */
    public void execute(Callback<T> callback) {
        new DefaultCall<>(this, callback).execute(callback);
    }

    public String getUrl() {
        return url;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * The OkHttp request for this builder's url, params and tag.
     */
    public abstract okhttp3.Request generateRequest();
}
