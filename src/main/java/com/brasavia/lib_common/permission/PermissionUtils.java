/*
 * Static helpers that wrap AndPermission runtime and overlay permission requests. The
 * callback-style request overloads turn a host (the top activity, an activity, a context or a
 * fragment) into an Option and pass it to runtime(). requestRx and ensure give an RxJava form that
 * emits a PermissionResult. Both runtime paths attach RuntimeRationale and overlay attaches
 * OverlayRationale. getPermissionText is also used by RuntimeRationale to build its fallback
 * prompt.
 */
package com.brasavia.lib_common.permission;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Size;
import androidx.fragment.app.Fragment;

import com.brasavia.lib_common.utils.ActivityUtils;
import com.brasavia.lib_common.utils.LogUtils;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.option.Option;
import com.yanzhenjie.permission.runtime.Permission;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;

import java.util.List;

public class PermissionUtils {
    private static final String TAG = "PermissionUtils";

    /**
     * 权限请求
    */
    public static void request(final IPermissionListener listener, String... permissions) {
        // Uses whatever activity ActivityUtils reports as top. If there is none, the request is
        // dropped after a log line and the listener is never called.
        Activity activity = ActivityUtils.getTopActivity();
        if (activity == null) {
            LogUtils.iTag(TAG, "无法获取顶部activity");
            return;
        }
        request(activity, listener, permissions);
    }

    /**
     * 权限请求
    */
    public static void request(Activity activity, final IPermissionListener listener, String... permissions) {
        runtime(AndPermission.with(activity), listener, permissions);
    }

    /**
     * 权限请求
    */
    public static void request(Context context, final IPermissionListener listener, String... permissions) {
        runtime(AndPermission.with(context), listener, permissions);
    }

    /**
     * 权限请求
    */
    public static void request(Fragment fragment, final IPermissionListener listener, String... permissions) {
        // The host overloads differ only in which AndPermission.with overload builds the Option.
        runtime(AndPermission.with(fragment), listener, permissions);
    }

    /**
     * 权限请求
    */
    private static void runtime(Option option, final IPermissionListener listener, String... permissions) {
        // Only the granted path is wired here: a denial produces no callback, and a null listener
        // makes the request fire-and-forget.
        option
                .runtime()
                .permission(permissions)
                .rationale(new RuntimeRationale())
                .onGranted(data -> {
                    if (listener != null) {
                        listener.onSucceed();
                    }
                })
                .start();
    }

    /**
     * 判断是否有收集权限
    */
    public static <T> ObservableTransformer<T, PermissionUtils.PermissionResult> ensure(@Size(min = 1) @NonNull final String... permission) {
        // flatMap replaces each upstream item with a fresh requestRx call and ignores the item's
        // value, so an upstream that emits twice triggers two permission requests.
        return upstream -> upstream.flatMap(s -> requestRx(permission));
    }

    /**
     * 带关闭事件 请求权限
     * @param permission 所需权限
     */
    public static Observable<PermissionResult> requestRx(@NonNull final String... permission) {
        // The top activity is looked up when requestRx is called, not when it is subscribed. With
        // no activity the caller gets an immediate error instead of a request.
        Activity activity = ActivityUtils.getTopActivity();
        if (activity == null) {
            return Observable.error(new Throwable("无法获取Context"));
        }
        // The request starts on subscribe. Grant or denial each emits one PermissionResult
        // (SUCCESS or FAILURE) followed by onComplete. requestCode stays null because the
        // one-argument constructor is used.
        return Observable.create(emitter -> AndPermission.with(activity)
                .runtime()
                .permission(permission)
                .rationale(new RuntimeRationale())
                .onGranted(data -> {
                    emitter.onNext(new PermissionResult(PermissionResult.SUCCESS));
                    emitter.onComplete();
                })
                .onDenied(data -> {
                    emitter.onNext(new PermissionResult(PermissionResult.FAILURE));
                    emitter.onComplete();
                })
                .start());

    }

    /**
     * 权限请求
    */
    public static void overlay(Context context, final IPermissionListener listener) {
        // Uses OverlayRationale instead of a permission list. As with runtime(), only a grant
        // reaches the listener.
        AndPermission.with(context)
                .overlay()
                .rationale(new OverlayRationale())
                .onGranted(data -> {
                    if (listener != null) {
                        listener.onSucceed();
                    }
                })
                .start();
    }

    /**
     * 获取权限组别文案
    */
    public static String getPermissionText(Context context, List<String> permissions) {
        // Group names from Permission.transformText are joined with no separator, e.g. groups [A,
        // B] give "AB". An empty list gives an empty string.
        List<String> groups = Permission.transformText(context, permissions);
        StringBuilder text = new StringBuilder();
        for (String permissionName : groups) {
            text.append(permissionName);
        }
        return text.toString();
    }

    /**
     * 权限结果
     */
    public static class PermissionResult {
        /**
         * requestRx never produces QUERY; it emits only SUCCESS or FAILURE.
         */
        public static final int SUCCESS = 0; //执行成功
        public static final int QUERY = 1;
        public static final int FAILURE = 2; //执行失败

        /**
         * Set only by the two-argument constructor; null otherwise.
         */
        public String requestCode;
        public int result;

        public PermissionResult(String requestCode, int result) {
            this.requestCode = requestCode;
            this.result = result;
        }

        public PermissionResult(int result) {
            this.result = result;
        }
    }

    /**
     * 权限接口回调
     */
    public interface IPermissionListener {
        void onSucceed();
    }

}
