/*
 * Full-screen dialog that shows either a lock or an unlock state. The LOCK form cannot be closed
 * by back or an outside touch. The UNLOCK form has a transparent background and an unlock icon,
 * can be cancelled, and dismisses itself about one second after show. show stretches the window to
 * fill the screen, with no decor padding.
 */
package com.brasavia.rtsp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.brasavia.college.R;
import com.brasavia.lib_common.utils.RxCountDown;

public class LockScreenDialog extends Dialog {


    /**
     * 锁屏类型，解锁时会自动消失
     */
    private LockType mLockType;
    /**
     * 锁屏和解锁：背景view，解锁时全透明
     */
    private View mViewBackGround;
    /**
     * 锁屏和解锁：锁屏ivicon
     */
    private ImageView mIvIcon;


    public LockScreenDialog(@NonNull Context context, LockType type) {
        super(context, R.style.FullScreenDialog);
        mLockType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_dialog_lock_screen);
        // The window is made full screen on top of the FullScreenDialog style set in the
        // constructor.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mViewBackGround = findViewById(R.id.view_background);
        mIvIcon = findViewById(R.id.iv_lock_icon);
        if (mLockType == LockType.UNLOCK) {//解除锁屏
            mViewBackGround.setBackgroundColor(Color.TRANSPARENT);
            mIvIcon.setImageResource(R.mipmap.icon_unlock);
            setCancelable(true);
            setCanceledOnTouchOutside(true);
        } else {//锁屏
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void show() {
        super.show();
        // Window attributes are applied after super.show, then the unlock countdown starts, so the
        // timer runs from the moment the dialog is visible.
        WindowManager.LayoutParams windowParam = getWindow().getAttributes();
        windowParam.gravity = Gravity.BOTTOM;
        windowParam.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParam.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(windowParam);
        //如果是解锁，自动1s消失
        dismissIfUnLock();
    }

    public LockType getLockType() {
        return mLockType;
    }

    /**
     * 如果是解锁，自动1s消失
     */
    private void dismissIfUnLock() {
        if (mLockType == LockType.UNLOCK) {
            // dismiss runs when the countdown emits 0; for LOCK no timer is started, and the
            // dialog stays until closed by code.
            RxCountDown.countdown(1)
                    .subscribe(integer -> {
                        if (integer == 0) {
                            dismiss();
                        }
                    }).isDisposed();
        }
    }


    public enum LockType {
        LOCK, UNLOCK
    }
}
