package com.brasavia.lib_websocket;

/**
 * Thrown by WebSocket.connect when the address cannot be used or a connection is already open.
 */
public class WebSocketException extends Exception {

    /**
     * Checked, so every connect call has to deal with a rejected address.
     */
    public WebSocketException(String message) {
        super(message);
    }

    public WebSocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
