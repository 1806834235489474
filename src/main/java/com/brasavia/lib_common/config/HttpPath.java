package com.brasavia.lib_common.config;

import android.text.TextUtils;

import com.brasavia.lib_common.utils.SPManager;
import com.brasavia.lib_common.utils.SPUtils;

/**
 * 接口地址. 服务器地址由环境切换 (EnvironmentSwitcher) 保存, 未保存时用 DEFAULT_URL.
 */
public final class HttpPath {
    /**
     * Used until a base URL is saved; it names no real host, so a run reaches a server only
     * through the saved setting.
     */
    public static final String DEFAULT_URL = "http://server.example";
    /**
     * Bucket of the uploaded files; at an IP address endpoint the OSS SDK puts an object at
     * endpoint/bucket/key.
     */
    public static final String OSS_BUCKET = "datedu";
    /**
     * The bucket's own address at the OSS endpoint of OssHelper (https://oss-cn-hangzhou.aliyuncs.com).
     */
    public static final String OSS_URL = "https://" + OSS_BUCKET + ".oss-cn-hangzhou.aliyuncs.com/";
    // same SP file as SPManager
    private static final String SP_NAME = "COLLEGE";
    private static final String KEY_OSS_ENDPOINT = "KEY_OSS_ENDPOINT";

    private HttpPath() {
    }

    /**
     * 服务器地址, 不以 "/" 结尾
     */
    public static String getUrl() {
        String url = SPManager.getBaseUrl();
        if (TextUtils.isEmpty(url)) {
            url = DEFAULT_URL;
        }
        return trimEnd(url);
    }

    /**
     * Saves the base URL, without a trailing "/".
     */
    public static void setUrl(String url) {
        SPManager.saveBaseUrl(TextUtils.isEmpty(url) ? "" : trimEnd(url.trim()));
    }

    /**
     * OSS 服务地址: 环境切换保存的地址, 未保存时为 defaultEndpoint (上传代码自己的 endpoint); 不以 "/" 结尾
     */
    public static String getOssEndpoint(String defaultEndpoint) {
        // The same SP file as SPManager, under its own key.
        String endpoint = SPUtils.getInstance(SP_NAME).getString(KEY_OSS_ENDPOINT, "");
        return TextUtils.isEmpty(endpoint) ? defaultEndpoint : trimEnd(endpoint);
    }

    /**
     * An empty endpoint goes back to the code's own OSS endpoint.
     */
    public static void setOssEndpoint(String endpoint) {
        // An empty input stores "", so getOssEndpoint returns its default again.
        SPUtils.getInstance(SP_NAME).put(KEY_OSS_ENDPOINT, TextUtils.isEmpty(endpoint) ? "" : trimEnd(endpoint.trim()));
    }

    /**
     * 文件的访问地址前缀, 以 "/" 结尾: 保存的 OSS 地址下的 bucket 路径, 未保存时为 OSS_URL
     */
    public static String getOssUrl() {
        String endpoint = getOssEndpoint("");
        return TextUtils.isEmpty(endpoint) ? OSS_URL : endpoint + "/" + OSS_BUCKET + "/";
    }

    /**
     * 对象 key (如 "avatar/1.jpg") 补全为 OSS 地址; 已是完整地址 (http/https) 或为空时原样返回,
     * 所以重复调用结果不变.
     */
    public static String addAliYunUrlIfNeed(String url) {
        // Full addresses pass through unchanged, so calling this twice gives the same result.
        if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        // Only one leading slash is dropped: "/avatar/1.jpg" becomes the prefix plus
        // "avatar/1.jpg".
        return getOssUrl() + (url.startsWith("/") ? url.substring(1) : url);
    }

    private static String trimEnd(String url) {
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    // ---- 登录 注册 ----

    public static String getLogin() {
        // Each address is built at call time, so a newly saved base URL applies to the next
        // request.
        return getUrl() + "/api/login";
    }

    public static String wxquickLogin() {
        return getUrl() + "/api/wxquickLogin";
    }

    public static String getLoginUserInfo() {
        return getUrl() + "/api/getLoginUserInfo";
    }

    public static String modifyUserBasicsInfo() {
        return getUrl() + "/api/modifyUserBasicsInfo";
    }

    public static String schoolList() {
        return getUrl() + "/api/schoolList";
    }

    public static String getSafeId() {
        return getUrl() + "/api/getSafeId";
    }

    public static String getCheckCode() {
        return getUrl() + "/api/getCheckCode";
    }

    public static String registerbymobile() {
        return getUrl() + "/api/registerbymobile";
    }

    public static String checkMobileCode() {
        return getUrl() + "/api/checkMobileCode";
    }

    public static String resetPassWordByMobile() {
        return getUrl() + "/api/resetPassWordByMobile";
    }

    // ---- 版本更新 ----

    public static String getAppUpdateInfo() {
        return getUrl() + "/api/getAppUpdateInfo";
    }

    // ---- 课堂: 签到 弹幕 讨论 ----

    public static String signIn() {
        return getUrl() + "/api/signIn";
    }

    public static String getBarrageList() {
        return getUrl() + "/api/getBarrageList";
    }

    public static String saveBarrage() {
        return getUrl() + "/api/saveBarrage";
    }

    public static String getDiscussList() {
        return getUrl() + "/api/getDiscussList";
    }

    public static String saveComment() {
        return getUrl() + "/api/saveComment";
    }

    public static String getDiscussOpenState() {
        return getUrl() + "/api/getDiscussOpenState";
    }
}
