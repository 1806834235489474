/* Stand-in for RxLife (com.rxjava.rxlife), which no registry serves: where a subscription lives; it disposes the subscription when the scope ends. */
package com.rxjava.rxlife;

import io.reactivex.disposables.Disposable;

interface Scope {

    /**
     * Starts watching; returns false when the scope has already ended.
     */
    boolean attach(Disposable disposable);

    /** stops watching, once the subscription has ended */
    void detach();
}
