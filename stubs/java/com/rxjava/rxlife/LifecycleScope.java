/* Stand-in for RxLife (com.rxjava.rxlife), which no registry serves: scope ending at the owner's ON_DESTROY. */
package com.rxjava.rxlife;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.disposables.Disposable;

/**
 * Observes the owner's lifecycle on the main thread and disposes the attached subscription at
 * ON_DESTROY; attach refuses an already destroyed owner.
 */
final class LifecycleScope implements Scope, LifecycleEventObserver {
    private final Lifecycle lifecycle;
    private Disposable disposable;

    LifecycleScope(LifecycleOwner owner) {
        this.lifecycle = owner.getLifecycle();
    }

    @Override
    public boolean attach(Disposable disposable) {
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return false;
        }
        this.disposable = disposable;
        runOnMain(() -> lifecycle.addObserver(this));
        return true;
    }

    @Override
    public void detach() {
        runOnMain(() -> lifecycle.removeObserver(this));
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            lifecycle.removeObserver(this);
            disposable.dispose();
        }
    }

    /** the lifecycle is only touched on the main thread */
    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
