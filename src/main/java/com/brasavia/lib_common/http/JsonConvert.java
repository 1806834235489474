/*
 * Converts an OkHttp response into the caller's class. The body is parsed twice: first into
 * BaseResponse to require code 1, then into the target class. Each failure throws DateduThrowable,
 * either with a negative local code or with the server's own code and message.
 */
package com.brasavia.lib_common.http;

import com.brasavia.lib_common.utils.GsonUtil;
import com.lzy.okgo.convert.Converter;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class JsonConvert<T> implements Converter<T> {

    private Class<T> clazz;

    public JsonConvert(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public T convertResponse(Response response) throws Throwable {
        if (clazz == null) {
            throw new DateduThrowable(-101, "没有填写泛型参数");
        }
        ResponseBody body = response.body();
        if (body == null) {
            throw new DateduThrowable(-102, "获取数据失败，请联系管理员");
        }

        // The body is read once into a string because a ResponseBody stream can be consumed only
        // once; both parses reuse this string.
        String bodyString = body.string();
        BaseResponse baseResponse = GsonUtil.json2Bean(bodyString, BaseResponse.class);
        if (baseResponse == null) {
            throw new DateduThrowable(-103, "返回数据解析错误,请联系管理员");
        }
        if (baseResponse.code != 1) {
            throw new DateduThrowable(baseResponse.code, baseResponse.msg);
        }
        T result = GsonUtil.json2Bean(bodyString, clazz);
        if (result == null) {
            throw new DateduThrowable(-103, "返回数据解析错误,请联系管理员");
        }
        return result;
    }
}
