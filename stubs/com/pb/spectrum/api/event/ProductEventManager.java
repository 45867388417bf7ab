// Stand-in for the platform's event manager (stubs/).
package com.pb.spectrum.api.event;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps listeners by event class and hands each fired event to the listeners of its class.
 */
public class ProductEventManager {

    private final Map<Class<?>, List<ProductEventListener>> listeners = new ConcurrentHashMap<>();

    public void registerListener(Class<?> eventClass, ProductEventListener listener) {
        listeners.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void unregisterListener(Class<?> eventClass, ProductEventListener listener) {
        List<ProductEventListener> registered = listeners.get(eventClass);
        if (registered != null) {
            registered.remove(listener);
        }
    }

    public void fireEvent(Serializable event) {
        listeners.getOrDefault(event.getClass(), List.of()).forEach(listener -> listener.handleEvent(event));
    }
}
