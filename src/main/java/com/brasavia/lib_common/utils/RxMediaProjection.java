/*
 * Obtains a screen-capture MediaProjection by starting a helper Activity that asks the system for
 * capture permission and then passes the result back through a static PublishSubject. The
 * projection is cached and shared: request returns the cached one when present, and
 * closeMediaProjection stops it only when no ACTION still holds it. The Activity turns a missing
 * manager, a declined request, a Home press or the countdown reaching zero into an error on the
 * subject. Callers should subscribe to the returned Observable at once, because the subject does
 * not replay an item emitted before a subscription.
 */
package com.brasavia.lib_common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.brasavia.lib_common.receiver.HomeWatcherReceiver;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.HashSet;
import java.util.Set;

public class RxMediaProjection {
    /**
     * A set, not a count: requesting the same ACTION twice and closing it once releases it. If
     * PUSH and RECORD both hold the projection, closing PUSH keeps it and closing RECORD then
     * stops it.
     */
    private static Set<ACTION> sAction = new HashSet<>();
    private static MediaProjection mMediaProjection;

    /**
     * Synchronized with closeMediaProjection so that a request cannot read the cached projection
     * while a close is stopping it.
     */
    public static synchronized Observable<MediaProjection> request(Context context, ACTION action) {
        if (mMediaProjection != null) {
            sAction.add(action);
            return Observable.just(mMediaProjection);
        }
        // Ends an earlier pending request without an item before the subject is replaced, so its
        // subscriber does not wait indefinitely.
        if (ScreenShotActivity.sSubject != null) {
            ScreenShotActivity.sSubject.onComplete();
        }
        ScreenShotActivity.sSubject = PublishSubject.create();
        Intent intent = new Intent(context, ScreenShotActivity.class);
        // NEW_TASK lets a non-Activity context, such as a service or the app, start the Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return ScreenShotActivity.sSubject
                .doOnNext((MediaProjection mediaProjection) -> {
                    // The item arrives later from the Activity, outside this synchronized method,
                    // so the cache update takes the class lock itself.
                    synchronized (RxMediaProjection.class) {
                        sAction.add(action);
                        mMediaProjection = mediaProjection;
                    }
                });



    }
    /**
     * The projection is stopped and cleared only when the last holding action is removed.
     */
    public static synchronized void closeMediaProjection(ACTION action) {
        LogUtils.iTag("RxMediaProjection", "closeMediaProjection  action = " + action + "sAction size = " + sAction.size());
        sAction.remove(action);
        if (sAction.isEmpty() && null != mMediaProjection) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    public static class ScreenShotActivity extends Activity implements HomeWatcherReceiver.HomeListener {
        private final static String TAG = "ScreenShotActivity";
        private static final int REQUEST_CODE = 101;
        private HomeWatcherReceiver mHomeKeyReceiver = null;
        /**
         * Shared between request and this Activity; each non-cached request replaces it, so the
         * Activity reports to the most recent request.
         */
        public static PublishSubject<MediaProjection> sSubject;
        private MediaProjectionManager mMediaProjectionManager;
        private Disposable mDisposableCount;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            registerHomeKeyReceiver(this);
            mMediaProjectionManager = (MediaProjectionManager) Utils.getApp().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (mMediaProjectionManager == null) {
                // Without a manager no capture intent can be built, so the request fails at once.
                finish();
                sSubject.onError(new Throwable("MediaProjectionManager == null!!!"));
                return;
            }
            Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(captureIntent, REQUEST_CODE);
            // If the countdown reaches 0 before a result arrives, the request fails and the
            // Activity closes; onDestroy disposes it so it cannot fire later.
            mDisposableCount = RxCountDown.countdown(10).subscribe(integer -> {
                if (integer == 0) {
                    if (sSubject != null) {
                        sSubject.onError(new Throwable("超时未响应，close"));
                        finish();
                    }
                }
            });

        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A declined request gives a null projection here, which becomes an error for the
            // caller.
            MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                LogUtils.iTag(TAG, "media projection is null");
                sSubject.onError(new Throwable("MediaProjection == null !!!"));
                finish();
                return;
            }
            // onNext comes before onComplete so that request's doOnNext caches the projection
            // before the stream ends.
            sSubject.onNext(mediaProjection);
            sSubject.onComplete();
            finish();
        }

        @Override
        protected void onDestroy() {
            LogUtils.e(TAG, "onDestroy: ScreenShotActivity 已关闭");
            // Releases the manager reference; onActivityResult is not expected after onDestroy.
            mMediaProjectionManager = null;
            unregisterHomeKeyReceiver(this);
            if (mDisposableCount != null && !mDisposableCount.isDisposed()) {
                mDisposableCount.dispose();
            }
            super.onDestroy();
        }


        private void registerHomeKeyReceiver(Context context) {
            mHomeKeyReceiver = new HomeWatcherReceiver();
            mHomeKeyReceiver.setHomeListener(this);
            // The system sends this broadcast when the Home key closes dialogs; the receiver
            // reports it through onHomeClick.
            IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.registerReceiver(mHomeKeyReceiver, homeFilter);
        }

        /**
         * Clears the listener before unregistering so that the receiver no longer calls back into
         * a finished Activity.
         */
        private void unregisterHomeKeyReceiver(Context context) {
            // 注销广播
            if (null != mHomeKeyReceiver) {
                mHomeKeyReceiver.setHomeListener(null);
                context.unregisterReceiver(mHomeKeyReceiver);
            }
        }


        @Override
        public void onHomeClick() {
            LogUtils.iTag(TAG, "onHomeClick: 点击home键");
            // Pressing Home cancels the request with an error.
            sSubject.onError(new Throwable("onHomeClick"));
            finish();
        }
    }



    /**
     * Identifies which feature holds the shared projection; each value counts at most once in the
     * set.
     */
    public enum ACTION {
        ACTION_PUSH,
        ACTION_RECORD,
    }
}
