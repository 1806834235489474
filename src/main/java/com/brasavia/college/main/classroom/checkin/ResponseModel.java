package com.brasavia.college.main.classroom.checkin;

import com.brasavia.lib_common.http.BaseResponse;
import com.google.gson.JsonElement;

/**
 * Generic reply whose data is kept as raw JSON; data.toString() gives the JSON text, so callers
 * can read fields such as "id" with org.json.
 */
public class ResponseModel extends BaseResponse {

    /**
     * Kept as a JsonElement, so any shape of data parses into this one class.
     */
    private JsonElement data;

    public JsonElement getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "ResponseModel{code=" + code + ", msg='" + msg + "', data=" + data + '}';
    }
}
