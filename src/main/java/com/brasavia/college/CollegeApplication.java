package com.brasavia.college;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brasavia.lib_common.utils.ImageLoader;
import com.brasavia.lib_common.utils.LogUtils;
import com.brasavia.lib_common.utils.Utils;
import com.brasavia.lib_design.base.BaseApplication;
import com.lzy.ninegrid.NineGridView;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.plugins.RxJavaPlugins;

import org.litepal.LitePal;

/**
 * 描述: application
 */
public class CollegeApplication extends BaseApplication {

    /**
     * Shared WeChat API handle, set once in onCreate via registerToWX; it stays null until the
     * application has been created.
     */
    public static IWXAPI api;

    @Override
    public void onCreate() {
        super.onCreate();
        // Utils must be initialised before registerToWX, which reads Utils.getApp().
        Utils.init(this.getApplicationContext());
        // LitePal only keeps the context here (the database opens on first use), so it is ready
        // before StudyFragment or ClassNote.save() first use it, whichever runs first.
        LitePal.initialize(this.getApplicationContext());
        // Bugly and log cleanup run off the main thread through a JobIntentService, so they may
        // not have finished when onCreate returns.
        InitIntentService.startApplicationInit(this.getApplicationContext());
        initNineGridView();
        registerToWX();
        // Without a global handler, RxJava errors that reach no subscriber would crash the
        // process; here they are only logged.
        RxJavaPlugins.setErrorHandler(throwable -> LogUtils.eTag("CollegeApplication", "throwable is "+ throwable));
    }

    private void registerToWX() {
        final String WX_APP_ID = "YOUR_WX_APP_ID";
        api = WXAPIFactory.createWXAPI(Utils.getApp(), WX_APP_ID, true);
        api.registerApp(WX_APP_ID);
    }

    private void initNineGridView(){
        NineGridView.setImageLoader(new NineGridView.ImageLoader() {
            @Override
            public void onDisplayImage(Context context, ImageView imageView, String url) {
                ImageLoader.load(imageView, url);
            }

            @Override
            public Bitmap getCacheImage(String url) {
                // No bitmap cache is offered, so callers always get null and fall back to loading.
                return null;
            }
        });
    }
}
