/*
 * Response envelope whose data field the update check maps to a VersionModel.
 */
package com.brasavia.lib_common.version;

import com.brasavia.lib_common.http.BaseResponse;

public class VersionResponse extends BaseResponse {
    public VersionModel data;

}
