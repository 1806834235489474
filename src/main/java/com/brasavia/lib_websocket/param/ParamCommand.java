/*
 * Builds request frames for the chat websocket protocol. Each builder creates a fresh Param, sets
 * one of the COMMAND_ method names, fills numbered positions from 0, and encodes it with
 * ParamCoder into bytes for sending. In every builder that fills positions, position 0 holds
 * either the caller's callback URL or a fixed reply name. Most builders clear the Param after
 * encoding. The two sub_send builders instead return the filled Param unencoded, for the caller to
 * encode. The remaining helpers turn account names into the JSON list used by send, test whether a
 * user is among the recipients, and render a request as readable text for logging.
 */
package com.brasavia.lib_websocket.param;

import android.util.Log;

import com.brasavia.lib_websocket.util.GZIPUtils;
import com.brasavia.lib_websocket.util.StringUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParamCommand {
    private static final String TAG = "ParamCommand";
    public static final String COMMAND_DOWNLOAD = "chat.download";// 下载，单个文件下载，(可续传)
    public static final String COMMAND_UPLOAD = "chat.upload";// 上传，单个文件上传，(可续传)
    public static final String COMMAND_UPLOAD_REQ = "chat.upload_req";// 上传请求
    public static final String COMMAND_HEARTBEAT = "chat.heartbeat";// 心跳报文、连接测试、保持连接
    public static final String COMMAND_LOGIN = "chat.login";// 登入
    public static final String COMMAND_SEND = "chat.send";// 消息发送
    public static final String COMMAND_SUB_CLEAR = "chat.sub_clear";// 清除缓存消息
    public static final String COMMAND_ONSUBSCRIBE = "chat.onsubscribe";
    public static final String COMMAND_SUBSCRIBE = "chat.subscribe";// 订阅主题
    public static final String COMMAND_UNSUBSCRIBE = "chat.unsubscribe";// 解除订阅主题
    public static final String COMMAND_LOGOUT = "chat.logout";// 登出
    public static final String ROLE_TEACHER = "teacher";
    public static final String ROLE_STUDENT = "student";
    public static final String ROLE_ALL = "all";
    public static final String COMMAND_SUB_SEND = "chat.sub_send";
    public static final String COMMAND_QRYUSRMSG = "chat.qryusrmsg";
    public static final String COMMAND_QRYGRPMSG = "chat.qrygrpmsg";

    /**
     * A heartbeat carries only the callback URL at position 0.
     */
    public static byte[] getHeartBeatBytes(String callbackUrl) {
        Param p = new Param();
        p.setMethod(COMMAND_HEARTBEAT);// 请求类型
        p.addParam(0, callbackUrl);// 心跳任务回调地址
        byte[] bytes = ParamCoder.encode(p);
        // Encoding comes before clear so that the bytes are taken from the filled Param; the
        // builders below keep the same encode-then-clear order.
        p.clear();
        return bytes;
    }

    /**
     * 清除缓存消息
     */
    public static byte[] getSubClear(String callbackUrl, String subs) {
        Param p = new Param();
        p.setMethod(COMMAND_SUB_CLEAR);
        p.addParam(0, callbackUrl);
        // Position 1 names the subscriptions whose cached messages are to be cleared.
        p.addParam(1, subs);
        byte[] bytes = ParamCoder.encode(p);
        p.clear();
        return bytes;
    }

    /**
     *
     * @param callbackUrl notify 推送消息
     * @param subs 订阅主题
     * @param fromuid 域/组/人
     * @param md5 文件md5
     * @param size 文件大小
     * @param index 1.b（二进制消息）2.t（文本消息）
     * @param isDevelop 是否输出请求日志
     */
    public static byte[] getUploadReqBytes(String callbackUrl, String subs, String fromuid, String md5, String size, String index, boolean isDevelop) {
        Param p = new Param();
        p.setMethod(COMMAND_UPLOAD_REQ);
        p.addParam(0, callbackUrl);
        p.addParam(1, subs);
        p.addParam(2, fromuid);
        p.addParam(3, md5);
        p.addParam(4, size);
        p.addParam(5, index);
        byte[] bytes = ParamCoder.encode(p);
        // The request is logged only when isDevelop is set, and only after encoding, through
        // logCommand, which shows gzip-compressed positions decompressed.
        if (isDevelop){
            logCommand(p);
        }
        p.clear();
        return bytes;
    }

    public static byte[] getUploadBytes(String callbackUrl, String subs, String fromuid, String md5, String type, String index, byte[] bytes) {
        Param p = new Param();
        p.setMethod(COMMAND_UPLOAD);
        p.addParam(0, callbackUrl);
        p.addParam(1, subs);
        p.addParam(2, fromuid);
        p.addParam(3, md5);
        p.addParam(4, type);
        p.addParam(5, index);
        // Unlike the upload request, position 4 here is a type rather than a size, and position 6
        // carries raw bytes instead of a string.
        p.addParam(6, bytes);
        byte[] bytes1 = ParamCoder.encode(p);
        p.clear();
        return bytes1;
    }

    public static byte[] getDownloadBytes(String callbackUrl, String subs, String fromuid, String md5, int index) {
        Param p = new Param();
        p.setMethod(COMMAND_DOWNLOAD);
        p.addParam(0, callbackUrl);
        p.addParam(1, subs);
        p.addParam(2, fromuid);
        p.addParam(3, md5);
        // The int index is sent as a decimal string, so 3 becomes "3".
        p.addParam(4, index + "");
        byte[] bytes1 = ParamCoder.encode(p);
        p.clear();
        return bytes1;
    }

    public static byte[] getLoginBytes(String callbackUrl, String account) {
        Param p = new Param();
        p.setMethod(COMMAND_LOGIN);
        p.addParam(0, callbackUrl);// 回调地址
        p.addParam(1, account);
        // The digest at position 2 is computed from p.getSHA(1), which is called after the account
        // is placed at position 1, so these two addParam calls must keep this order.
        p.addParam(2, SHA1.encrypt(p.getSHA(1)));// SHA加密
        // Positions 3 and 4 are the same fixed strings on every login.
        p.addParam(3, "phone");
        p.addParam(4, "1");
        byte[] bytes = ParamCoder.encode(p);
        p.clear();
        return bytes;
    }

    public static byte[] getFriendsBytes(String callbackUrl, List<String> accountList) {
        Param p = new Param();
        return ParamCoder.encode(p);
    }

    public static byte[] chatLogout() {
        Param p = new Param();
        // Logout sets only the method and fills no positions.
        p.setMethod(COMMAND_LOGOUT);
        byte[] bytes = ParamCoder.encode(p);
        p.clear();
        return bytes;
    }

    public static byte[] getSendBytes(String callbackUrl, String subs, List<String> nameList, byte[] msg, String cache) {
        Param p = new Param();
        p.setMethod(COMMAND_SEND);
        p.addParam(0, callbackUrl);
        // Recipients go in as a JSON array, for example ["a","b"] becomes
        // [{"account":"a"},{"account":"b"}]; here subs follows at position 2, unlike the other
        // builders, which put subs at position 1.
        p.addParam(1, getAccountList(nameList));
        p.addParam(2, subs);
        p.addParam(3, msg);
        p.addParam(4, cache);// 是否需要缓存
        byte[] bytes = ParamCoder.encode(p);
        p.clear();
        return bytes;
    }


    public static byte[] getQryusrmsg(String stringTime) {
        Param p = new Param();

        p.setMethod(COMMAND_QRYUSRMSG);
        // Position 0 is a fixed name rather than a caller-supplied callback, and the time string
        // is passed through unchanged.
        p.addParam(0, "chat.on_qryusrmsg");
        p.addParam(1, stringTime);

        byte[] bytes = ParamCoder.encode(p);
        p.clear();
        return bytes;
    }


    public static byte[] getQrygrpmsg(String subs, String stringTime) {
        Param p = new Param();

        p.setMethod(COMMAND_QRYGRPMSG);
        // Same layout as getQryusrmsg, with the group subs inserted at position 1 and the time
        // moved to position 2.
        p.addParam(0, "chat.on_qrygrpmsg");
        p.addParam(1, subs);
        p.addParam(2, stringTime);

        byte[] bytes = ParamCoder.encode(p);
        Log.v(TAG, new String(bytes));
        return bytes;
    }

    /**
     * 获取订阅主题
     *
     * @param callbackUrl 回调地址，一般为topic地址
     * @param subs        订阅人名
     * @param role        角色明细"student:tenantid" or "teacher:tenantid"
     * @param account     角色名,域名/组名/人名
     * @param type        notify异步，sync同步，time时间戳，
     * @param offline     是否需要离线消息
     * @param time        时间戳
     */
    public static byte[] getSubScribeBytes(String callbackUrl, String subs, String role, String account, String type, boolean offline, long time) {
        Param p = new Param();
        p.setMethod(COMMAND_SUBSCRIBE);
        p.addParam(0, callbackUrl);
        p.addParam(1, subs);
        p.addParam(2, role);
        p.addParam(3, account);
        p.addParam(4, type);
        // The flag is sent as the text "true" or "false", and the long time is sent as a decimal
        // string, so 1500 becomes "1500".
        p.addParam(5, offline ? "true" : "false");
        p.addParam(6, time + "");
        p.addParam(7, "");

        byte[] bytes = ParamCoder.encode(p);
        p.clear();
        Log.v("getSubScribeBytes", p.toString());
        return bytes;
    }

    public static byte[] getUnSubScribeBytes(String callbackUrl, String subs) {
        Param p = new Param();
        p.setMethod(COMMAND_UNSUBSCRIBE);
        p.addParam(0, callbackUrl);
        p.addParam(1, subs);
        byte[] bytes = ParamCoder.encode(p);
        p.clear();
        return bytes;
    }


    public static Param getSubSendBytes(String callbackUrl, String subs, String msgId, String uid, byte[] content, boolean needCache, String role) {
        // The Param is returned filled but not encoded, so the caller must encode it; content sits
        // at position 4 as raw bytes.
        Param p = new Param();
        p.setMethod(COMMAND_SUB_SEND);
        p.addParam(0, callbackUrl);
        p.addParam(1, subs);
        p.addParam(2, msgId);
        p.addParam(3, uid);
        p.addParam(4, content);

        // Position 5 packs a cache flag and role as "t|role" or "f|role"; a null role becomes
        // "t|null".
        if (needCache) {
            p.addParam(5, "t" + "|" + role);
        } else {
            p.addParam(5, "f" + "|" + role);
        }

        return p;
    }

    private static void logCommand(Param p) {
        Log.v(TAG, "--------------------send strating--------------------");
        String command = commandToString(p);
        Log.v(TAG, command);
        Log.v(TAG, "--------------------send finished--------------------");
    }

    private static String commandToString(Param p) {
        // Copies each position into a new Param, replacing gzip-compressed bytes with their
        // decompressed form. It then encodes the copy and turns it into text with the platform
        // default charset. If decompressing a position throws, the stack trace is printed and that
        // position is left out.
        Param param = new Param();
        for (int i = 0; i < p.getSize(); i++) {
            byte[] bytes = p.getBytes(i);
            if (GZIPUtils.isGzip(bytes)) {
                try {
                    param.addParam(i, GZIPUtils.byteDecompress(bytes));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                param.addParam(i, bytes);
            }
        }
        byte[] bytes = ParamCoder.encode(param);
        return new String(bytes);
    }

    public static Param getSubSendUploadBytes(String callbackUrl,
                                              String subs, String account, String type, byte[] msg, byte[] file) {
        // Like getSubSendBytes, this returns an unencoded Param; position 5 is always the literal
        // "false", and the file bytes follow at position 6.
        Param p = new Param();
        p.setMethod(COMMAND_SUB_SEND);
        p.addParam(0, callbackUrl);
        p.addParam(1, subs);
        p.addParam(2, account);
        p.addParam(3, type);
        p.addParam(4, msg);
        p.addParam(5, "false");
        p.addParam(6, file);

        return p;
    }

    public static boolean isSendToMe(List<String> fromList, String userId) {
        // Returns true at the first entry that StringUtils.isEqual matches with userId; an empty
        // list gives false.
        for (String name : fromList) {
            if (StringUtils.isEqual(name, userId)) {
                return true;
            }
        }
        return false;
    }

    public static String getAccountList(List<String> nameList) {
        // An empty list gives "[]"; a name whose put throws is skipped, so the array can be
        // shorter than the input list.
        JSONArray js = new JSONArray();
        for (String name : nameList) {
            try {
                JSONObject j = new JSONObject();
                j.put("account", name);
                js.put(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return js.toString();
    }
}
