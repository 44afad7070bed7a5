/*
 * Subscribes to the source on a scheduler thread instead of the caller's. The downstream first
 * receives a SubscribeObserver, then a scheduled task performs source.subscribe; signals pass
 * straight through on whatever thread the source emits. The observer holds the scheduled task in
 * itself and the upstream subscription separately, and dispose cancels both.
 */
package app.rx.operators;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;

public final class SubscribeOnObservable<T> extends AbstractSourceObservable<T, T> {
    final Scheduler scheduler;
    public SubscribeOnObservable(ObservableSource<T> source, Scheduler scheduler) {
        super(source);
        this.scheduler = scheduler;
    }

    @Override
    public void subscribeActual(Observer<? super T> observer) {
        SubscribeObserver<T> parent = new SubscribeObserver<T>(observer);

        // onSubscribe comes first so downstream can dispose before the task is set; setOnce then
        // cancels the task on arrival.
        observer.onSubscribe(parent);

        parent.setDisposable(scheduler.scheduleDirect(new SubscribeTask(parent)));
    }

    /**
     * Inner, not static, so run can reach the enclosing source.
     */
    final class SubscribeTask implements Runnable {
        private final SubscribeObserver<T> observer;

        SubscribeTask(SubscribeObserver<T> observer) {
            this.observer = observer;
        }

        @Override
        public void run() {
            source.subscribe(observer);
        }
    }

    static final class SubscribeObserver<T> extends AtomicReference<Disposable>
            implements Observer<T>, Disposable {

        final Observer<? super T> downstream;

        final AtomicReference<Disposable> upstream;

        SubscribeObserver(Observer<? super T> actual) {
            this.downstream = actual;
            this.upstream = new AtomicReference<Disposable>();
        }

        @Override
        public void onSubscribe(Disposable s) {
            // Only stored, not forwarded, since downstream already got this observer; setOnce
            // refuses a second upstream.
            DisposableHelper.setOnce(upstream, s);
        }

        @Override
        public void onNext(T t) {

            downstream.onNext(t);
        }

        @Override
        public void onError(Throwable t) {

            downstream.onError(t);
        }

        @Override
        public void onComplete() {

            downstream.onComplete();
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(upstream);
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            // Reads the task slot only; dispose marks it together with upstream.
            return DisposableHelper.isDisposed(get());
        }

        void setDisposable(Disposable d) {
            DisposableHelper.setOnce(this, d);
        }
    }
}
