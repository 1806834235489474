/* Stand-in for RxLife (com.rxjava.rxlife), which no registry serves: ties a subscription to a lifecycle owner (disposed on its ON_DESTROY) or to a View (disposed when detached from the window). */
package com.rxjava.rxlife;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import io.reactivex.ObservableConverter;

public final class RxLife {

    private RxLife() {
    }

    public static <T> ObservableConverter<T, ObservableLife<T>> as(LifecycleOwner owner) {
        return upstream -> new ObservableLife<>(upstream, new LifecycleScope(owner));
    }

    public static <T> ObservableConverter<T, ObservableLife<T>> as(View view) {
        return upstream -> new ObservableLife<>(upstream, new ViewScope(view));
    }
}
