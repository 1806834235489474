/*
 * One page of discussion messages from a server reply: data holds the server's total and the
 * DiscussModel rows. getData returns null when the reply has no data, so callers check it first.
 */
package com.brasavia.college.main.classroom.discuss;

import com.brasavia.lib_common.http.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the discussion list: data.rows.
 */
public class DiscussResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int total;
        private List<DiscussModel> rows = new ArrayList<>();

        public int getTotal() {
            return total;
        }

        public List<DiscussModel> getRows() {
            return rows;
        }
    }
}
