package com.brasavia.lib_websocket.util;

import com.brasavia.lib_common.utils.Md5Util;

public class FileMd5 {

    /**
     * MD5 of the file's content as 32 lower-case hex digits (Md5Util's); "" when the file cannot
     * be read, so callers may compare results without a null check.
     */
    public static String getFileMD5String(String filePath) {
        // Only a null result is replaced; any other value from Md5Util is passed on unchanged.
        String md5 = Md5Util.getFileMD5String(filePath);
        return md5 == null ? "" : md5;
    }
}
