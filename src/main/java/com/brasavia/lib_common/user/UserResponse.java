/*
 * Adds a UserBean payload, in the public data field, to the BaseResponse type.
 */
package com.brasavia.lib_common.user;

import com.brasavia.lib_common.http.BaseResponse;

public class UserResponse extends BaseResponse {

    public UserBean data;

}
