/*
 * Bridges OkHttp websocket callbacks, which run on OkHttp's threads, to a handler on the main
 * thread, and holds back sends until the socket is open. connect checks the address, drops any
 * earlier socket, bumps mGeneration and opens a socket whose Listener reports through post or
 * lost. Each posted Message carries the generation in arg1, and dispatch discards messages from an
 * older round. mSocket, mConnected, mActive, mPending and mGeneration are guarded by the instance
 * lock. When a socket is lost and a reconnect interval is set, lost schedules reconnect on the
 * main looper, tagged with the current generation.
 */
package com.brasavia.lib_websocket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brasavia.lib_websocket.param.Param;
import com.brasavia.lib_websocket.param.ParamCoder;

import java.nio.charset.Charset;
import java.util.LinkedList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * WebSocket on top of OkHttp's websocket. Socket events are turned into WebSocketMessage objects
 * and handed to the WebSocketConnectionHandler on the main thread. Messages sent while the socket
 * is still opening (or waiting to reconnect) are queued and go out once it is open.
 */
public class WebSocketConnection implements WebSocket {
    private static final String TAG = WebSocketConnection.class.getSimpleName();
    /**
     * Used by sendRawTextMessage to turn the bytes back into a String for OkHttp's text send.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Websocket status for a normal closure, used for local closes and to answer a peer's close
     * frame.
     */
    private static final int CLOSE_STATUS_NORMAL = 1000;

    /**
     * One OkHttp client shared by every connection, created lazily in client().
     */
    private static OkHttpClient sClient;

    /**
     * Delivers on the main thread; arg1 of each message holds the generation that was current when
     * it was posted.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            dispatch(msg);
        }
    };

    private String mWsUri;
    private WebSocketConnectionHandler mHandler;
    private WebSocketOptions mOptions = new WebSocketOptions();
    /**
     * Listener and lost compare their socket with this one, so events from replaced or cancelled
     * sockets are ignored.
     */
    private okhttp3.WebSocket mSocket;
    /**
     * volatile so isConnected can read it without taking the instance lock.
     */
    private volatile boolean mConnected = false;
    /**
     * True from connect until disconnect, or until the link is lost with no reconnect to follow.
     */
    private boolean mActive = false;
    /**
     * Bumped by connect and disconnect; events of an earlier round are dropped.
     */
    private int mGeneration = 0;
    /**
     * Holds String or ByteString payloads sent while active but not yet open; flushed in order by
     * Listener.onOpen, cleared by disconnect, clearMessage and a final loss.
     */
    private final LinkedList<Object> mPending = new LinkedList<>();

    /**
     * Synchronized on the class, so two connections starting at the same time still share one
     * client.
     */
    private static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = new OkHttpClient();
        }
        return sClient;
    }

    @Override
    public void connect(String wsUri, WebSocketConnectionHandler handler) throws WebSocketException {
        connect(wsUri, handler, new WebSocketOptions());
    }

    @Override
    public synchronized void connect(String wsUri, WebSocketConnectionHandler handler,
                                     WebSocketOptions options) throws WebSocketException {
        // Only an open socket blocks a new connect; a socket that is still opening, or one waiting
        // to reconnect, is replaced.
        if (mConnected) {
            throw new WebSocketException("already connected");
        }
        if (wsUri == null || !(wsUri.regionMatches(true, 0, "ws://", 0, 5)
                || wsUri.regionMatches(true, 0, "wss://", 0, 6))) {
            throw new WebSocketException("unsupported websocket address: " + wsUri);
        }
        Request request;
        try {
            // OkHttp's builder throws IllegalArgumentException for a malformed URL; it is rethrown
            // as the checked WebSocketException.
            request = new Request.Builder().url(wsUri).build();
        } catch (IllegalArgumentException e) {
            throw new WebSocketException("invalid websocket address: " + wsUri, e);
        }
        // A socket still opening from an earlier connect is dropped.
        closeSocket();
        // After this bump, dispatch ignores messages still queued from the previous round, and a
        // scheduled reconnect sees a stale generation.
        mGeneration++;
        // Removes pending reconnect runnables as well as undelivered event messages.
        mMainHandler.removeCallbacksAndMessages(null);
        mWsUri = wsUri;
        mHandler = handler;
        // Copied, so later changes to the caller's options object do not reach this connection.
        mOptions = options != null ? new WebSocketOptions(options) : new WebSocketOptions();
        mActive = true;
        open(request);
    }

    private void open(Request request) {
        mSocket = client().newWebSocket(request, new Listener());
    }

    private void closeSocket() {
        if (mSocket != null) {
            if (mConnected) {
                // close() still sends what is queued (e.g. a logout) before the close frame.
                mSocket.close(CLOSE_STATUS_NORMAL, null);
            } else {
                // A socket that never opened is cancelled outright.
                mSocket.cancel();
            }
            mSocket = null;
        }
        mConnected = false;
    }

    @Override
    public synchronized void disconnect() {
        mGeneration++;
        mActive = false;
        mMainHandler.removeCallbacksAndMessages(null);
        // Without this, the next connect's onOpen would flush these payloads.
        mPending.clear();
        // Because mSocket becomes null, later onClosing, onClosed or onFailure calls for this
        // socket fail the from != mSocket check, and no close is reported.
        closeSocket();
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public synchronized void clearMessage() {
        mPending.clear();
    }

    @Override
    public void sendTextMessage(String payload) {
        send(payload);
    }

    @Override
    public void sendRawTextMessage(byte[] payload) {
        // The bytes are decoded as UTF-8 and sent as a text frame.
        send(new String(payload, UTF_8));
    }

    @Override
    public void sendBinaryMessage(byte[] payload) {
        send(ByteString.of(payload));
    }

    @Override
    public void sendBinaryMessage(WebSocketMessage.MessageBuffer buffer) {
        // Copied out before the buffer goes back to the pool.
        ByteString bytes = ByteString.of(buffer.getBuffer(), 0, buffer.getOffset());
        buffer.recycle();
        send(bytes);
    }

    @Override
    public void sendPduMessage(Param pdu) {
        // Encoded before clear, because clear empties the Param that encode reads.
        byte[] bytes = ParamCoder.encode(pdu);
        pdu.clear();
        send(ByteString.of(bytes));
    }

    /**
     * payload is a String (text frame) or a ByteString (binary frame).
     */
    private synchronized void send(Object payload) {
        if (mConnected && mSocket != null) {
            // A refused payload is logged and lost; it is neither retried nor queued.
            if (!write(mSocket, payload)) {
                Log.w(TAG, "send refused, socket closing or its queue is full");
            }
        } else if (mActive) {
            mPending.add(payload);
        } else {
            Log.w(TAG, "send dropped, not connected");
        }
    }

    private static boolean write(okhttp3.WebSocket socket, Object payload) {
        // Only String and ByteString reach this method, from send and from mPending.
        if (payload instanceof String) {
            return socket.send((String) payload);
        }
        return socket.send((ByteString) payload);
    }

    private synchronized void post(okhttp3.WebSocket from, WebSocketMessage.Message message) {
        if (from != mSocket) {
            return;
        }
        // what is always 0; dispatch tells events apart by the class of obj.
        mMainHandler.sendMessage(mMainHandler.obtainMessage(0, mGeneration, 0, message));
    }

    /**
     * The socket is gone without disconnect() being called: schedule a reconnect if the options
     * ask for one, otherwise report the close.
     */
    private synchronized void lost(okhttp3.WebSocket from, int code, String reason) {
        if (from != mSocket) {
            return;
        }
        // Clearing mSocket first makes any further callback of the same socket return early, so
        // each loss is reported once; for example, onClosed after onClosing reports nothing.
        mSocket = null;
        mConnected = false;
        final int interval = mOptions.getReconnectInterval();
        if (mActive && interval > 0) {
            // The handler gets CLOSE_RECONNECT instead of the real code, and mPending is kept for
            // the next socket's onOpen.
            mMainHandler.sendMessage(mMainHandler.obtainMessage(0, mGeneration, 0,
                    new WebSocketMessage.Close(WebSocketConnectionHandler.CLOSE_RECONNECT, reason)));
            final int generation = mGeneration;
            // Example: a loss in generation 3 with an interval of 2000 schedules reconnect(3) 2 s
            // later; a disconnect in the meantime raises mGeneration to 4, and reconnect(3) then
            // returns without opening.
            mMainHandler.postDelayed(() -> reconnect(generation), interval);
        } else {
            // The connection is over, so later sends are logged and dropped instead of queued.
            mActive = false;
            mPending.clear();
            mMainHandler.sendMessage(mMainHandler.obtainMessage(0, mGeneration, 0,
                    new WebSocketMessage.Close(code, reason)));
        }
    }

    private synchronized void reconnect(int generation) {
        // A non-null mSocket means a socket has already been opened since the loss, so a second
        // one is not created.
        if (generation != mGeneration || !mActive || mSocket != null) {
            return;
        }
        Log.i(TAG, "reconnect " + mWsUri);
        // Rebuilt from the stored address, which already passed the checks in connect.
        open(new Request.Builder().url(mWsUri).build());
    }

    /**
     * Main thread: hands one event to the handler.
     */
    private void dispatch(Message msg) {
        WebSocketConnectionHandler handler;
        synchronized (this) {
            // The generation is checked under the lock, but the handler is called after the lock
            // is released, so OkHttp threads are not blocked while a callback runs.
            if (msg.arg1 != mGeneration) {
                return;
            }
            handler = mHandler;
        }
        if (handler == null) {
            return;
        }
        Object obj = msg.obj;
        if (obj instanceof WebSocketMessage.ServerHandshake) {
            handler.onOpen();
        } else if (obj instanceof WebSocketMessage.TextMessage) {
            handler.onTextMessage(((WebSocketMessage.TextMessage) obj).mPayload);
        } else if (obj instanceof WebSocketMessage.RawTextMessage) {
            handler.onRawTextMessage(((WebSocketMessage.RawTextMessage) obj).mPayload);
        } else if (obj instanceof WebSocketMessage.BinaryMessage) {
            WebSocketMessage.BinaryMessage binary = (WebSocketMessage.BinaryMessage) obj;
            // mParam is set only when the bytes decoded as a frame with a method line.
            if (binary.mParam != null) {
                handler.onBinaryMessage(binary.mParam);
            } else {
                handler.onBinaryMessage(binary.mPayload);
            }
        } else if (obj instanceof WebSocketMessage.Close) {
            WebSocketMessage.Close close = (WebSocketMessage.Close) obj;
            handler.onClose(close.mCode, close.mReason);
        }
    }

    /**
     * Runs on OkHttp's threads; events of a replaced socket are ignored.
     */
    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(okhttp3.WebSocket webSocket, Response response) {
            synchronized (WebSocketConnection.this) {
                if (webSocket != mSocket) {
                    return;
                }
                mConnected = true;
                // send is synchronized too, so no new payload can slip in during the flush, and
                // queued payloads keep their order ahead of later sends.
                while (!mPending.isEmpty()) {
                    write(webSocket, mPending.poll());
                }
                // Posted after the flush, so the handler's onOpen runs once the queued payloads
                // have been handed to OkHttp.
                post(webSocket, new WebSocketMessage.ServerHandshake(true));
            }
        }

        @Override
        public void onMessage(okhttp3.WebSocket webSocket, String text) {
            post(webSocket, new WebSocketMessage.TextMessage(text));
        }

        @Override
        public void onMessage(okhttp3.WebSocket webSocket, ByteString bytes) {
            // Frames are decoded here, off the main thread; one that is no ParamCoder frame (no
            // method line) is handed on as raw bytes.
            byte[] payload = bytes.toByteArray();
            Param p = ParamCoder.decode(payload);
            // A null decode, or a Param whose method is null or empty, is passed on as raw bytes.
            boolean isFrame = p != null && p.getMethod() != null && p.getMethod().length() > 0;
            post(webSocket, isFrame ? new WebSocketMessage.BinaryMessage(p)
                    : new WebSocketMessage.BinaryMessage(payload));
        }

        @Override
        public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
            // Answers the peer's close frame; the connection counts as lost from this point, not
            // from onClosed.
            webSocket.close(CLOSE_STATUS_NORMAL, null);
            lost(webSocket, WebSocketConnectionHandler.CLOSE_NORMAL, reason);
        }

        @Override
        public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
            // Reports nothing if onClosing already handled this socket, because lost cleared
            // mSocket then.
            lost(webSocket, WebSocketConnectionHandler.CLOSE_NORMAL, reason);
        }

        @Override
        public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
            int code;
            synchronized (WebSocketConnection.this) {
                // Read before lost resets mConnected; a failure after open becomes
                // CONNECTION_LOST, and one during the handshake becomes CANNOT_CONNECT.
                code = mConnected ? WebSocketConnectionHandler.CLOSE_CONNECTION_LOST
                        : WebSocketConnectionHandler.CLOSE_CANNOT_CONNECT;
            }
            Log.w(TAG, "websocket failure: " + t);
            // Some throwables have no message, so toString serves as the reason.
            lost(webSocket, code, t.getMessage() != null ? t.getMessage() : t.toString());
        }
    }
}
