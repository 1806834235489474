/*
 * Keeps up to four helpers, one for each op code 0 to 3, in a static array filled on demand by
 * getInstance. Each helper owns one WebSocketConnection, its options and a MsgHeartBeat, and
 * passes connect, send and clear calls on to the connection. destroyConnect stops a slot's
 * heartbeat with a logout frame, disconnects it and empties the slot, so the next getInstance
 * builds a fresh helper.
 */
package com.brasavia.lib_websocket;

import android.os.Message;

import com.brasavia.lib_websocket.param.Param;

public class WebsocketHelper {
    private static final String TAG = WebsocketHelper.class.getSimpleName();
    final static int FORCE_OP_CODE = 2;
    private WebSocket mConnection = null;
    public static final int HEARTBEAT_SECOND = 5;
    private MsgHeartBeat mHeartBeat = null;
    private MessageHandler mMessageHandler = null;
    private WebSocketConnectionHandler mHandler;
    private String mWsuri;
    private WebSocketOptions mOptions;
    private String mUid;

    private static final int OP_CODE_COUNT = 4;
    private static WebsocketHelper[] sWSHelpers = new WebsocketHelper[OP_CODE_COUNT];

    public WebsocketHelper(int opcode) {
        mConnection = new WebSocketConnection();
        mHeartBeat = new MsgHeartBeat(opcode);
        mOptions = new WebSocketOptions();
    }

    public static WebsocketHelper getInstance(int opcode) {
        // Op codes outside 0 to 3, e.g. 4 or -1, give null instead of throwing.
        if (opcode < 0 || opcode >= OP_CODE_COUNT)
            return null;

        // Made on first use; later calls return the same object until destroyConnect empties the
        // slot.
        if (sWSHelpers[opcode] == null)
            sWSHelpers[opcode] = new WebsocketHelper(opcode);

        return sWSHelpers[opcode];
    }

    public int getOpCode() {
        // The op code is kept by the heartbeat object, not by the helper itself.
        return mHeartBeat.getOpCode();
    }

    public MessageHandler getMessageHandler() {
        return mMessageHandler;
    }

    public void sendMessage(Param p) {
        if (null != mMessageHandler) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = p;
            mMessageHandler.sendMessage(msg);
        }
    }

    public void connect(final String wsuri, String uid, WebSocketConnectionHandler handler) {
        mWsuri = wsuri;
        mUid = uid;
        mHandler = handler;

        // The shared options get a 3000 ms reconnect interval before each connect.
        mOptions.setReconnectInterval(3000);
        try {
            mConnection.connect(mWsuri, mHandler, mOptions);
        } catch (WebSocketException e) {
            e.printStackTrace();
        }
    }

    public void heartBeat(String cls, String uid) {
        mHeartBeat.set(cls, uid);
        // HEARTBEAT_SECOND is 5, so one beat goes out at once and then one every 5000 ms.
        mHeartBeat.keepLoginAlive(HEARTBEAT_SECOND);
    }

    public void logout() {
        mHeartBeat.dropLogin();
    }

    private void stopService() {
        // Logout comes first so its frame is sent while the connection is still open.
        mHeartBeat.dropLogin();
        disConnected();
    }

    public boolean isConnected() {
        return mConnection.isConnected();
    }

    private void disConnected() {
        mConnection.disconnect();
    }

    public void clearMessage() {
        mConnection.clearMessage();
    }

    public void sendTextMessage(String payload) {
        mConnection.sendTextMessage(payload);
    }

    public void sendBinaryMessage(byte[] payload) {
        mConnection.sendBinaryMessage(payload);
    }

    public void sendPduMessage(Param pdu) {
        mConnection.sendPduMessage(pdu);
    }

    public void sendBinaryMessage(WebSocketMessage.MessageBuffer buffer) {
        mConnection.sendBinaryMessage(buffer);
    }

    public void sendRawTextMessage(byte[] payload) {
        mConnection.sendRawTextMessage(payload);
    }

    public static void destroyConnect() {
        // Covers every slot from 0 to 3; empty slots are skipped by the single-slot version.
        for (int i = 0; i < OP_CODE_COUNT; i++)
            destroyConnect(i);
    }

    public static void destroyConnect(int opcode) {
        if (opcode < 0 || opcode >= OP_CODE_COUNT)
            return;
        if (sWSHelpers[opcode] != null) {
            sWSHelpers[opcode].stopService();
            // The slot is cleared only after stopService, so the logout inside it finds this same
            // helper through getInstance instead of building a new one.
            sWSHelpers[opcode] = null;
        }
    }
}
