/*
 * Response envelope with status code, extra text, message and response time.
 */
package com.brasavia.lib_common.http;

public class BaseResponse {
    public int code;
    public String ext;
    public String msg = "未正常进行解析,请联系管理员";
    public long responsetime;
}
