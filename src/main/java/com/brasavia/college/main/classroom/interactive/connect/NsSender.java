/*
 * Wraps one WebsocketControl and the NsReceiver attached to it. connect_i builds both for a URL,
 * and disConnect_i closes the control, clears its pending commands and drops it. The public
 * connect, disConnect and reConnect serialize these steps on the instance. Send methods return
 * quietly when the control cannot send. isAlive combines the receiver's recent-message check, the
 * flag NsReceiver sets, and the control's own send state.
 */
package com.brasavia.college.main.classroom.interactive.connect;

import android.content.Context;
import android.text.TextUtils;

import com.brasavia.lib_common.user.UserHelper;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_websocket.ConstDef;
import com.brasavia.lib_websocket.WebsocketControl;

/**
 * ns连接发送
 */

public class NsSender implements WebsocketControl.IMsgSender {
    private String TAG = NsSender.class.getName();

    /**
     * Passed as the class id when the control connects.
     */
    public final static String classid = "m_tea";
    private String wsUrl;//ns连接地址
    private Context mContext;//上下文
    private WebsocketControl control;//ns管理连接命令控制
    /**
     * Service number given by the creator and passed to WebsocketControl.connect.
     */
    private int mOpCode = 0;

    private NsReceiver mReceiver;//ns接受消息处理
    /**
     * Set true by NsReceiver on open and on a subscribe reply; cleared on close of the current
     * socket and on disconnect.
     */
    private boolean mAlive;
    private String deviceId;//设备id
    private String masterDeviceId;//主控设备id
    /**
     * Copied into each new NsReceiver inside connect_i, so setting it after connecting does not
     * reach the receiver already in use.
     */
    private NsConnectListener connectListener;

    public NsSender(Context context, int opCode) {
        mContext = context;
        mOpCode = opCode;
    }


    public String getWsUrl() {
        return wsUrl;
    }

    public void setWsUrl(String wsUrl) {
        this.wsUrl = wsUrl;
    }

    public void setConnectListener(NsConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    /**
     * 设置设备id,id做为分组使用
     *
     * @param deviceId 设备id
     * @param masterId 主控设备id
     */
    public void setDeviceId(String deviceId, String masterId) {
        this.deviceId = deviceId;
        this.masterDeviceId = masterId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getMasterDeviceId() {
        return masterDeviceId;
    }

    /**
     * 开启ns连接
     *
     * @param uri 连接地址
     */
    private void connect_i(String uri) {
        // A different URL tears down the current control first, so the sendable check below is
        // made against the new address.
        if (control != null && (!TextUtils.equals(control.getWsUrl(), uri))) {
            disConnect_i();
        }
        // An existing sendable control for the same URL is kept, so connecting twice does not open
        // a second socket.
        if (canSend()) {
            return;
        }
        // A new receiver per connection restarts its session ids, message indexes and liveness
        // timestamp.
        mReceiver = new NsReceiver(mContext, this);
        mReceiver.setConnectListener(connectListener);
        control = new WebsocketControl(mContext);
        control.setReceiveListener(mReceiver);
        control.setWsUrl(uri);
        control.connect(classid, UserHelper.getUId(), mOpCode);
    }

    /**
     * 关闭ns连接,并清除缓存数据
     */
    private void disConnect_i() {
        // Cleared even when no control exists, so isAlive reports false right away.
        setAlive(false);
        if (control != null) {
            control.disConnect();
            // Clears pending commands of the control just disconnected, before it is dropped.
            reset();
            control = null;
        }
    }

    public boolean isAlive() {
        if (control == null || mReceiver == null) {
            return false;
        } else {
            // All three must hold: a message seen within 15 seconds, the alive flag set, and the
            // control able to send.
            if (!mReceiver.isLive()) return false;
            if (!mAlive) return false;
            return control.canSend();
        }
    }

    void setAlive(boolean b) {
        mAlive = b;
    }

    /**
     * 检测是否可以发送数据
     *
     * @return 是否可以发送
     */
    public boolean canSend() {
        if (control != null && control.canSend()) {
            return true;
        }
        LogUtils.e(TAG, "无法发送数据");
        return false;
    }

    WebsocketControl getConnection() {
        return control;
    }


    /**
     * 发送二进制消息
     *
     * @param payload 消息数据
     */
    public void sendBinaryMessage(byte[] payload) {
        if (!canSend()) return;
        control.sendBinaryMessage(payload);
    }


    /**
     * 发送指令
     *
     * @param content 传递数据
     */
    public void sendSubsendCommand(String content) {
        if (!canSend()) return;
        LogUtils.iTag(TAG, "content:" + content);
        // Each command goes out through the control with the teacher role constant.
        control.sendSubsendCommand(content, false, ConstDef.SEND_ROLE_TEACHER);
    }

    /**
     * 上传文件数据
     *
     * @param content 传递数据
     */
    public void sendUpload(byte[] content, long offset, String fileName, String role) {
        if (!canSend()) return;
        control.sendUpload(content, offset, fileName, role);
    }


    @Override
    public void setSessionId(String sSid) {
        if (control != null) {
            control.setSessionId(sSid);
        }
    }

    @Override
    public int getOpCode() {
        return mOpCode;
    }


    @Override
    public void connect() {
        synchronized (this) {
            connect_i(wsUrl);
        }
    }

    @Override
    public void reset() {
        if (control != null) {
            control.clearCommandMap();
        }
    }

    @Override
    public void disConnect() {
        synchronized (this) {
            disConnect_i();
        }
    }

    /**
     * @param uri 连接地址
     */
    @Override
    public void reConnect(String uri) {
        synchronized (this) {
            disConnect_i();
            connect_i(uri);
            // Stored after connecting, so later connect calls use the new address.
            wsUrl = uri;
        }
    }
}
