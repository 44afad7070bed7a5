package store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import error.ErrorEvent;
import listener.StatusListener;

/**
 * Holds one state and the listeners subscribed to it under their keys; each change and each error
 * reaches every subscribed listener. A key subscribed again replaces its listener.
 */
public class StatusStore<T extends Enum<T>> {
    private final Map<String, StatusListener<T>> listeners = new ConcurrentHashMap<>();
    private volatile T state;

    protected StatusStore(T initialState) {
        state = initialState;
    }

    public T getState() {
        return state;
    }

    public void setState(T newState) {
        state = newState;
        for (StatusListener<T> listener : listeners.values()) {
            listener.onStatusChanged(newState);
        }
    }

    public void postError(ErrorEvent error) {
        for (StatusListener<T> listener : listeners.values()) {
            listener.onError(error);
        }
    }

    public void subscribe(StatusListener<T> listener, String key) {
        listeners.put(key, listener);
    }

    public void unsubscribe(String key) {
        listeners.remove(key);
    }
}
