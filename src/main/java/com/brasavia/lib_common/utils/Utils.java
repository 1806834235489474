/*
 * Holds the Application given to init and one lifecycle-callback object that tracks live
 * Activities and foreground state. init registers the callbacks, so only lifecycle events after
 * that point are tracked. Switching to another Application unregisters the callbacks and resets
 * the tracker. The tracker reorders its list on create, start and resume, and prunes it on
 * destroy. It counts started Activities to fire foreground and background events to listeners.
 * runOnUiThread targets the main looper.
 */
package com.brasavia.lib_common.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局 Application 持有者，并通过 ActivityLifecycleCallbacks 记录 Activity 栈和前后台状态，
 * 供 ActivityUtils、AppUtils 使用。
 */
public final class Utils {

    private static Application sApp;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final ActivityLifecycleImpl ACTIVITY_LIFECYCLE = new ActivityLifecycleImpl();

    private Utils() {
    }

    /**
     * 初始化，传入的 Context 只用其 Application。重复调用时换成新的 Application。
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        Application app = (Application) context.getApplicationContext();
        // Passing the same Application again does nothing, which keeps the callbacks from being
        // registered twice.
        if (sApp == app) {
            return;
        }
        if (sApp != null) {
            sApp.unregisterActivityLifecycleCallbacks(ACTIVITY_LIFECYCLE);
            // Clearing drops the old Application's Activities and counters, so they do not carry
            // into the new state.
            ACTIVITY_LIFECYCLE.clear();
        }
        sApp = app;
        sApp.registerActivityLifecycleCallbacks(ACTIVITY_LIFECYCLE);
    }

    public static Application getApp() {
        return sApp;
    }

    /**
     * 在主线程执行：已在主线程时立即执行，否则投递到主线程。
     */
    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs inline, before this method returns. From other
        // threads it runs later on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }

    static ActivityLifecycleImpl getActivityLifecycle() {
        return ACTIVITY_LIFECYCLE;
    }

    public interface OnAppStatusChangedListener {
        void onForeground();

        void onBackground();
    }

    /**
     * Activity 栈：最后一项为栈顶（最近创建或回到前台的 Activity）。
     */
    static final class ActivityLifecycleImpl implements Application.ActivityLifecycleCallbacks {

        private final LinkedList<Activity> mActivityList = new LinkedList<>();
        /**
         * A concurrent map lets listeners be added or removed without the object lock, including
         * while the callbacks iterate its values.
         */
        private final Map<String, OnAppStatusChangedListener> mStatusListeners = new ConcurrentHashMap<>();
        private int mForegroundCount = 0;
        /**
         * Drops below zero when an Activity stops for a configuration change and rises back when
         * the recreated one starts. That pair therefore leaves mForegroundCount unchanged.
         */
        private int mConfigCount = 0;

        synchronized List<Activity> getActivityList() {
            return new ArrayList<>(mActivityList);
        }

        synchronized Activity getTopActivity() {
            // Walks from the top and skips finishing Activities, so [A, B(finishing)] returns A.
            // Returns null when the list is empty or every Activity is finishing.
            for (int i = mActivityList.size() - 1; i >= 0; i--) {
                Activity activity = mActivityList.get(i);
                if (!activity.isFinishing()) {
                    return activity;
                }
            }
            return null;
        }

        boolean isForeground() {
            return mForegroundCount > 0;
        }

        void addStatusListener(String tag, OnAppStatusChangedListener listener) {
            mStatusListeners.put(tag, listener);
        }

        void removeStatusListener(String tag) {
            mStatusListeners.remove(tag);
        }

        synchronized void clear() {
            mActivityList.clear();
            mForegroundCount = 0;
            mConfigCount = 0;
        }

        private synchronized void setTop(Activity activity) {
            // Removing first keeps each Activity in the list at most once, so a repeat call moves
            // it to the top.
            mActivityList.remove(activity);
            mActivityList.addLast(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            setTop(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // 配置变更（如旋转）重建时不算切换前后台
            if (mConfigCount < 0) {
                mConfigCount++;
            } else {
                mForegroundCount++;
                // Only the 0→1 step fires onForeground, so starting a second Activity while one is
                // visible fires nothing.
                if (mForegroundCount == 1) {
                    for (OnAppStatusChangedListener listener : mStatusListeners.values()) {
                        listener.onForeground();
                    }
                }
            }
            setTop(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            setTop(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity.isChangingConfigurations()) {
                mConfigCount--;
            } else {
                mForegroundCount--;
                // Clamped at zero, so an unmatched stop cannot drive the count negative.
                // onBackground fires on each non-configuration stop that leaves the count at zero
                // or below.
                if (mForegroundCount <= 0) {
                    mForegroundCount = 0;
                    for (OnAppStatusChangedListener listener : mStatusListeners.values()) {
                        listener.onBackground();
                    }
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public synchronized void onActivityDestroyed(Activity activity) {
            // Activities leave the list only here. A stopped Activity that is not finishing can
            // still be returned as the top one.
            mActivityList.remove(activity);
        }
    }
}
