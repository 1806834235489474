/*
 * Holds a remembered username and password pair, set once in the constructor and read through
 * getters.
 */
package com.brasavia.lib_common.user;

/**
 * 记住的登录账号; 未勾选记住密码时 password 为空串
 */
public class LoginUserBean {
    private String username;
    private String password;

    public LoginUserBean(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
