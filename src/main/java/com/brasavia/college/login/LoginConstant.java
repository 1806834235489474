/*
 * Holds the request codes used when screens are started for a result, and the bundle keys under
 * which screens pass school, phone and user values.
 */
package com.brasavia.college.login;

public class LoginConstant {
    public static final int REQUEST_CODE_REGISTER = 1;
    public static final int REQUEST_CODE_SCHOOL = 2;
    public static final String SAFE_CODE = "YOUR_SAFE_CODE";
    public static final String KEY_SCHOOL_ID = "KEY_SCHOOL_ID";
    public static final String KEY_SCHOOL_NAME = "KEY_SCHOOL_NAME";
    public static final String KEY_PHONE = "KEY_PHONE";
    public static final String KEY_USER_ID = "KEY_USER_ID";
}
