/*
 * Opens EnvironmentConfigActivity from any Context. A context that is not an Activity has no task
 * of its own, so FLAG_ACTIVITY_NEW_TASK is added before startActivity.
 */
package com.brasavia.lib_common.config.environment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 环境切换: 打开设置服务器地址的页面 (登录页长按标题)
 */
public final class EnvironmentSwitcher {

    private EnvironmentSwitcher() {
    }

    public static void startConfigActivity(Context context) {
        Intent intent = new Intent(context, EnvironmentConfigActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
