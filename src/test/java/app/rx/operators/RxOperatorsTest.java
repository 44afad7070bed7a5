/*
 * Exercises IntervalObservable, ObserveOnObservable and SubscribeOnObservable. Timed emission runs
 * on a TestScheduler whose clock moves only when advanced. Thread hops run on one single-thread
 * executor whose thread is named rx-test, so recording thread names shows where each signal ran.
 */
package app.rx.operators;

import static org.junit.Assert.assertEquals;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class RxOperatorsTest {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "rx-test"));
    private final Scheduler named = Schedulers.from(executor);

    @After
    public void shutdown() {
        // JUnit makes a new instance, and so a new executor, per test; shutdownNow stops each
        // one's thread.
        executor.shutdownNow();
    }

    @Test
    public void intervalCountsUntilDisposed() {
        TestScheduler scheduler = new TestScheduler();
        // Initial delay 1 s and period 1 s: after 3 s the ticks at 1, 2 and 3 s emit 0, 1 and 2.
        TestObserver<Long> observer = new IntervalObservable(1, 1, TimeUnit.SECONDS, scheduler).test();
        scheduler.advanceTimeBy(3, TimeUnit.SECONDS);
        observer.assertValues(0L, 1L, 2L).assertNotComplete();
        observer.dispose();
        // Once disposed, advancing the clock adds no value.
        scheduler.advanceTimeBy(3, TimeUnit.SECONDS);
        observer.assertValueCount(3);
    }

    @Test
    public void observeOnDeliversItemsAndCompletionOnTheScheduler() throws InterruptedException {
        // hide() turns off fusion, so items go through the operator's own queue; range fuses.
        for (Observable<Integer> source : List.of(Observable.range(1, 3).hide(), Observable.range(1, 3))) {
            List<String> threads = new ArrayList<>();
            // doOnEach sits after the hop, so it sees three items and the completion, four
            // signals, all on rx-test.
            TestObserver<Integer> observer = new ObserveOnObservable<>(source, named, false, 16)
                    .doOnEach(n -> threads.add(Thread.currentThread().getName()))
                    .test();
            // await blocks the test thread until the terminal event or 5 s.
            observer.await(5, TimeUnit.SECONDS);
            observer.assertResult(1, 2, 3);
            assertEquals(List.of("rx-test", "rx-test", "rx-test", "rx-test"), threads);
        }
    }

    @Test
    public void subscribeOnSubscribesOnTheScheduler() throws InterruptedException {
        TestObserver<String> observer = new SubscribeOnObservable<>(
                Observable.fromCallable(() -> Thread.currentThread().getName()), named).test();
        observer.await(5, TimeUnit.SECONDS);
        observer.assertResult("rx-test");
    }
}
