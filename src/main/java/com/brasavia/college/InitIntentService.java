/*
 * Runs Bugly crash-report setup and then log cleanup off the main thread, as work that
 * CollegeApplication enqueues through startApplicationInit.
 */
package com.brasavia.college;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.brasavia.lib_common.utils.LogUtils;
import com.tencent.bugly.Bugly;

public class InitIntentService extends JobIntentService {

    /**
     * JobIntentService needs the same job ID on every enqueue for this service class.
     */
    public static final int JOB_ID = 1;

    public static void startApplicationInit(Context context) {
        enqueueWork(context, InitIntentService.class, JOB_ID, new Intent(context, InitIntentService.class));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        initBugly();
        LogUtils.cleanLogs();
    }

    private void initBugly() {
        Bugly.init(getApplicationContext(),"YOUR_BUGLY_APP_ID", false);
    }


}
