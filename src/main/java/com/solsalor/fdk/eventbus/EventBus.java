/*
 * Keeps one process-wide list of subscribers and delivers each posted event synchronously, in
 * subscription order. Each subscriber is wrapped in a type check, so it receives only events of
 * its type.
 */
package com.solsalor.fdk.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Carries the results of the proxy activity's flows to whoever started them.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();
    /**
     * CopyOnWriteArrayList lets a subscriber subscribe during post without breaking the loop. The
     * new subscriber misses the event in progress.
     */
    private final List<Subscriber<Object>> subscribers = new CopyOnWriteArrayList<>();

    public interface Subscriber<T> {
        void onEvent(T event);
    }

    public static EventBus getInstance() {
        return instance;
    }

    public <T> void subscribe(Class<T> eventType, Subscriber<T> subscriber) {
        subscribers.add(event -> {
            if (eventType.isInstance(event)) {
                subscriber.onEvent(eventType.cast(event));
            }
        });
    }

    public void post(Object event) {
        for (Subscriber<Object> subscriber : subscribers) {
            subscriber.onEvent(event);
        }
    }
}
