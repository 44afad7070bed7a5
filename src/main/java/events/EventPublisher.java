/*
 * Subscribers register a handler and executor under a payload class; publish looks up that exact
 * class and queues one shared Event on each subscriber's executor, so delivery is asynchronous or
 * inline depending on the executor given.
 */
package events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Hands each published event to the handlers subscribed to its payload type, each handler on the
 * executor it subscribed with.
 */
public class EventPublisher {

    /** One published event. */
    public static final class Event<T> {
        private final T payload;

        Event(T payload) {
            this.payload = payload;
        }

        public T getPayload() {
            return payload;
        }
    }

    public interface EventHandler<T> {
        void handle(Event<T> event);
    }

    private static final class Subscription<T> {
        final Executor executor;
        final EventHandler<T> handler;

        Subscription(Executor executor, EventHandler<T> handler) {
            this.executor = executor;
            this.handler = handler;
        }
    }

    /**
     * Keyed by the exact class passed; a payload published under a subclass or superclass reaches
     * no one registered under the other.
     */
    private final Map<Class<?>, List<Subscription<?>>> subscriptions = new ConcurrentHashMap<>();

    public <T> void subscribe(Class<T> type, Executor executor, EventHandler<T> handler) {
        // The copy-on-write list lets subscribe run while publish iterates; a handler added twice
        // is called twice.
        subscriptions.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>())
                .add(new Subscription<>(executor, handler));
    }

    @SuppressWarnings("unchecked")
    public <T> void publish(Class<T> type, T payload) {
        List<Subscription<?>> list = subscriptions.get(type);
        if (list == null) {
            // With no subscribers the event is dropped, not kept for later ones.
            return;
        }
        final Event<T> event = new Event<>(payload);
        for (Subscription<?> subscription : list) {
            // The cast holds because subscribe only stores Subscription<T> under Class<T>.
            final Subscription<T> target = (Subscription<T>) subscription;
            target.executor.execute(() -> target.handler.handle(event));
        }
    }
}
