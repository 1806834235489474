/*
 * Builds HTTP addresses on the big-screen web server, taking the host from the current sender's
 * WebSocket address and the port from WEB_PORT; the token endpoint uses the HttpPath base instead.
 */
package com.brasavia.college.inclass;

import com.brasavia.college.main.classroom.interactive.connect.NsConnectManger;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.utils.LogUtils;

/**
 * 大屏Web服务地址配置
 */
public class WebPathConfig {
    private static final String TAG = "WebPathConfig";
    public static String WEB_PORT = "9022";

    /**
     * 获取试题或解析的图片url
     */
    public static String getQuestionPicUrl(String senderid, String picname) {
        String picurl = "http://" + getWSip() + ":" + WEB_PORT + "/upload/"+senderid +"/"+ picname ;
        LogUtils.iTag(TAG, "picurl==" + picurl);
        return picurl;
    }

    /**
     * 获取Web播放的url地址
     */
    public static String getWebUrl(String h5url) {
        String streamurl = h5url;
        if (!h5url.startsWith("http://") && !h5url.startsWith("https://") && !h5url.startsWith("www.")) {
            if (h5url.startsWith("/")) {
                streamurl = "http://" + getWSip() + ":" + WEB_PORT + h5url;
            } else {
                streamurl = "http://" + getWSip() + ":" + WEB_PORT + "/" + h5url;
            }
        }
        return streamurl;
    }

    /**
     * 获取截屏地址
     */
    public static String getStuOnScreenUrl(String picName) {
        // picName is appended with no separator, so it must start with a slash.
        return "http://" + getWSip() + ":" + WEB_PORT + picName ;
    }


    public static String getWSip() {
        // With no sender the host is an empty string.
        if (NsConnectManger.getInstance().getSender() == null) return "";
        String wsurl = NsConnectManger.getInstance().getSender().getWsUrl();
        return getIpFromWsUrl(wsurl);
    }

    /**
     * 从ws地址中提取ip
     */
    public static String getIpFromWsUrl(String wsUrl) {
        String ip = wsUrl.replaceAll(":[0-9]+", "");
        ip = ip.replaceAll("ws://", "");
        ip = ip.replaceAll("/chat", "");
        return ip;
    }

    public static String get17ResourseTokenByUserId() {
        return HttpPath.getUrl() + "/base/baselogin/get17ResourseTokenByUserId";
    }
}
