/* Stand-in for Better Combat's Publisher: an event's listeners, called in the order they registered. */
package net.bettercombat.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Publisher<T> {
    private final List<T> handlers = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        handlers.add(listener);
    }

    /** Calls the function on each listener. */
    public void invoke(Consumer<T> function) {
        for (T handler : handlers) function.accept(handler);
    }
}
