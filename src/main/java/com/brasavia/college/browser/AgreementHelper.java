/*
 * Opens the user service agreement or the privacy policy in BrowserActivity, either from a web
 * page or from an HTML file bundled in the app's assets. Each method passes a fixed title and
 * hands the caller's orientation through unchanged.
 */
package com.brasavia.college.browser;

import android.content.Context;

/**
 * 描述: 用户协议/隐私政策
 */
public class AgreementHelper {

    /**
     * 启动在线用户协议
     *
     * @param requestedOrientation orient
     */
    public static void startOnlineUserAgreement(Context context, int requestedOrientation) {
        // The online variants need network access to load the page.
        String url = "http://agreements.example/userServiceAgreement.html";
        String title = "用户服务协议";
        // BrowserActivity requests this orientation before its layout is built.
        BrowserActivity.start(context, url, title, requestedOrientation);
    }

    /**
     * 启动在线隐私政策
     *
     * @param requestedOrientation orient
     */
    public static void startOnlinePrivacyPolicy(Context context, int requestedOrientation) {
        String url = "http://agreements.example/privacyProtect.html";
        String title = "隐私政策";
        BrowserActivity.start(context, url, title, requestedOrientation);
    }


    /**
     * 启动本地用户协议
     *
     * @param requestedOrientation orient
     */
    public static void startLocalUserAgreement(Context context, int requestedOrientation) {
        // The android_asset form reads the page from the app's assets folder, so this variant
        // works offline.
        String url = "file:///android_asset/userServiceAgreement.html";
        String title = "用户服务协议";
        BrowserActivity.start(context, url, title, requestedOrientation);
    }

    /**
     * 启动本地隐私政策
     *
     * @param requestedOrientation orient
     */
    public static void startLocalPrivacyPolicy(Context context, int requestedOrientation) {
        String url = "file:///android_asset/privacyProtect.html";
        String title = "隐私政策";
        BrowserActivity.start(context, url, title, requestedOrientation);
    }
}
