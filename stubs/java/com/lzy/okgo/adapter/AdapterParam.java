/* Stand-in for OkGo (com.lzy.okgo), which no registry serves: extra information handed to a CallAdapter (none is needed here). */
package com.lzy.okgo.adapter;

public class AdapterParam {
}
