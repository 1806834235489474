/* Stand-in for OkGo (com.lzy.okgo), which no registry serves: turns an OkHttp response into the body type. */
package com.lzy.okgo.convert;

import okhttp3.Response;

public interface Converter<T> {

    /**
     * Runs on the OkHttp thread; whatever it throws becomes the call's error.
     */
    T convertResponse(Response response) throws Throwable;
}
