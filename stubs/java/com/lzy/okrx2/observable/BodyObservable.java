/* Stand-in for OkRx2 (com.lzy.okrx2), which no registry serves: emits only the body of a successful Response, and its exception otherwise. */
package com.lzy.okrx2.observable;

import com.lzy.okgo.model.Response;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Unwraps each Response: a successful one's body goes downstream, a failed one disposes upstream
 * and ends the stream with its exception; later errors go to RxJavaPlugins.
 */
public class BodyObservable<T> extends Observable<T> {
    private final Observable<Response<T>> upstream;

    public BodyObservable(Observable<Response<T>> upstream) {
        this.upstream = upstream;
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        upstream.subscribe(new BodyObserver<>(observer));
    }

    private static class BodyObserver<R> implements Observer<Response<R>> {
        private final Observer<? super R> observer;
        private Disposable upstream;
        private boolean terminated;

        BodyObserver(Observer<? super R> observer) {
            this.observer = observer;
        }

        @Override
        public void onSubscribe(Disposable d) {
            upstream = d;
            observer.onSubscribe(d);
        }

        @Override
        public void onNext(Response<R> response) {
            if (response.isSuccessful()) {
                observer.onNext(response.body());
            } else {
                terminated = true;
                upstream.dispose();
                observer.onError(response.getException());
            }
        }

        @Override
        public void onError(Throwable t) {
            if (terminated) {
                RxJavaPlugins.onError(t);
            } else {
                terminated = true;
                observer.onError(t);
            }
        }

        @Override
        public void onComplete() {
            if (!terminated) {
                terminated = true;
                observer.onComplete();
            }
        }
    }
}
