/*
 * Receives discovery datagrams on a multicast group and turns them into device records. run opens
 * the socket, then loops until the helper's quit flag is set or the thread is interrupted: each
 * pass either flushes the batch collected in the last second to MultiCastHelper.update or waits
 * for one datagram, parses its JSON and stores the result keyed by device and ip. The socket is
 * closed in finally however the loop ends.
 */
package com.brasavia.lib_common.multicast;

import android.os.Handler;
import android.text.TextUtils;

import com.brasavia.lib_common.utils.GsonUtil;
import com.brasavia.lib_common.utils.LogUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MultiCastThread extends Thread {

    private static final String TAG = "MultiCastThread";

    private static final String HOST_ID = "233.0.0.1";

    private static final int PORT = 5156;

    /**
     * Socket receive timeout in milliseconds; a quiet network makes each receive wait this long,
     * so a flush can come up to five seconds late.
     */
    private static final int MONITOR_INTEVAL = 5000;
    /**
     * Buffer size in bytes; a longer datagram is cut to this length, so longer payloads arrive
     * truncated.
     */
    private static final int RECEIVE_LENGTH = 1024;

    private int port = PORT;
    private Handler mHandler;

    private MulticastSocket receiveMulticast;
    private InetAddress mInetAddress;
    private DatagramPacket mDatagramPacket;

    public MultiCastThread(int port, Handler handler) {
        this.port = port;
        mHandler = handler;
    }

    public MultiCastThread(Handler handler) {
        this.mHandler = handler;
    }

    @Override
    public void run() {
        initMultiCast();
        Map<String, DeviceFindModel> map = new HashMap<>();
        long lastTick = System.currentTimeMillis();
        try {
            while (!MultiCastHelper.getInstance().isQuit() && !isInterrupted()) {
                long current = System.currentTimeMillis();
                // Checked before receiving, so the map is flushed and cleared once at least a
                // second has passed since the last flush.
                if (current - lastTick >= 1000) {
                    MultiCastHelper.getInstance().update(map, mHandler);
                    lastTick = current;
                    map.clear();
                    continue;
                }
                String result = parseDatagramPacket();
                if (!TextUtils.isEmpty(result)) {
                    LogUtils.vTag(TAG, "parseDatagramPacket " + result);
                    // Malformed JSON gives null, which convert skips.
                    DeviceFindWithIpListModel ipListModel = GsonUtil.json2Bean(result, DeviceFindWithIpListModel.class);
                    DeviceFindModel model = MultiCastHelper.convert(ipListModel);
                    if (model != null) {
                        // A second datagram for the same device and ip within one tick replaces
                        // the first.
                        map.put(model.device + "-" + model.ip, model);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.iTag(TAG, "multiCastTask " + e.getMessage());
        } finally {
            close();
        }
    }

    /** 初始化组播服务 */
    private void initMultiCast() {
        byte[] message = new byte[RECEIVE_LENGTH];
        try {
            if (receiveMulticast == null) {
                mDatagramPacket = new DatagramPacket(message, message.length);
                mInetAddress = InetAddress.getByName(HOST_ID);
                if (!mInetAddress.isMulticastAddress()) {
                    LogUtils.dTag(TAG, "please use multicast address port=" + port);
                }
                receiveMulticast = new MulticastSocket(port);
                // Without a timeout receive could block forever and the quit flag would never be
                // rechecked.
                receiveMulticast.setSoTimeout(MONITOR_INTEVAL);
                receiveMulticast.joinGroup(mInetAddress);
                LogUtils.iTag(TAG, "init multicast socket success port=" + port);
            }
        } catch (Exception e) {
            LogUtils.eTag(TAG, "init multicast socket exception:  port=" + port + " e=" + e);
        }
    }

    /**
     * 组播解析
     */
    private String parseDatagramPacket() {
        try {
            receiveMulticast.receive(mDatagramPacket);
            String data = new String(mDatagramPacket.getData(), 0, mDatagramPacket.getLength(), StandardCharsets.UTF_8);

            //数据中含有发送方地址时，用发送方地址替换第一个地址数组
            String address = mDatagramPacket.getAddress().getHostAddress();
            if (data.contains(address)) {
                data = data.replaceFirst("\\[([^]]*)]", "[\"" + address + "\"]");
            }
            return data;
        } catch (Exception e) {
            LogUtils.vTag(TAG, "parseDatagramPacket: e=" + e.getMessage());
        }
        return null;
    }

    public void close() {
        try {
            if (receiveMulticast != null) {
                receiveMulticast.disconnect();
                receiveMulticast.close();
                receiveMulticast = null;
                mDatagramPacket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.iTag(TAG, "close port=" + port);
    }

}
