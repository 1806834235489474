/*
 * Throwable that carries an integer status code alongside its message.
 */
package com.brasavia.lib_common.http;

public class BaseThrowable extends Throwable {
    public int code;

    public BaseThrowable(int code, String message) {
        super(message);
        this.code = code;
    }
}
