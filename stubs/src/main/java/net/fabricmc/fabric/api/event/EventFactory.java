/* Stand-in for Fabric API's EventFactory. */
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    /**
     * The type argument is ignored here, while Fabric uses it to create the listener array.
     */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<List<T>, T> combiner) {
        return new Event<>(combiner);
    }
}
