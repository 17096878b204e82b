/* Stand-in for Fabric API's ServerTickEvents: the end of each server tick and of each level's tick. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Fabric's start-of-tick events for the server and for each level are not part of this stub.
 */
public final class ServerTickEvents {
    public static final Event<EndTick> END_SERVER_TICK = EventFactory.createArrayBacked(EndTick.class, listeners -> server -> {
        for (EndTick listener : listeners) listener.onEndTick(server);
    });

    public static final Event<EndWorldTick> END_LEVEL_TICK = EventFactory.createArrayBacked(EndWorldTick.class, listeners -> level -> {
        for (EndWorldTick listener : listeners) listener.onEndTick(level);
    });

    private ServerTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndWorldTick {
        void onEndTick(ServerLevel level);
    }
}
