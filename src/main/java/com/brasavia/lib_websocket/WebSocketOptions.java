package com.brasavia.lib_websocket;

/**
 * Options of one connection. A reconnect interval above 0 (ms) makes the connection open itself
 * again after it was lost or could not be opened; 0 turns that off.
 */
public class WebSocketOptions {
    private int mReconnectInterval = 0;

    public WebSocketOptions() {
    }

    /**
     * connect copies the options with this, so later setter calls do not reach a running
     * connection.
     */
    public WebSocketOptions(WebSocketOptions other) {
        mReconnectInterval = other.mReconnectInterval;
    }

    public void setReconnectInterval(int reconnectInterval) {
        // Negative values turn reconnecting off, as 0 does.
        mReconnectInterval = Math.max(0, reconnectInterval);
    }

    public int getReconnectInterval() {
        return mReconnectInterval;
    }
}
