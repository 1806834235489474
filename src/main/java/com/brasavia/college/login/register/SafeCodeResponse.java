/*
 * Response from the safe-id request, carrying the id string in data.
 */
package com.brasavia.college.login.register;

import com.brasavia.lib_common.http.BaseResponse;

public class SafeCodeResponse extends BaseResponse {
    public String data;
}
