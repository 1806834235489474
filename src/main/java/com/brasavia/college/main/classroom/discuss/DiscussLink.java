/*
 * Keeps one app-wide WebSocket connection that tracks whether class discussion is open, held in
 * disscussState. startLink stores the URL and opens the socket; each open also fetches the current
 * state over HTTP. After that, text frames carrying obj.state keep the value current. A
 * Handler-driven heartbeat sends a frame every 15 seconds, and when the send is refused it cancels
 * the socket and opens a new one through initSocket. stopLink removes the heartbeat and closes the
 * socket with the normal-closure code.
 */
package com.brasavia.college.main.classroom.discuss;

import android.annotation.SuppressLint;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.brasavia.college.main.classroom.ClassRoomGlobal;
import com.brasavia.lib_common.config.HttpPath;
import com.brasavia.lib_common.http.HttpOkGoHelper;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.RxTransformer;
import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscussLink {

    private static final String TAG = "DiscussLink";
    private static DiscussLink instance;
    private static final long HEART_BEAT_RATE = 15 * 1000;//每隔15秒进行一次对长连接的心跳检测
    private WebSocket mWebSocket;
    private String mWebSocketUrl = "";

    /**
     * Time of the last heartbeat send. It starts at 0, so the first heartbeat run always sends.
     */
    private long sendTime = 0;

    /**
     * Bound to the looper of the thread that first builds the instance, so the heartbeat and any
     * reconnect it starts run on that thread.
     */
    private Handler mHandler = new Handler();

    public static DiscussLink getInstance() {
        if (instance == null) {
            synchronized (DiscussLink.class) {
                if (instance == null) {
                    instance = new DiscussLink();
                }
            }
        }
        return instance;
    }

    /**
     * Stays 0 until the HTTP query or a socket message reports a state.
     */
    private int disscussState = 0;

    void startLink(String url) {
        mWebSocketUrl = url;
        initSocket();
    }

    void stopLink() {
        mHandler.removeCallbacks(heartBeatRunnable);
        if (mWebSocket != null) {
            // Code 1000 is the WebSocket normal closure. The heartbeat is removed first so the
            // close cannot trigger a reconnect.
            mWebSocket.close(1000, null);
        }
    }

    int getDisscussState() {
        return disscussState;
    }


    @SuppressLint("CheckResult")
    private void startDiscussState() {
        HttpOkGoHelper.get(HttpPath.getDiscussOpenState())
                .addQueryParameter("interactId", ClassRoomGlobal.getInstance().getInteractiveId())
                .start(JsonObject.class)
                .compose(RxTransformer.switchSchedulers())
                .doFinally(() -> {
                })
                .subscribe(responseModel -> {
                    JSONObject jsObj = new JSONObject(responseModel.toString());
                    // Takes the integer data field of the response. A parse failure goes to the
                    // error handler and is only logged, leaving the previous state.
                    disscussState = jsObj.getInt("data");
                }, throwable -> LogUtils.e(TAG + throwable.getMessage()));
    }

    /**
     * 初始化websocket连接
     */
    private void initSocket() {
        LogUtils.vTag(TAG, "initSocket");
        startDiscussState();
        // A read timeout of 0 disables it, so a quiet socket is not dropped by the client between
        // messages.
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
        Request request = new Request.Builder().url(mWebSocketUrl).build();
        mWebSocket = client.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                LogUtils.iTag(TAG, "onOpen:" + response);
                // The same socket initSocket saved when making it, so a heartbeat before the open, or
                // after a failed one, sends on that socket, gets false and reconnects.
                mWebSocket = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                LogUtils.iTag(TAG, "onMessage:" + text);
                try {
                    // A frame without a JSON obj.state is logged and ignored, and the state keeps
                    // its last value.
                    JSONObject jsObj = new JSONObject(text);
                    JSONObject obj = jsObj.getJSONObject("obj");
                    disscussState = obj.getInt("state");
                    LogUtils.eTag(TAG, "onMessage disscussState:" + disscussState);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                LogUtils.iTag(TAG, "onMessage:" + bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                LogUtils.iTag(TAG, "onMessage:" + code + " " + reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                LogUtils.iTag(TAG, "onMessage:" + code + " " + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
                super.onFailure(webSocket, t, response);
                LogUtils.eTag(TAG, "onFailure:" + t + " response " + response);
            }
        });
        // A new client is built on every reconnect. Shutting its executor after the connect is
        // enqueued lets already queued work finish while refusing new tasks.
        client.dispatcher().executorService().shutdown();

        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);//开启心跳检测
    }

    /**
     * 心跳检测，发送失败时重连
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Throttles sends to at most one per HEART_BEAT_RATE, even if the runnable gets posted
            // more than once.
            if (System.currentTimeMillis() - sendTime >= HEART_BEAT_RATE) {
                // OkHttp's send returns false once the socket is closing, closed or failed, which
                // is what triggers the reconnect.
                boolean isSuccess = mWebSocket.send("111");
                LogUtils.iTag(TAG, "run isSuccess is " + isSuccess);
                if (!isSuccess) {//长连接已断开
                    mHandler.removeCallbacks(heartBeatRunnable);
                    mWebSocket.cancel();
                    initSocket();//创建一个新的连接
                }
                sendTime = System.currentTimeMillis();
            }
            // Reschedules itself, so the heartbeat keeps running until stopLink removes it.
            mHandler.postDelayed(this, HEART_BEAT_RATE);//每隔一定的时间，对长连接进行一次心跳检测
        }
    };

}
