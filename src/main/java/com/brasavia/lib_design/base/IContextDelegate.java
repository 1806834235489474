/*
 * Lets classes that are not activities get a Context and start an activity for a result through
 * the implementor. The result comes back through the registered listener.
 */
package com.brasavia.lib_design.base;

import android.content.Context;
import android.content.Intent;

/**
 * 提供context给非activity类使用
 */
public interface IContextDelegate {

    Context getContext();

    void startActivityForResultDelegate(Intent intent, int requestCode);

    void setOnActivityResultListener(OnActivityResultListener listener);

    interface  OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

}
