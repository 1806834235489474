package com.brasavia.college.inclass.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.brasavia.college.R;

/**
 * The teacher's cheer ("showgoodview"): a short toast with a thumbs-up in the middle of the screen.
 * Must be built and shown on a thread with a looper (commands run on the main thread).
 */
public class CheerViewToast extends Toast {

    public CheerViewToast(Context context) {
        super(context);
        // Inflated without a parent because a toast view has none, so any layout params on the
        // root are ignored.
        setView(LayoutInflater.from(context).inflate(R.layout.view_cheer_toast, null));
        // Zero offsets keep the toast exactly centred.
        setGravity(Gravity.CENTER, 0, 0);
        setDuration(Toast.LENGTH_SHORT);
    }
}
