/*
 * Code-carrying throwable that JsonConvert raises for parse and server-reported failures.
 */
package com.brasavia.lib_common.http;

public class DateduThrowable extends BaseThrowable {


    public DateduThrowable(int code, String message) {
        super(code, message);
    }
}
