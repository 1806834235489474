/*
 * Looks up and finishes activities using the activity list and top activity kept by
 * Utils.getActivityLifecycle(). Every method reads that shared list at call time and holds no
 * state of its own.
 */
package com.brasavia.lib_common.utils;

import android.app.Activity;

import java.util.List;

/**
 * Activity 栈工具，栈由 Utils 的生命周期回调记录。
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * 栈顶（最近创建或回到前台且未在结束中）的 Activity，没有时为 null。
     */
    public static Activity getTopActivity() {
        return Utils.getActivityLifecycle().getTopActivity();
    }

    public static boolean isTopActivity(Class<? extends Activity> clz) {
        Activity top = getTopActivity();
        // Classes are matched with equals, so a subclass of clz does not count as clz.
        return top != null && top.getClass().equals(clz);
    }

    /**
     * 结束栈中该类的所有 Activity。
     */
    public static void finishActivity(Class<? extends Activity> clz) {
        List<Activity> activities = Utils.getActivityLifecycle().getActivityList();
        for (Activity activity : activities) {
            // Activities already finishing are skipped, so finish is not called on them again.
            if (activity.getClass().equals(clz) && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * 从栈顶起结束 clz 之上的所有 Activity，直到 clz 为止。
     *
     * @param isIncludeSelf 是否连 clz 一并结束
     * @param isLoadAnim    是否显示结束动画
     * @return 栈中有 clz 时为 true；没有时不结束任何 Activity，返回 false
     */
    public static boolean finishToActivity(Class<? extends Activity> clz, boolean isIncludeSelf, boolean isLoadAnim) {
        List<Activity> activities = Utils.getActivityLifecycle().getActivityList();
        int index = -1;
        // The search runs from the top down, so when clz appears more than once the topmost
        // instance is the one used.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).getClass().equals(clz)) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return false;
        }
        // Example: list [A, B, C, D] with clz B gives index 1. With isIncludeSelf, D, C and B are
        // finished; without it, only D and C.
        int last = isIncludeSelf ? index : index + 1;
        for (int i = activities.size() - 1; i >= last; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
                if (!isLoadAnim) {
                    // Setting (0, 0) right after finish turns off that activity's closing
                    // animation.
                    activity.overridePendingTransition(0, 0);
                }
            }
        }
        return true;
    }
}
