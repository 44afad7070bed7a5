/*
 * Base for operators that wrap an upstream ObservableSource of T and emit U; subclasses subscribe
 * to source.
 */
package app.rx.operators;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

abstract class AbstractSourceObservable<T, U> extends Observable<U> {
    protected final ObservableSource<T> source;
    AbstractSourceObservable(ObservableSource<T> source) {
        this.source = source;
    }
}
