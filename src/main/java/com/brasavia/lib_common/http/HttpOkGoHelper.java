package com.brasavia.lib_common.http;

import android.text.TextUtils;

import com.brasavia.lib_common.user.UserHelper;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.base.Request;

import java.util.LinkedHashMap;
import java.util.Map;

import io.reactivex.Observable;

/**
 * 接口请求: HttpOkGoHelper.get(url).addQueryParameter(...).start(XxxResponse.class).
 * GET 的参数在地址里, POST 的参数是表单. 默认带当前用户的 "token" 参数, 不需要时
 * removeQueryParameter("token"). 网络失败得到 NetWorkThrowable, code 不为 1 得到 DateduThrowable.
 */
public class HttpOkGoHelper {
    private final String url;
    private final boolean isPost;
    private final Map<String, String> params = new LinkedHashMap<>();
    private boolean showLoading;
    private String loadTip;

    private HttpOkGoHelper(String url, boolean isPost) {
        this.url = url;
        this.isPost = isPost;
        // The token goes in first. A later addQueryParameter("token", ...) replaces it, and
        // LinkedHashMap keeps every key in insertion order.
        params.put("token", UserHelper.getToken());
    }

    public static HttpOkGoHelper get(String url) {
        return new HttpOkGoHelper(url, false);
    }

    public static HttpOkGoHelper post(String url) {
        return new HttpOkGoHelper(url, true);
    }

    /**
     * A later value for the same key replaces the earlier one.
     */
    public HttpOkGoHelper addQueryParameter(String key, String value) {
        params.put(key, value);
        return this;
    }

    public HttpOkGoHelper removeQueryParameter(String key) {
        params.remove(key);
        return this;
    }

    public HttpOkGoHelper setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
        return this;
    }

    /**
     * A non-empty tip shows the loading view with that text; an empty one leaves setShowLoading
     * in charge.
     */
    public HttpOkGoHelper setLoadTip(String loadTip) {
        this.loadTip = loadTip;
        return this;
    }

    /**
     * The request is sent on each subscription; the body is parsed into clazz by JsonConvert.
     */
    public <T> Observable<T> start(Class<T> clazz) {
        // Each start builds a fresh request from the current params, so one helper can start
        // several requests.
        Request<T, ?> request = isPost ? OkGo.<T>post(url) : OkGo.<T>get(url);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            request.params(entry.getKey(), entry.getValue());
        }
        request.converter(new JsonConvert<>(clazz));
        // Only when loadTip is empty does setShowLoading reach the adapter.
        HttpObservableBody<T> adapter = TextUtils.isEmpty(loadTip)
                ? new HttpObservableBody<>(showLoading)
                : new HttpObservableBody<>(loadTip);
        return request.adapt(adapter);
    }
}
