/* Stand-in for OkGo (com.lzy.okgo), which no registry serves: turns a Call into another type, e.g. an Observable. */
package com.lzy.okgo.adapter;

public interface CallAdapter<T, R> {

    R adapt(Call<T> call, AdapterParam param);
}
