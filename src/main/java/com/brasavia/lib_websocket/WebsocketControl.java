/*
 * Wraps one WebsocketHelper for a class session: connect stores the class and user ids, takes the
 * helper for an op code and opens the socket with the anonymous connection handler. That handler
 * starts the heartbeat on open and forwards close events and binary frames, decoded to Param, to
 * the registered IMsgReceiver. The upload and pass-through senders check canSend, then build
 * frames with ParamCommand. disConnect reports a close, destroys the helper's slot and clears the
 * ids, and ConstDef.WS_CLOSED turns connect, disConnect and canSend into no-ops.
 */
package com.brasavia.lib_websocket;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brasavia.lib_websocket.param.Param;
import com.brasavia.lib_websocket.param.ParamCoder;
import com.brasavia.lib_websocket.param.ParamCommand;
import com.brasavia.lib_websocket.util.FileUtils;

import java.util.TreeMap;

/**
 * 针对每个窗口的 命令抽象
 */
public class WebsocketControl {
    public static final String USER_CANNEL_UPLOAD = "USER_CANNEL_UPLOAD";
    public static final String NOT_FOUND_FILE = "NOT_FOUND_FILE";
    public static final String NOT_CONNECTION_SERVICE = "NOT_CONNECTION_SERVICE";
    public final static int sendStrokeCount = 100;
    public final static int sendLaserCount = 20;
    public final static String MsgIndex_Synm = "_";
    /**
     * Static, so the counter is shared by all instances and is not reset by disConnect or a new
     * session id.
     */
    public static int sMsgIndex = 0;
    /**
     * 文件上传的回调标准命令
     */
    public final static String CALLBACK_UPLOAD = "chat.onupload";
    /**
     * 文件上传请求的回调标准命令
     */
    public final static String CALLBACK_UPLOAD_REQ = "chat.onupload_req";
    /**
     * Websocket 传输的透明命令
     */
    public final static String CALLBACK_SUB_SEND = "chat.onsub_send";
    /**
     * Websocket断开前，清除所有临时的命令缓存
     */
    public final static String CALLBACK_SUB_CLEAR = "chat.onsub_clear";

    private String mClsId = "";
    private String mUId = "";
    private Context mContext;
    private IMsgReceiver mMsgReceiver = null;
    private String mWsUrl = "ws://203.0.113.10:81/chat";
    /**
     * The TreeMap keeps command keys sorted, and putting an existing key replaces its Pair.
     */
    private TreeMap<String, Pair> mCommandMap = new TreeMap<String, Pair>();
    private int upload_by_ws_size = 128 * 1024;// 128K
    private String mSessionId = "";


    /**
     * Null until connect and again after disConnect; canSend checks it, so the guarded send paths
     * need connect first.
     */
    private WebsocketHelper mHelper = null;

    public class Pair {

        public Pair(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public String key;
        public Object value;
    }

    public enum COMMAND_TYPE {
        pdf,
        h5,
        cls,
        rfb
    }

    private void logWsMsg(String tag, Param p) {
    }

    public interface IMsgReceiver {
        public void onOpen(WebsocketControl bean);

        public void dispatchMsg(WebsocketControl bean, Param param);

        public void onClose(int code, String reason, WebsocketControl bean);
    }

    public interface IMsgSender {
        public int getOpCode();

        public void reset();

        public void connect();

        public void disConnect();

        public void reConnect(String ws);

        public void setSessionId(String id);
    }

    public WebsocketControl(Context context) {
        mContext = context;
    }

    public void setWsUrl(String ws) {
        mWsUrl = ws;
    }

    public String getWsUrl() {
        return mWsUrl;
    }

    public void setSessionId(String id) {
        mSessionId = id;
    }

    public String getSessionId() {
        return mSessionId;
    }

    /**
     * The map key is key, while the stored Pair holds type as its key and value as its value.
     */
    public void putCommandMap(String key, Object value, String type) {
        mCommandMap.put(key, new Pair(type, value));
    }

    public void clearCommandMap() {
        mCommandMap.clear();
    }

    public WebsocketHelper getWsHelper() {
        return mHelper;
    }

    public void connect(String clsId, String uId, int opCode) {
        if (ConstDef.WS_CLOSED)
            return;
        mClsId = clsId;
        mUId = uId;
        // The helper is taken only once per instance, so a later connect with another opCode keeps
        // using the first helper until disConnect clears it.
        if (mHelper == null)
            mHelper = WebsocketHelper.getInstance(opCode);

        // A helper that is already connected is not reconnected, so a repeated connect only
        // updates the stored ids.
        if (mHelper != null && !mHelper.isConnected())
            mHelper.connect(mWsUrl, uId, mHandler);
    }

    /**
     * A field, so the same callback object is handed to the helper on every connect of this
     * instance.
     */
    WebSocketConnectionHandler mHandler = new WebSocketConnectionHandler() {
        private String WS_TAG = "WebSocket";

        @Override
        public void onOpen() {
            Log.v(WS_TAG, "onOpen 触发 mConnectId=" + WebsocketControl.this);
            if (null != mContext && null != mHelper) {
                // The heartbeat starts only once the socket is open, and only when a Context was
                // given to the constructor.
                mHelper.heartBeat(mClsId, mClsId);
            }
            if (null != mMsgReceiver) {
                mMsgReceiver.onOpen(WebsocketControl.this);
            }
        }

        @Override
        public void onClose(int code, String reason) {
            Log.v(WS_TAG, "onClose 触发mConnectId=" + WebsocketControl.this);
            if (null != mMsgReceiver) {
                mMsgReceiver.onClose(code, reason, WebsocketControl.this);
            }
        }

        @Override
        public void onTextMessage(String payload) {
            // Text and raw-text frames are decoded but not passed to the receiver; only binary
            // frames reach dispatchMsg.
            Param p = ParamCoder.decode(payload);
            logWsMsg(WS_TAG, p);
        }

        @Override
        public void onBinaryMessage(byte[] payload) {
            Param p = ParamCoder.decode(payload);
            logWsMsg(WS_TAG, p);
            dispatchMsg(p);
        }

        @Override
        public void onRawTextMessage(byte[] payload) {
            Param p = ParamCoder.decode(payload);
            logWsMsg(WS_TAG, p);
        }

        @Override
        public void onBinaryMessage(Param p) {
            dispatchMsg(p);
        }
    };

    private void dispatchMsg(Param p) {
        if (null != mMsgReceiver) {
            mMsgReceiver.dispatchMsg(WebsocketControl.this, p);
        }
    }

    public void disConnect() {
        if (ConstDef.WS_CLOSED)
            return;

        // The receiver hears close code 0 with an empty reason before teardown, even when no
        // connection was ever opened.
        mHandler.onClose(0, "");
        if (mHelper != null) {
            // Stops the slot's heartbeat with a logout frame, disconnects and empties the slot, so
            // the next getInstance for that op code builds a new helper.
            WebsocketHelper.destroyConnect(mHelper.getOpCode());
            mHelper = null;
        }
        mClsId = "";
        mUId = "";
    }

    public boolean canSend() {
        if (ConstDef.WS_CLOSED)
            return false;
        if (mHelper != null && mHelper.isConnected())
            return true;
        return false;
    }

    public void setReceiveListener(IMsgReceiver l) {
        mMsgReceiver = l;
    }
    

    /**
     * Picks a file name that carries one suffix; e.g. id "a" and path "x/b.pdf" give "a.pdf" when
     * the suffix of "a" is empty, and an id with its own suffix is kept as it is.
     */
    public String getFileName(String id, String path){
        String suffixOfId = FileUtils.getSuffixName(id);
        String suffixOfPath = FileUtils.getSuffixName(path);
        // Equal suffixes, both empty included, return id unchanged; every branch returns id as it
        // is except the one where id has no suffix.
        if (suffixOfId.equals(suffixOfPath))
            return id;
        else if (TextUtils.isEmpty(suffixOfId)) {
            return id + suffixOfPath;
        } else if (TextUtils.isEmpty(suffixOfPath) && id.endsWith(suffixOfId))
            return id;
        else
            return id;
    }

    public void sendBinaryMessage(byte[] payload) {
        mHelper.sendBinaryMessage(payload);
    }

    public void sendUpload(byte[] content, long offset, String fileName, String role) {
        if (!canSend())
            return;
        // Uses the ids stored by connect, which are empty before connect and after disConnect.
        sendUploadCommand(mClsId, mUId, content, offset, fileName, role);
    }

    /**
     * 文件上传
     */
    private void sendUploadCommand(String classId, String uId, byte[] content, long offset,
                                   String fileName, String role) {
        if (!canSend())
            return;

        // The offset travels as decimal text, e.g. 131072 becomes "131072".
        byte[] command = ParamCommand.getUploadBytes(CALLBACK_UPLOAD, classId, uId, fileName, role,
                String.valueOf(offset), content);

        sendBinaryMessage(command);
    }

    /**
     * <p>
     * 功能描述：发送透传命令
     * </p>
     *
     * @param content 透传内容
     */
    public void sendSubsendCommand(String content, boolean isCache, String role) {
        // Uses the class id stored by connect, which is empty before connect and after disConnect.
        sendSubsendCommand(mClsId, content, isCache, role);
    }

    /**
     * <p>
     * 功能描述：发送透传命令
     * </p>
     *
     * @param content 透传内容
     */
    private void sendSubsendCommand(String clsId, String content, boolean isCache, String role) {
        if (!canSend())
            return;
        // Message id is sessionId + "_" + counter, e.g. "s1_0", "s1_1".
        String msgId = mSessionId + MsgIndex_Synm + sMsgIndex++;
        // getBytes uses the platform default charset, UTF-8 on Android; the built Param goes out
        // through sendPduMessage rather than as raw bytes.
        Param pdu = ParamCommand.getSubSendBytes(CALLBACK_SUB_SEND, clsId, msgId, mUId,
                content.getBytes(), isCache, role);

        mHelper.sendPduMessage(pdu);
    }
}
