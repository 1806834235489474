/*
 * Turns the system close-dialogs broadcast into a Home-key callback. onReceive drops any other
 * action and reads the "reason" extra. It calls the listener given to setHomeListener only when
 * that reason is "homekey". With no listener set, the broadcast is ignored.
 */
package com.brasavia.lib_common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监听 Home 键：按下 Home 时系统发出 ACTION_CLOSE_SYSTEM_DIALOGS，reason 为 "homekey"。
 * 需用 IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS) 动态注册。
 */
public class HomeWatcherReceiver extends BroadcastReceiver {

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    private HomeListener mHomeListener;

    public void setHomeListener(HomeListener listener) {
        mHomeListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        // 最近任务键、锁屏等也会发出该广播，只处理 Home 键
        String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
        // Comparing from the constant side means a missing reason extra (null) fails the check
        // instead of throwing.
        if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason) && mHomeListener != null) {
            mHomeListener.onHomeClick();
        }
    }

    public interface HomeListener {
        void onHomeClick();
    }
}
