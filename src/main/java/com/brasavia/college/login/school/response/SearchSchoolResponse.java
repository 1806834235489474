/*
 * Reply of the school search holding one page of schools. Neither getData nor getRows returns
 * null: a reply without data or rows yields empty objects, so callers can iterate directly.
 */
package com.brasavia.college.login.school.response;

import com.brasavia.college.login.school.model.SchoolModel;
import com.brasavia.lib_common.http.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 学校搜索结果: data.rows 为当前页的学校
 */
public class SearchSchoolResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data != null ? data : new DataBean();
    }

    public static class DataBean {
        // A page without rows counts as an empty page.
        private List<SchoolModel> rows = new ArrayList<>();

        public List<SchoolModel> getRows() {
            return rows != null ? rows : new ArrayList<>();
        }
    }
}
