/*
 * Keeps the shared list of devices found by multicast discovery and controls the background
 * receiving thread. startMultiCast launches a MultiCastThread, which parses each datagram through
 * convert and, about once a second, hands the batch to update; update merges it into the list
 * under this object's lock, drops stale entries, sorts, and posts a copy to the caller's Handler.
 * Readers take copies under the same lock, and stopMultiCast ends the thread through the quit flag
 * and an interrupt.
 */
package com.brasavia.lib_common.multicast;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.brasavia.lib_common.utils.IpUtils;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.SPManager;
import com.brasavia.lib_common.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultiCastHelper {

    public static final int MSG_OBJECT = 1;

    private static final String TAG = "MultiCastHelper";

    /**
     * Age in milliseconds after which a device not seen again is removed.
     */
    private static final int TIME_DISCONNECT = 5 * 1000;

    private static MultiCastHelper instance;
    private List<DeviceFindModel> mModels = new ArrayList<>();
    private Thread mCastThread;
    /**
     * True while no thread runs; starts true so the first startMultiCast launches one, and the
     * thread loop polls it to stop.
     */
    private AtomicBoolean quit = new AtomicBoolean(true);

    public static MultiCastHelper getInstance() {
        if (instance == null) {
            synchronized (MultiCastHelper.class) {
                if (instance == null) {
                    instance = new MultiCastHelper();
                }
            }
        }
        return instance;
    }

    @Nullable
    public static DeviceFindModel convert(DeviceFindWithIpListModel ipListModel) {
        if (ipListModel == null || ipListModel.c == null || ipListModel.c.isEmpty()) {
            return null;
        }

        DeviceFindModel findModel = new DeviceFindModel();
        findModel.classname = ipListModel.a;
        findModel.device = ipListModel.b;
        findModel.rtmp = ipListModel.e;
        findModel.http = ipListModel.f;
        findModel.ws = ipListModel.g;
        findModel.udp = ipListModel.h;
        findModel.ppt = ipListModel.i;
        findModel.im = ipListModel.key;
        findModel.version = ipListModel.j;
        findModel.ip = ipListModel.address;
        findModel.steamId = ipListModel.k;
        findModel.masterDevice = ipListModel.m;

        //优先与当前 Wi-Fi 同网段地址的 IP
        if (ipListModel.c != null && !ipListModel.c.isEmpty()) {
            // The loop does not break, so when several addresses share the Wi-Fi subnet the last
            // one wins; with none, ip keeps the address field.
            for (String cip : ipListModel.c) {
                if (IpUtils.isSameSectionWithWiFi(Utils.getApp(), cip)) {
                    findModel.ip = cip;
                }
            }
        }

        //subIp
        if (ipListModel.l != null && !ipListModel.l.isEmpty()) {
            findModel.subIp = ipListModel.l.get(0);
        }

        // A locally stored timestamp for this device ID replaces the default empty one.
        String timestamp = SPManager.getDeviceTimeStamp(findModel.device);
        if (!TextUtils.isEmpty(timestamp)) {
            findModel.timestamp = timestamp;
        }

        findModel.timeFind = System.currentTimeMillis();
        return findModel;
    }

    /**
     * 启动组播
     */
    public void startMultiCast(Handler handler) {
        // Calling again while a thread runs does nothing, so only one receiver exists at a time.
        if (quit.get()) {
            quit.set(false);
            mCastThread = new MultiCastThread(handler);
            mCastThread.start();
            LogUtils.iTag(TAG, "startMultiCast");
        }
    }

    public void stopMultiCast() {
        // Sets the flag first so the thread's loop condition fails on its next check.
        quit.set(true);
        if (mCastThread != null) {
            mCastThread.interrupt();
        }
        LogUtils.iTag(TAG, "stopMultiCast");
    }

    boolean isQuit() {
        return quit.get();
    }

    /**
     * A copy of the shared list, taken under the lock that update holds.
     */
    public synchronized List<DeviceFindModel> getModels() {
        return new ArrayList<>(mModels);
    }

    public synchronized List<DeviceFindModel> getModelByFirstDevice(String firstDevice) {
        List<DeviceFindModel> models = new ArrayList<>(mModels);
        // Two models that both match firstDevice compare equal; a null device counts as "".
        Collections.sort(models, (d1, d2) -> {
            //1、与连接设备相同时,优先显示连接设备
            if (TextUtils.equals(firstDevice, d1.device)) {
                return TextUtils.equals(firstDevice, d2.device) ? 0 : -1;
            }

            if (TextUtils.equals(firstDevice, d2.device)) {
                return 1;
            }

            //2、有激活过的优先显示激活的设备,并按照激活的时间倒叙进行显示
            if (d1.timestamp == null && d2.timestamp == null) {
                return orEmpty(d1.device).compareTo(orEmpty(d2.device));
            }

            if (d1.timestamp == null) {
                return 1;
            }

            if (d2.timestamp == null) {
                return -1;
            }
            return d2.timestamp.compareTo(d1.timestamp);
        });
        return models;
    }

    /**
     * 更新数据
     */
    synchronized void update(Map<String, DeviceFindModel> modelMap, Handler handler) {
        // Runs on the receiving thread; getModels and getModelByFirstDevice copy the list under
        // the same lock.
        long currentTime = System.currentTimeMillis();

        Iterator<DeviceFindModel> listIterator = mModels.iterator();
        while (listIterator.hasNext()) {
            DeviceFindModel model = listIterator.next();
            // Key format must match the one MultiCastThread uses for its map, device-ip.
            boolean currentExists = modelMap.get(model.device + "-" + model.ip) != null;
            // E.g. found at 1000 and now 6500: age 5500 exceeds 5000, so the entry is dropped
            // unless rediscovered.
            boolean contain3S = currentTime - model.timeFind <= TIME_DISCONNECT;
            //本轮重新发现的设备由 modelMap 重新加入，超时的设备移除
            if (currentExists || !contain3S) {
                listIterator.remove();
            }
        }
        mModels.addAll(modelMap.values());

        // Example: timestamps "200" and "100" put "200" first; equal timestamps fall back to
        // classname ascending. Comparison is by string, not number.
        Collections.sort(mModels, (d1, d2) -> {
            //激活时间相同
            if (TextUtils.equals(orEmpty(d2.timestamp), orEmpty(d1.timestamp))) {
                //班级名称 升序
                return orEmpty(d1.classname).compareTo(orEmpty(d2.classname));
            }
            //激活时间 降序
            return orEmpty(d2.timestamp).compareTo(orEmpty(d1.timestamp));
        });
        //noinspection unchecked
        Message.obtain(handler, MSG_OBJECT, new ArrayList(mModels)).sendToTarget();

    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

}
