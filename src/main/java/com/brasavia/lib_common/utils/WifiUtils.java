/*
 * Static Wi-Fi helpers: reading the connected network name and state, opening settings or turning
 * Wi-Fi on, and watching state broadcasts. init must run first to fill the shared WifiManager and
 * ConnectivityManager; without it the name and enable checks return NONE or false, while the state
 * getters dereference the managers directly. registerWifiReceiver installs one receiver on the
 * application context, and each broadcast restarts a short timed check that posts a
 * WifiMessageEvent on the default EventBus once Wi-Fi is found disabled or connected, retrying a
 * few times in between. unRegisterWifiReceiver removes the receiver and cancels its pending check.
 */
package com.brasavia.lib_common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * wifi工具类
 */

public class WifiUtils {
    /**
     * wifi管理器
     */
    private static WifiManager sWifiManager = null;
    private static ConnectivityManager sConnManger;
    private static final String TAG = "WifiUtils";
    /**
     * Sentinel returned by getCurrWifiName when no usable name is found; isWifiEnabled treats a
     * result equal to it as not connected.
     */
    public static final String NONE = "未连接网络";
    /**
     * wifi状态接收器
     */
    private static WifiReceiver sWifiReceiver = null;

    /**
     * Uses the application context so the cached managers do not keep an Activity alive; repeated
     * calls keep the first managers.
     */
    public static void init(Context context) {
        if (sWifiManager == null) {
            sWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        if (sConnManger == null) {
            sConnManger = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    /**
     * Returns false instead of throwing when startActivity fails, so callers can fall back; the
     * string extras are passed as given for the settings screen to interpret.
     */
    public static boolean gotoWifiSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.putExtra("extra_prefs_show_button_bar", true);
        intent.putExtra("extra_prefs_set_next_text", "完成");
        intent.putExtra("extra_prefs_set_back_text", "");
        intent.putExtra("wifi_enable_next_on_connect", true);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            LogUtils.e("wifi设置界面跳转失败");
            return false;
        }
    }

    /**
     * 获取当前连接的wifi名称
     */
    public static String getCurrWifiName() {
        if (sWifiManager == null) {
            return NONE;
        }
        WifiInfo wifiInfo = sWifiManager.getConnectionInfo();
        String ssid = wifiInfo != null ? wifiInfo.getSSID() : NONE;
        // Quote characters around the SSID are removed, so a name reported as "Home" with quotes
        // becomes Home.
        String wifiId = ssid == null ? null : ssid.replace("\"", "");
        // When the SSID comes back as <unknown ssid>, the Wi-Fi NetworkInfo extra info is tried
        // instead, stripping one leading and one trailing quote; an empty extra falls through to
        // the final check.
        if (wifiId != null && wifiId.equals("<unknown ssid>")) {
            //特殊手机 无法获取wifiname 通过connectmanger获取
            NetworkInfo wifiNetInfo = sConnManger.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            String externalName = wifiNetInfo.getExtraInfo();
            if (!TextUtils.isEmpty(externalName)) {
                if (externalName.startsWith("\"")) {
                    externalName = externalName.substring(1, externalName.length());
                }
                if (externalName.endsWith("\"")) {
                    externalName = externalName.substring(0, externalName.length() - 1);
                }
                return externalName;
            }
        }
        // Null, <unknown ssid> and 0x all map to NONE, so callers only ever see a real name or the
        // sentinel.
        return wifiId == null || wifiId.equals("<unknown ssid>") || wifiId.equals("0x") ? NONE : wifiId;
    }

    /**
     * 打开wifi
     */
    public static void openWifi() {
        // Does nothing before init or when Wi-Fi is already on; otherwise asks WifiManager to
        // enable it and ignores the returned result.
        if (sWifiManager == null) {
            return;
        }
        if (!sWifiManager.isWifiEnabled()) {
            sWifiManager.setWifiEnabled(true);
        }

    }

    /**
     * @return wifi是否可用
     */
    public static boolean isWifiEnabled() {
        // True only when the radio is on and a name other than NONE is readable, so an enabled
        // radio with no network counts as not enabled.
        return sWifiManager != null && sWifiManager.isWifiEnabled() && !NONE.equals(getCurrWifiName());
    }

    public static boolean isWifiConnected() {
        // Adds the ConnectivityManager CONNECTED state on top of isWifiEnabled, which returns
        // false before getWifiConnectState is reached when init has not run.
        return isWifiEnabled() && getWifiConnectState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * 获得当前wifi的状态说明
     *
     * @return 状态说明
     */
    public static String getCurrWifiStateString() {
        return parseWIfiStateString(sWifiManager.getWifiState());
    }

    public static int getCurrWifiState() {
        return sWifiManager.getWifiState();
    }

    public static NetworkInfo.State getWifiConnectState() {
        NetworkInfo wifiNetInfo = sConnManger.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetInfo.getState();
    }

    /**
     * 根据状态码 获取状态的说明
     *
     * @param currWifiState 状态码
     * @return 状态说明
     */
    private static String parseWIfiStateString(int currWifiState) {
        // Any code outside the four known states, as well as WIFI_STATE_UNKNOWN itself, is
        // reported as WIFI_STATE_UNKNOWN.
        switch (currWifiState) {
            case WifiManager.WIFI_STATE_DISABLING:
                return "WIFI_STATE_DISABLING";
            case WifiManager.WIFI_STATE_DISABLED:
                return "WIFI_STATE_DISABLED";
            case WifiManager.WIFI_STATE_ENABLING:
                return "WIFI_STATE_ENABLING";
            case WifiManager.WIFI_STATE_ENABLED:
                return "WIFI_STATE_ENABLED";
            case WifiManager.WIFI_STATE_UNKNOWN:
            default:
                return "WIFI_STATE_UNKNOWN";
        }
    }

    /**
     * 注册wifi状态广播接收者
     */
    public static void registerWifiReceiver(Context context) {
        // Only one receiver exists at a time; a second call logs and leaves the first registration
        // in place. The filter covers network, Wi-Fi, connectivity and supplicant changes, and
        // each of them triggers the same check.
        if (sWifiReceiver == null) {
            LogUtils.iTag(TAG, "register wifi receiver");
            sWifiReceiver = new WifiReceiver();
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            iFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            iFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            iFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            context.getApplicationContext().registerReceiver(sWifiReceiver, iFilter);
        } else {
            LogUtils.eTag(TAG, "already register wifi receiver");

        }
    }

    /**
     * 取消注册wifi状态接收者
     */
    public static void unRegisterWifiReceiver(Context context) {
        if (sWifiReceiver != null) {
            LogUtils.iTag(TAG, "unRegister wifi receiver");

            // The pending timer is cancelled after unregistering so no check fires later, and the
            // field is cleared so registerWifiReceiver can register again.
            context.getApplicationContext().unregisterReceiver(sWifiReceiver);
            sWifiReceiver.destroy();
            sWifiReceiver = null;
        } else {
            LogUtils.eTag(TAG, "already unRegister wifi receiver");
        }
    }

    /**
     * wifi状态广播接收者
     */
    public static class WifiReceiver extends BroadcastReceiver {
        private static final String TAG = "multicast-wifi_state";
        private Disposable disposable;
        /**
         * Counts retries since the last broadcast; onReceive resets it to 0.
         */
        private int tryCount = 0;

        public void destroy() {
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
        }

        /**
         * Cancels any earlier pending check before scheduling a new one on the main thread, so
         * overlapping broadcasts leave only the latest timer.
         */
        private void startTry(int delay) {
            destroy();
            disposable = Observable.timer(delay, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .subscribe(aLong -> {
                        String wifiname = getCurrWifiName();
                        LogUtils.dTag(TAG, String.format("wifiname = %s, wifistate = %s, connectstate = %s",
                                wifiname, getCurrWifiStateString(), getWifiConnectState().name()));

                        // Disabled or nameless Wi-Fi posts false at once, with no retry.
                        if (!isWifiEnabled()) {
                            LogUtils.iTag(TAG, "wifi 不可用");
                            EventBus.getDefault().post(new WifiMessageEvent(false));
                            return;
                        }

                        NetworkInfo.State state = getWifiConnectState();
                        if (state == NetworkInfo.State.CONNECTED) {
                            LogUtils.iTag(TAG, String.format("wifi 改变: %s, begin restart multicast", wifiname));
                            EventBus.getDefault().post(new WifiMessageEvent(true));
                        } else {
                            // Not yet connected, so the check retries with growing delays. After a
                            // broadcast the checks run at 100 ms, then 1000, 2000 and 3000 ms
                            // later; when the fourth check still sees no connection, tryCount
                            // reaches 4 and no further check or event follows.
                            if (++tryCount <= 3) {
                                startTry(tryCount * 1000);
                                Log.d(TAG, "延迟检查wifi状态 " + tryCount);
                            }
                        }
                    }, throwable -> {
                        LogUtils.eTag(TAG, "error = " + throwable.getMessage());
                    });
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.dTag(TAG, "收到wifi状态变化信息， reset tryCount = 0");
            tryCount = 0;
            startTry(100);
        }
    }

    /**
     * Posted on the default EventBus: true once Wi-Fi is connected, false when it is not enabled.
     */
    public static class WifiMessageEvent {
        private boolean isConnected;

        public WifiMessageEvent(boolean isConnected) {
            this.isConnected = isConnected;
        }

        public boolean isConnected() {
            return isConnected;
        }
    }
}
