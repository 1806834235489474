/*
 * Request code marking activity results from the discussion page.
 */
package com.brasavia.college.main;

public class MainConstant {

    /**
     * 讨论页面操作
     */
    public static final int REQUEST_CODE_DISCUSS = 1;
}
