/*
 * Handles the events of one websocket connection on behalf of its NsSender. On open it sends a
 * subscribe request; a subscribe reply marks the sender alive, stores the session id and reports
 * success; a close of the current socket reports failure. Sub-send messages pass a duplicate and
 * order filter, then a group filter, before their JSON is queued on CmdQueueDispatcher with the
 * sender added. Each message refreshes a timestamp that isLive checks. After open it also listens
 * for the app moving between foreground and background, and sends the matching online state
 * through NsConnectManger.
 */
package com.brasavia.college.main.classroom.interactive.connect;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.brasavia.college.inclass.helper.ClsUploadHelper;
import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.college.main.classroom.interactive.command.CmdQueueDispatcher;
import com.brasavia.college.main.classroom.interactive.event.ControlEvent;
import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.AppUtils;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.Utils;
import com.brasavia.lib_websocket.WebsocketControl;
import com.brasavia.lib_websocket.param.Param;
import com.brasavia.lib_websocket.param.ParamCommand;
import com.brasavia.lib_websocket.util.KeyValuePair;
import com.brasavia.lib_websocket.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ns连接接受
 */

public class NsReceiver implements WebsocketControl.IMsgReceiver, Utils.OnAppStatusChangedListener {

    private String TAG = "NsReceiver";
    private NsSender mSender;


    /**
     * Session ids returned by subscribe replies; a sub-send message whose service id part equals
     * one of these is dropped. An id is removed when the socket that holds it closes.
     */
    private Set<String> mSessionIds = new HashSet<>();
    /**
     * Separator between the service id and the message index in a message's session id, so
     * "abc_12" gives service "abc" and index 12.
     */
    static final String MsgIndex_Synm = "_";
    /**
     * For each service id, the highest accepted message index and the timestamp of that message.
     */
    private Map<String, KeyValuePair<Integer, Long>> mPduIndexes = new HashMap<>();
    /**
     * 最后一次收到消息的时间，用于判断连接是否存活
     */
    private long mLastHeartTime;
    /**
     * 最后一次订阅的时间
     */
    private long mLastSubscribeTime = 0;

    private NsConnectListener connectListener;

    public NsReceiver(Context context, NsSender sender) {
        mSender = sender;
    }

    /**
     * 设置连接状态监听接口
     *
     * @param connectListener 连接状态监听接口
     */
    public void setConnectListener(NsConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    @Override
    public void onOpen(WebsocketControl ws) {
        mSender.setAlive(true);
        // Subscribes to "chat.onsubscribe" with the user's id and the JSON-like profile text from
        // getUserName.
        mSender.sendBinaryMessage(ParamCommand.getSubScribeBytes(
                "chat.onsubscribe", "m_tea", "student", UserHelper.getUId(), getUserName(), true, 0));
        LogUtils.iTag(TAG, "订阅指令 UserName =  " + getUserName());
        // Registered only after open and removed only when the current connection closes.
        AppUtils.registerAppStatusChangedListener(TAG, this);
        ClassRoomGlobal.getInstance().setNsIsOpen(true);

    }

    @Override
    public void dispatchMsg(WebsocketControl ws, Param p) {
        if (p == null) {
            return;
        }

        String sMethod = p.getMethod();
        // Any non-null message refreshes liveness, including heartbeats and "ns.onsubsend" replies
        // that are ignored otherwise.
        mLastHeartTime = System.currentTimeMillis();
        if ("ns.onsubsend".equalsIgnoreCase(sMethod)) {
            return;
        } else if ("chat.onsubscribe".equalsIgnoreCase(sMethod)) {
            mSender.setAlive(true);
            // Position 2 of the reply holds the session id and position 9 the subscribe time,
            // which defaults to 0.
            String sSessionId = p.getString(2);
            mLastSubscribeTime = p.getLong(9, 0);
            mSender.setSessionId(sSessionId);
            mSessionIds.add(sSessionId);
            LogUtils.iTag(TAG, "订阅指令 订阅成功!");
            if (connectListener != null) {
                connectListener.onSuccess();
            }

        } else if (sMethod.equals("chat.onsub_send")) {
            if (processSubSend(p)) {
                String strContent = p.getString(3);
                // The sender is read from the fourth parameter from the end, and the content from
                // position 3.
                String sender = p.getString(p.getSize() - 4);
                if (TextUtils.isEmpty(strContent)) {
                    return;
                }
                handleSubSendMsg(strContent, sender);
            }

        } else if ("chat.heartbeat".equalsIgnoreCase(sMethod)) {

        } else if (sMethod.equalsIgnoreCase("chat.onupload_req") || sMethod.equalsIgnoreCase("chat.onupload")) {
            LogUtils.iTag(TAG, "收到文件上传指令, param = " + p.toString());
            ClsUploadHelper.getInstance().processParam(p);
            mLastHeartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onClose(int code, String reason, WebsocketControl ws) {
        // Only a close of the current connection marks the sender dead, reports failure, drops the
        // app status listener and clears the open flag; a close of an older, replaced socket only
        // forgets its session id.
        if (mSender.getConnection() == ws) {
            LogUtils.iTag(TAG, "setAlive =false 执行");
            mSender.setAlive(false);
            if (connectListener != null) {
                connectListener.onFail(code);
            }
            AppUtils.unregisterAppStatusChangedListener(TAG);
            ClassRoomGlobal.getInstance().setNsIsOpen(false);
        }
        // Runs for every close, old or current, so a closed socket's session id no longer filters
        // messages.
        mSessionIds.remove(ws.getSessionId());
    }


    //解析服务id
    private String parseServiceId(String sSvcId) {
        // Returns "" when there is no separator, for example "abc" gives "" and "abc_12" gives
        // "abc".
        int n = sSvcId.indexOf(MsgIndex_Synm);
        if (n < 0) {
            return "";
        } else {
            return sSvcId.substring(0, n);
        }
    }

    //解析索引
    private int parseMessageId(String sSvcId) {
        int n = sSvcId.indexOf(MsgIndex_Synm);
        if (n < 0) {
            return 0;
        } else {
            // Only the text after the first separator is parsed, so "abc_12" gives 12; without a
            // separator the index is 0.
            return StringUtils.parseInt(sSvcId.substring(n + 1));
        }
    }

    /**
     * -1 means there is no usable earlier index: either the service is unseen, or the stored
     * message is older than the new one. In both cases any index of 0 or more passes the check in
     * processSubSend.
     */
    private int getLastMessageId(String sSvcId, long createTime) {
        if (mPduIndexes.containsKey(sSvcId)) {
            KeyValuePair<Integer, Long> pair = mPduIndexes.get(sSvcId);
            //记录的时间早于新消息时，不再比较索引
            if (pair.getValue() < createTime) {
                return -1;
            } else {
                return pair.getKey();
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns true when the message should be handled. With stored (5, 1000), a message at time
     * 2000 with index 3 gets -1 from getLastMessageId and is accepted, and the entry becomes (3,
     * 2000). At time 900 with index 3 it is compared with 5 and dropped.
     */
    private boolean processSubSend(Param p) {

        String sSessionId = p.getString(1);
        // The timestamp is the last parameter and is treated as 0 when it cannot be parsed.
        long timestamp = StringUtils.parseLong(p.getString(p.getSize() - 1), 0);
        String sSvcId = parseServiceId(sSessionId);
        if (TextUtils.isEmpty(sSvcId)) {
            // A session id with no separator skips both the session check and the index check.
            return true;
        }
        if (mSessionIds.contains(sSvcId)) {
            return false;
        } else {
            int nMsgId = parseMessageId(sSessionId);
            int nLastMsgId = getLastMessageId(sSvcId, timestamp);
            // A strict comparison, so a repeated index with the same or an earlier timestamp is
            // dropped.
            if (nMsgId > nLastMsgId) {
                KeyValuePair<Integer, Long> pair = mPduIndexes.get(sSvcId);
                if (pair != null) {
                    pair.setKey(nMsgId);
                    pair.setValue(timestamp);
                } else {
                    mPduIndexes.put(sSvcId, new KeyValuePair<>(nMsgId, timestamp));
                }
                return true;
            } else {
                return false;
            }
        }
    }

    private void handleSubSendMsg(String strContent, String sender) {

        try {
            JSONObject jsonObject = new JSONObject(strContent);
            // getString throws when "sortid" is missing; the catch below prints the error and the
            // message is dropped.
            String sortId = jsonObject.getString("sortid");
            if (TextUtils.equals("heart", sortId)) {
                return;
            }
            String group = jsonObject.optString("group");
            if (isSameGroupCmd(group)) {
                // The sender is added to the JSON before queuing, so command handlers can read who
                // sent it.
                jsonObject.put("sender", sender);
                CmdQueueDispatcher.instance().putCommand(jsonObject);
            } else {
                LogUtils.iTag(TAG, "丢弃指令 group错误" + strContent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public boolean isLive() {
        // A connection counts as live if any message arrived in the last 15000 ms.
        return System.currentTimeMillis() - mLastHeartTime < 15000L;
    }

    //是否是允许的指令
    private boolean isSameGroupCmd(String group) {
        // Commands with no group, or with no sender to compare against, are always accepted.
        if (TextUtils.isEmpty(group) || mSender == null)
            return true;

        String mClsGroup = mSender.getDeviceId();
        String masterClsGroup = mSender.getMasterDeviceId();

        LogUtils.iTag(TAG, "group is " + group + " deviceId is " + mClsGroup + " masterId is " + masterClsGroup);

        // With no own device id set, every group is accepted.
        if (TextUtils.isEmpty(mClsGroup)) {
            return true;
        }

        // A group matching the master device id is accepted only when a master id is set.
        if (!TextUtils.isEmpty(masterClsGroup) && group.equals(masterClsGroup)) {
            return true;
        }

        if (group.equals(mClsGroup)) {
            return true;
        }

        return false;
    }


    private String getUserName() {

        // Builds profile JSON with backslash-escaped quotes, so the result holds \" sequences
        // rather than bare quotes. The name is URI-encoded, for example "A B" becomes "A%20B".
        // OpenClassId and ClassName are empty, and group is the sender's device id.
        return String.format("{\\\"name\\\":\\\"%s\\\",\\\"avatar\\\":\\\"%s\\\",\\\"OpenClassId\\\":\\\"%s\\\",\\\"ClassName\\\":\\\"%s\\\",\\\"group\\\":\\\"%s\\\"}",
                Uri.encode(UserHelper.getRealname()),
                UserHelper.getAvatar(),
                "",
                Uri.encode(""),
                mSender.getDeviceId());
    }


    @Override
    public void onForeground() {
        // Posts APP_BACK on the event bus, then reports the student as online.
        EventBus.getDefault().post(new ControlEvent(ControlEvent.APP_BACK));
        NsConnectManger.getInstance().sendStuOnLineCommand(true);
    }

    @Override
    public void onBackground() {
        // Posts APP_LEAVE, then reports the student as offline; both calls are skipped while a
        // live cast runs.
        EventBus.getDefault().post(new ControlEvent(ControlEvent.APP_LEAVE));

        NsConnectManger.getInstance().sendStuOnLineCommand(false);
    }
}
