/*
 * Extends BaseResponse with a nested data object that carries a userId and a token string.
 */
package com.brasavia.lib_common.user;

import com.brasavia.lib_common.http.BaseResponse;

public class WeiXinLoginResponse extends BaseResponse {

    public DataBean data;

    public static class DataBean {
        public String userId;
        public String token;
    }
}
