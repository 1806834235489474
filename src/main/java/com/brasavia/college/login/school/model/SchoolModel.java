/*
 * Read-only school entry: an id and a school name, with getters but no setters.
 */
package com.brasavia.college.login.school.model;

/**
 * 学校列表中的一项
 */
public class SchoolModel {

    private String id;
    private String school_name;

    public String getId() {
        return id;
    }

    public String getSchool_name() {
        return school_name;
    }
}
