/* Stand-in for Fabric API's Event: listeners registered in order and called through one invoker. */
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final Function<List<T>, T> combiner;
    private T invoker;

    Event(Function<List<T>, T> combiner) {
        this.combiner = combiner;
        this.invoker = combiner.apply(List.of());
    }

    public synchronized void register(T listener) {
        listeners.add(listener);
        invoker = combiner.apply(List.copyOf(listeners));
    }

    public T invoker() {
        return invoker;
    }
}
