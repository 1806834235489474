package com.brasavia.lib_websocket;

import com.brasavia.lib_websocket.param.Param;

/**
 * A client websocket connection. Sends are dropped while the connection is not open.
 */
public interface WebSocket {

    void connect(String wsUri, WebSocketConnectionHandler handler) throws WebSocketException;

    void connect(String wsUri, WebSocketConnectionHandler handler, WebSocketOptions options)
            throws WebSocketException;

    /**
     * Closes the connection and stops reconnecting; the handler gets no further callbacks.
     */
    void disconnect();

    /**
     * True from the socket opening until it closes or is lost.
     */
    boolean isConnected();

    /**
     * Drops messages that are queued but not yet handed to the socket.
     */
    void clearMessage();

    /**
     * Queued while opening or waiting to reconnect; dropped when there is no connection at all.
     */
    void sendTextMessage(String payload);

    /**
     * Sends UTF-8 bytes as a text frame.
     */
    void sendRawTextMessage(byte[] payload);

    void sendBinaryMessage(byte[] payload);

    /**
     * Sends the used part of the buffer and recycles it.
     */
    void sendBinaryMessage(WebSocketMessage.MessageBuffer buffer);

    /**
     * Encodes the Param as a ParamCoder frame, sends it and clears the Param.
     */
    void sendPduMessage(Param pdu);
}
