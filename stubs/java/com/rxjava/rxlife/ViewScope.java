/* Stand-in for RxLife (com.rxjava.rxlife), which no registry serves: scope ending when the view is detached from its window. */
package com.rxjava.rxlife;

import android.view.View;

import io.reactivex.disposables.Disposable;

final class ViewScope implements Scope, View.OnAttachStateChangeListener {
    private final View view;
    private Disposable disposable;

    ViewScope(View view) {
        this.view = view;
    }

    @Override
    public boolean attach(Disposable disposable) {
        this.disposable = disposable;
        view.post(() -> {
            if (!disposable.isDisposed()) {
                view.addOnAttachStateChangeListener(this);
            }
        });
        return true;
    }

    @Override
    public void detach() {
        view.post(() -> view.removeOnAttachStateChangeListener(this));
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        view.removeOnAttachStateChangeListener(this);
        disposable.dispose();
    }
}
