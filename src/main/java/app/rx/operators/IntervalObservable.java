/*
 * Emits 0, 1, 2 and so on, first after initialDelay and then every period, and never completes.
 * The IntervalObserver reaches downstream before scheduling, so disposal works even before the
 * first tick; it then holds the scheduled task's Disposable, and each run emits the next count
 * unless disposed.
 */
package app.rx.operators;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.Scheduler.Worker;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.schedulers.TrampolineScheduler;

public final class IntervalObservable extends Observable<Long> {
    final long initialDelay;
    final long period;
    final TimeUnit unit;
    final Scheduler scheduler;

    public IntervalObservable(long initialDelay, long period,
                              TimeUnit unit, Scheduler scheduler) {
        this.initialDelay = initialDelay;
        this.period = period;
        this.unit = unit;
        this.scheduler = scheduler;
    }

    @Override
    public void subscribeActual(Observer<? super Long> downstream) {

        IntervalObserver is = new IntervalObserver(downstream);

        downstream.onSubscribe(is);

        Scheduler sch = scheduler;

        // A trampoline scheduler gets one Worker that runs the periodic task and serves as the
        // Disposable; other schedulers use a direct periodic task.
        if (sch instanceof TrampolineScheduler) {
            Worker worker = sch.createWorker();

            is.setDisposable(worker);

            worker.schedulePeriodically(is, initialDelay, period, unit);
        } else {
            Disposable d = sch.schedulePeriodicallyDirect(is, initialDelay, period, unit);

            is.setDisposable(d);
        }
    }

    /**
     * The AtomicReference holds the task's Disposable; setOnce disposes an arriving task at once
     * if dispose already ran.
     */
    static final class IntervalObserver
    extends AtomicReference<Disposable>
    implements Disposable, Runnable {

        final Observer<? super Long> downstream;

        /**
         * Only run touches it.
         */
        long count;

        IntervalObserver(Observer<? super Long> downstream) {
            this.downstream = downstream;
        }

        public void setDisposable(Disposable d) {
            DisposableHelper.setOnce(this, d);
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            return get() == DisposableHelper.DISPOSED;
        }

        @Override
        public void run() {
            // A tick that fires after dispose is dropped here.
            if (get() != DisposableHelper.DISPOSED) {
                downstream.onNext(count++);
            }
        }
    }
}
