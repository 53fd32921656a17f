/*
 * Keeps registered subscribers in a set backed by a WeakHashMap, so the set keeps no subscriber
 * alive, and a collected object drops out. There is one shared instance. register is synchronized
 * because WeakHashMap is not thread-safe. Registering the same object twice keeps one entry.
 */
package events;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The app's screens register here for its events; a screen that is gone drops out by itself.
 */
public class EventDispatcher {
    private static final EventDispatcher INSTANCE = new EventDispatcher();
    private final Set<Object> subscribers = Collections.newSetFromMap(new WeakHashMap<>());

    public static EventDispatcher getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Object subscriber) {
        subscribers.add(subscriber);
    }
}
