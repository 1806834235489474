package com.brasavia.lib_websocket;

import com.brasavia.lib_websocket.param.Param;

/**
 * Callbacks of a WebSocket connection, all run on the main thread; override the ones needed.
 * Binary frames that decode as a ParamCoder frame arrive as onBinaryMessage(Param), any other
 * binary frame as onBinaryMessage(byte[]).
 */
public class WebSocketConnectionHandler {
    /**
     * onClose codes. 0 is left to callers that report their own close.
     */
    public static final int CLOSE_NORMAL = 1;
    /**
     * These are library codes, not websocket status codes such as 1000; CLOSE_NORMAL is reported
     * for any close by the peer.
     */
    public static final int CLOSE_CANNOT_CONNECT = 2;
    public static final int CLOSE_CONNECTION_LOST = 3;
    public static final int CLOSE_PROTOCOL_ERROR = 4;
    public static final int CLOSE_INTERNAL_ERROR = 5;
    public static final int CLOSE_SERVER_ERROR = 6;
    /**
     * The connection is down and a reconnect is scheduled (WebSocketOptions reconnect interval).
     */
    public static final int CLOSE_RECONNECT = 7;

    /**
     * Runs after sends queued while opening were handed to the socket; after CLOSE_RECONNECT it
     * may run again.
     */
    public void onOpen() {
    }

    public void onClose(int code, String reason) {
    }

    public void onTextMessage(String payload) {
    }

    public void onRawTextMessage(byte[] payload) {
    }

    public void onBinaryMessage(byte[] payload) {
    }

    public void onBinaryMessage(Param p) {
    }
}
