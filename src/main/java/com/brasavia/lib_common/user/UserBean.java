/*
 * Holds the logged-in user's fields as plain getters and setters with no logic. The snake_case
 * field name school_name and its accessors keep the JSON key's spelling, so a name-based JSON
 * mapper fills the field directly.
 */
package com.brasavia.lib_common.user;

/**
 * 登录用户信息, 由登录/用户信息接口的 data 返回, 以 JSON 存于 SPManager
 */
public class UserBean {
    /**
     * Every field stays null until it is set or filled from JSON.
     */
    private String id;
    private String token;
    private String realname;
    private String avatar;
    private String schoolid;
    private String school_name;
    /**
     * 微信 unionid, 手机号登录的用户为空
     */
    private String unionid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSchoolid() {
        return schoolid;
    }

    public void setSchoolid(String schoolid) {
        this.schoolid = schoolid;
    }

    public String getSchool_name() {
        return school_name;
    }

    public void setSchool_name(String school_name) {
        this.school_name = school_name;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }
}
