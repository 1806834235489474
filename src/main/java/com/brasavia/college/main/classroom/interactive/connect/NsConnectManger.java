/*
 * Process-wide single instance that owns one NsSender and turns classroom actions into JSON
 * commands sent over it. init creates a fresh sender and tears down any earlier one, and
 * setConnectListener and setDeviceId only forward to the sender that exists at that moment, so
 * they take effect only after init. connect also needs init first, because it uses mSender without
 * a null check. The first connect opens the socket and later calls reconnect, until destroy resets
 * that. Every send method builds a JSON object with at least "type", "sortid" and "target", passes
 * its text to sendSubsendCommand, and does nothing when no sender exists.
 */
package com.brasavia.college.main.classroom.interactive.connect;

import android.content.Context;
import android.util.Log;

import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.DeviceUtils;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.rtsp.RealCastService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ns连接管理
 */

public class NsConnectManger {


    private final static String TAG = "NsConnectManger";
    /**
     * 课堂教学服务号
     */
    private static final int LIGHT_CLASS_SERVICE_ID = 1;

    /**
     * Picks between NsSender.connect and reConnect in connect(); it is true after construction and
     * again after destroy.
     */
    private boolean mbFirstConn = true;

    private NsSender mSender;
    private static NsConnectManger instance;

    private NsConnectManger() {
    }

    /**
     * Creates the instance lazily on the first call; the second check inside the synchronized
     * block stops two racing threads from each building one.
     */
    public static NsConnectManger getInstance() {
        if (instance == null) {
            synchronized (NsConnectManger.class) {
                if (instance == null) {
                    instance = new NsConnectManger();
                }
            }
        }
        return instance;
    }


    /**
     * Returns null before init and after destroy.
     */
    public NsSender getSender() {
        return mSender;
    }

    /**
     * 设置ws连接状态监听接口
     *
     * @param connectListener 连接状态接受接口
     */
    public NsConnectManger setConnectListener(NsConnectListener connectListener) {
        // Before init there is no sender, so the listener is dropped rather than kept for later.
        if (mSender != null) {
            mSender.setConnectListener(connectListener);
        }
        return this;
    }


    /**
     * 设置设备id
     *
     * @param deviceId 设备id
     */
    public NsConnectManger setDeviceId(String deviceId, String masterId) {
        // Same as above: the ids are lost if no sender exists yet; NsReceiver compares incoming
        // "group" fields against these ids.
        if (mSender != null) {
            mSender.setDeviceId(deviceId, masterId);
        }
        return this;
    }

    /**
     * 初始化
     *
     * @param context 上下文
     */
    public NsConnectManger init(Context context) {
        // destroy disconnects the old socket and sets mbFirstConn back to true, so the new
        // sender's first connect opens a socket instead of calling reConnect.
        if (mSender != null) {
            destroy();
        }
        // The class service id is handed to the sender as its op code, which it passes to
        // WebsocketControl.connect.
        mSender = new NsSender(context, LIGHT_CLASS_SERVICE_ID);
        return this;
    }


    /**
     * 连接ws
     *
     * @param wsUrl 连接地址
     */
    public void connect(String wsUrl) {
        // The URL must be stored first, because NsSender.connect reads the sender's wsUrl field
        // rather than taking a parameter.
        mSender.setWsUrl(wsUrl);
        if (mbFirstConn) {
            mSender.connect();
            mbFirstConn = false;
        } else {
            // reConnect closes the current socket, opens one to wsUrl and records that address.
            mSender.reConnect(wsUrl);
        }
    }

    /**
     * 检测ws是否处于连接状态
     *
     * @return 连接状态
     */
    public boolean isConnect() {
        // True only while a sender exists and NsSender.isAlive holds, which also requires that a
        // message arrived within the last 15 seconds.
        return mSender != null && mSender.isAlive();
    }

    /**
     * 断开连接
     */
    public void destroy() {
        LogUtils.iTag(TAG, "destroy connect");
        if (mSender != null) {
            mSender.disConnect();
        }
        // With mSender null every send method becomes a no-op until init runs again.
        mSender = null;
        mbFirstConn = true;
    }

    /**
     * 发送请求进入课堂教学命令
     *
     * @param deviceId 设备id
     */
    public void sendReqEnterCommand(String deviceId) {
        // Asks to enter classroom teaching; the device id is sent as given and the phone name
        // comes from DeviceUtils.
        if (mSender != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "ps");
                jsonObject.put("sortid", "reqenter");
                jsonObject.put("target", "null");
                jsonObject.put("os", "android");
                jsonObject.put("deviceId", deviceId);
                jsonObject.put("phonename", DeviceUtils.getPhoneName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Errors from put are caught and printed, and the object is still sent with whatever
            // fields went in before the failure.
            mSender.sendSubsendCommand(jsonObject.toString());
        }
    }

    /**
     * 发送开启课堂命令
     */
    public void sendStartCommand() {
        if (mSender != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "ps");
                jsonObject.put("sortid", "start");
                jsonObject.put("target", "null");
                // The login, size and QR fields are always sent as empty strings; only type,
                // sortid, target, os and phonename carry values.
                jsonObject.put("isLogin", "");
                jsonObject.put("userName", "");
                jsonObject.put("pwd", "");
                jsonObject.put("sync", "");
                jsonObject.put("os", "android");
                jsonObject.put("width", "");
                jsonObject.put("height", "");
                jsonObject.put("qrtype", "");
                jsonObject.put("phonename", DeviceUtils.getPhoneName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtils.iTag(TAG, "sendStartCommand-data=" + jsonObject.toString());
            mSender.sendSubsendCommand(jsonObject.toString());
        }
    }

    /**
     * 发送心跳包
     */
    public void sendHeartCommand(String id) {
        if (mSender != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "ps");
                jsonObject.put("sortid", "heart");
                jsonObject.put("target", "null");
                // The heartbeat carries only the caller's id; NsReceiver discards incoming
                // messages whose sortid is "heart".
                jsonObject.put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSender.sendSubsendCommand(jsonObject.toString());
        }
    }

    /**
     * 发送老师端输入框信息
     *
     * @param type  0:插入 1:删除 2:回车
     * @param input 插入/删除的内容
     */
    public void sendInputCommand(int type, String input) {
        if (mSender != null) {
            // Logs the typed text in plain form before it is encoded.
            Log.d(TAG, "发送输入框信息 type = " + type + " input = " + input);

            JSONObject jsonObject = new JSONObject();
            try {
                // type indexes this array: 0 gives "inputstr", 1 "del", 2 "enter". Any other value
                // throws inside the try before any field is put, so the catch prints it and "{}"
                // is sent.
                String[] sortid = {"inputstr", "del", "enter"};
                jsonObject.put("sortid", sortid[type]);
                jsonObject.put("target", "osinput");
                jsonObject.put("cmd", "null");
                jsonObject.put("type", "ps");
                // The text is form-encoded as UTF-8, so a space in input becomes "+".
                jsonObject.put("content", URLEncoder.encode(input, "utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSender.sendSubsendCommand(jsonObject.toString());
        }
    }

    public void sendInputStateCommand(int state) {
        if (mSender != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                // The state number goes out as a string in "cmd", for example 1 becomes "1", with
                // sortid "inputstart".
                jsonObject.put("cmd", state + "");
                jsonObject.put("content", "");
                jsonObject.put("target", "osinput");
                jsonObject.put("sortid", "inputstart");
                jsonObject.put("type", "ps");
            } catch (Exception e) {
            }
            mSender.sendSubsendCommand(jsonObject.toString());
        }

    }

    /**
     * 发送结束课堂命令
     */
    public void sendEndCommand() {
        if (mSender != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "ps");
                jsonObject.put("sortid", "end");
                jsonObject.put("target", "null");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSender.sendSubsendCommand(jsonObject.toString());
        }
    }

    /**
     * 发送学生拒绝上台命令
     *
     * @param group 分组
     */
    public void sendStuOnScreenRefuseCommand(String group) {
        if (mSender != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Refuse and confirm send the same message shape with flag "false"; only "module"
                // tells them apart.
                jsonObject.put("type", "cls");
                jsonObject.put("sortid", "setinfo");
                jsonObject.put("target", "null");
                jsonObject.put("module", "refuseOnScreen");
                jsonObject.put("flag", "false");
                jsonObject.put("uid", UserHelper.getUId());
                // The real name is URL-encoded as UTF-8 before it is put; an encoding failure is
                // caught below and leaves "name" out.
                jsonObject.put("name", URLEncoder.encode(UserHelper.getRealname(), "UTF-8"));
                jsonObject.put("os", "android");
                jsonObject.put("group", group);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            LogUtils.iTag(TAG, "json is" + jsonObject.toString());
            mSender.sendSubsendCommand(jsonObject.toString());
        }
    }

    /**
     * 发送学生确认上台命令
     *
     * @param group 分组
     */
    public void sendStuOnScreenConfirmCommand(String group) {
        if (mSender != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "cls");
                jsonObject.put("sortid", "setinfo");
                jsonObject.put("target", "null");
                jsonObject.put("module", "confirmOnScreen");
                jsonObject.put("flag", "false");
                jsonObject.put("uid", UserHelper.getUId());
                jsonObject.put("name", URLEncoder.encode(UserHelper.getRealname(), "UTF-8"));
                jsonObject.put("os", "android");
                jsonObject.put("group", group);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mSender.sendSubsendCommand(jsonObject.toString());
        }
    }

    /**
     * 发送学生上台命令
     *
     * @param streamid   RTSP推流guid
     * @param url        RTSP推流地址
     * @param messagesrc 消息来源
     * @param group      分组
     */
    public void sendStuOnScreenCommand(String streamid, String url, String messagesrc, String group) {
        if (mSender != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "cls");
                jsonObject.put("sortid", "stuonscreen");
                jsonObject.put("target", "null");
                jsonObject.put("streamid", streamid);
                jsonObject.put("uid", UserHelper.getUId());
                // Here the name is put as returned by UserHelper, without URL encoding.
                jsonObject.put("name", UserHelper.getRealname());
                jsonObject.put("os", "android");
                jsonObject.put("url", url);
                jsonObject.put("messagesrc", messagesrc);
                jsonObject.put("group", group);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSender.sendSubsendCommand(jsonObject.toString());
        }
    }

    /**
     * 通知当前登录状态
     *
     * @param isOnLine 是否在线
     */
    public void sendStuOnLineCommand(boolean isOnLine) {
        //直播模式下不必发送状态信息
        if (RealCastService.isLive()) {
            // While RealCastService reports a live session, no online state is sent, whether the
            // app is in the foreground or the background.
            return;
        }
        if (mSender != null) {
            JSONObject jsonObject = new JSONObject();
            // Stays "" if encoding fails, so the command still goes out with an empty name.
            String encodeName = "";
            try {
                encodeName = URLEncoder.encode(UserHelper.getRealname(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                jsonObject.put("type", "cls");
                jsonObject.put("sortid", "stuonline");
                jsonObject.put("target", "null");
                // Sent as the number 1 for online and 0 for offline, not as a string.
                jsonObject.put("state", isOnLine ? 1 : 0);
                jsonObject.put("uid", UserHelper.getUId());
                jsonObject.put("name", encodeName);
                jsonObject.put("os", "android");
                // The group is the sender's own device id, the same value NsReceiver uses to
                // accept incoming commands.
                jsonObject.put("group", mSender.getDeviceId());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtils.iTag(TAG, "sendStuOnLineCommand =" + isOnLine, "uid=" + UserHelper.getUId());
            mSender.sendSubsendCommand(jsonObject.toString());
        }
    }


}
