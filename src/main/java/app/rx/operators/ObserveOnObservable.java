/*
 * Moves delivery of upstream signals onto a scheduler Worker. Upstream callbacks enqueue items or
 * set done and error, then call schedule; a single drain run by the worker replays them
 * downstream. The inherited integer counter tracks pending work, so only one drain runs at a time
 * and signals arriving mid-drain make it loop again. Either side may fuse, and fused downstream
 * receives only onNext(null) wake-ups.
 */
package app.rx.operators;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.Scheduler.Worker;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.fuseable.QueueDisposable;
import io.reactivex.internal.fuseable.QueueFuseable;
import io.reactivex.internal.fuseable.SimpleQueue;
import io.reactivex.internal.observers.BasicIntQueueDisposable;
import io.reactivex.internal.queue.SpscLinkedArrayQueue;
import io.reactivex.internal.schedulers.TrampolineScheduler;
import io.reactivex.plugins.RxJavaPlugins;

public final class ObserveOnObservable<T> extends AbstractSourceObservable<T, T> {
    final Scheduler scheduler;
    final boolean delayError;
    final int bufferSize;

    public ObserveOnObservable(ObservableSource<T> source, Scheduler scheduler, boolean delayError, int bufferSize) {
        super(source);
        this.scheduler = scheduler;
        this.delayError = delayError;
        this.bufferSize = bufferSize;
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        Scheduler sched = scheduler;
        // With a trampoline scheduler signals stay on the emitting thread, so the downstream
        // subscribes to the source with no wrapper.
        if (sched instanceof TrampolineScheduler) {
            source.subscribe(observer);
        } else {

            // One Worker per subscription runs every drain of this subscriber in turn; it is
            // disposed on termination or dispose.
            Worker w = sched.createWorker();

            source.subscribe(new ObserveOnObserver<T>(observer, w, delayError, bufferSize));
        }
    }

    static final class ObserveOnObserver<T> extends BasicIntQueueDisposable<T>
            implements Observer<T>, Runnable {

        final Observer<? super T> downstream;

        final Worker worker;

        final boolean delayError;

        final int bufferSize;

        SimpleQueue<T> queue;

        Disposable upstream;

        /**
         * Written before the volatile done, so a drain that sees done also sees the error.
         */
        Throwable error;

        volatile boolean done;

        volatile boolean cancelled;

        int sourceMode;

        /**
         * Set when downstream asks for ASYNC fusion; run then calls drainFused instead of
         * drainNormal.
         */
        boolean outputFused;

        ObserveOnObserver(Observer<? super T> actual, Worker worker,
                          boolean delayError, int bufferSize) {
            this.downstream = actual;
            this.worker = worker;
            this.delayError = delayError;
            this.bufferSize = bufferSize;
        }

        @Override
        public void onSubscribe(Disposable s) {
            if (DisposableHelper.validate(this.upstream, s)) {
                this.upstream = s;
                if (s instanceof QueueDisposable) {
                    @SuppressWarnings("unchecked")
                    QueueDisposable<T> f = (QueueDisposable<T>) s;

                    // BOUNDARY tells upstream that poll will run on another thread, so it may
                    // decline fusion.
                    int m = f.requestFusion(QueueFuseable.ANY | QueueFuseable.BOUNDARY);
                    // SYNC: the upstream queue already holds every item and the end, so done is
                    // set now and a drain scheduled at once.
                    if (m == QueueFuseable.SYNC) {
                        sourceMode = m;
                        queue = f;
                        done = true;

                        downstream.onSubscribe(this);

                        schedule();
                        return;
                    }
                    // ASYNC: upstream fills its own queue and calls onNext only to wake the drain,
                    // so nothing is scheduled yet.
                    if (m == QueueFuseable.ASYNC) {
                        sourceMode = m;
                        queue = f;

                        downstream.onSubscribe(this);

                        return;
                    }
                }

                queue = new SpscLinkedArrayQueue<T>(bufferSize);

                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onNext(T t) {
            if (done) {
                return;
            }

            // In ASYNC mode the item already sits in the fused queue and the value passed in is
            // ignored.
            if (sourceMode != QueueFuseable.ASYNC) {
                queue.offer(t);
            }
            schedule();
        }

        @Override
        public void onError(Throwable t) {
            // A second terminal error is not sent downstream. It goes to RxJavaPlugins.onError instead.
            if (done) {
                RxJavaPlugins.onError(t);
                return;
            }
            error = t;
            done = true;
            schedule();
        }

        @Override
        public void onComplete() {
            if (done) {
                return;
            }
            done = true;
            schedule();
        }

        @Override
        public void dispose() {
            // cancelled is set first so a running drain stops at its next check; the queue is
            // cleared here only if no drain holds the counter, else that drain's checkTerminated
            // clears it.
            if (!cancelled) {
                cancelled = true;
                upstream.dispose();
                worker.dispose();

                if (getAndIncrement() == 0) {
                    queue.clear();
                }
            }
        }

        @Override
        public boolean isDisposed() {
            return cancelled;
        }

        void schedule() {
            // Only the move from 0 to 1 schedules the task; other calls just raise the counter so
            // the running drain loops again.
            if (getAndIncrement() == 0) {
                worker.schedule(this);
            }
        }

        @Override
        public void run() {
            if (outputFused) {
                drainFused();
            } else {
                drainNormal();
            }
        }

        void drainFused() {
            int missed = 1;

            for (; ; ) {
                if (cancelled) {
                    return;
                }

                boolean d = done;

                Throwable e = error;

                // Without delayError an error goes out as soon as it is seen, before downstream
                // drains what is still queued.
                if (!delayError && d && e != null) {

                    downstream.onError(e);

                    worker.dispose();
                    return;
                }

                // Values never pass here: null only tells fused downstream to poll this observer's
                // queue itself.
                downstream.onNext(null);

                if (d) {
                    e = error;
                    if (e != null) {
                        downstream.onError(e);
                    } else {
                        downstream.onComplete();
                    }
                    worker.dispose();
                    return;
                }

                missed = addAndGet(-missed);
                if (missed == 0) {
                    break;
                }
            }
        }

        void drainNormal() {
            // Example: the counter is 1 when scheduled and two signals during the pass make it 3;
            // addAndGet(-1) leaves 2, so one more pass runs, then addAndGet(-2) reaches 0.
            int missed = 1;

            final SimpleQueue<T> q = queue;
            final Observer<? super T> a = downstream;

            for (; ; ) {

                if (checkTerminated(done, q.isEmpty(), a)) {
                    return;
                }

                for (; ; ) {
                    // done is read before poll: if it was true and poll then finds nothing, no
                    // item can still arrive, so terminating is safe.
                    boolean d = done;
                    T v;

                    try {
                        // A fused upstream may throw from poll; the error then cancels upstream,
                        // drops the buffer and ends downstream once.
                        v = q.poll();
                    } catch (Throwable ex) {
                        Exceptions.throwIfFatal(ex);
                        upstream.dispose();
                        q.clear();
                        a.onError(ex);
                        worker.dispose();
                        return;
                    }

                    boolean empty = v == null;

                    if (checkTerminated(d, empty, a)) {
                        return;
                    }

                    if (empty) {
                        break;
                    }

                    a.onNext(v);
                }

                missed = addAndGet(-missed);
                if (missed == 0) {
                    break;
                }
            }
        }

        /**
         * Returns true when the drain must stop. With delayError it terminates only once done and
         * empty; otherwise an error ends at once and drops queued items, while completion waits
         * for an empty queue.
         */
        boolean checkTerminated(boolean d, boolean empty, Observer<? super T> a) {
            if (cancelled) {
                // On cancel the buffer is released and nothing goes downstream.
                queue.clear();
                return true;
            }
            if (d) {
                Throwable e = error;
                if (delayError) {
                    if (empty) {
                        if (e != null) {
                            a.onError(e);
                        } else {
                            a.onComplete();
                        }
                        worker.dispose();
                        return true;
                    }
                } else {
                    if (e != null) {
                        queue.clear();
                        a.onError(e);
                        worker.dispose();
                        return true;
                    } else if (empty) {
                        a.onComplete();
                        worker.dispose();
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public int requestFusion(int mode) {
            // Downstream gets ASYNC fusion or nothing; a SYNC-only request returns NONE.
            if ((mode & QueueFuseable.ASYNC) != 0) {
                outputFused = true;
                return QueueFuseable.ASYNC;
            }
            return QueueFuseable.NONE;
        }

        @Override
        public void clear() {
            queue.clear();
        }

        @Override
        public boolean isEmpty() {
            return queue.isEmpty();
        }

        /**
         * Read by fused downstream after an onNext(null) wake-up.
         */
        @Override
        public T poll() throws Exception {
            return queue.poll();
        }
    }
}
