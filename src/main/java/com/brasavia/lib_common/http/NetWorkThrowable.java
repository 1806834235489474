/*
 * BaseThrowable subtype with the same code and message constructor, adding no state.
 */
package com.brasavia.lib_common.http;

public class NetWorkThrowable extends BaseThrowable {
    public NetWorkThrowable(int code, String message) {
        super(code, message);
    }
}
