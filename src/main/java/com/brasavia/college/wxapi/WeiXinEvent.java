/*
 * Immutable event carrying the WeChat authorization code posted by WXEntryActivity.
 */
package com.brasavia.college.wxapi;

/**
 * 微信授权成功后发出, 携带换取登录信息的 code
 */
public class WeiXinEvent {

    public final String code;

    public WeiXinEvent(String code) {
        this.code = code;
    }
}
