/* Stand-in for Fabric API's PlayerLookup. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PlayerLookup {
    /** How far a player sees (and so tracks) entities in the stand-in game. */
    public static final double TRACKING_RANGE = 128.0;

    private PlayerLookup() {
    }

    public static Collection<ServerPlayer> all(MinecraftServer server) {
        return server.getPlayers();
    }

    /** Players that track the entity: those in its level within range, never the entity itself. */
    public static Collection<ServerPlayer> tracking(Entity entity) {
        Collection<ServerPlayer> found = new ArrayList<>();
        if (!(entity.level() instanceof ServerLevel level)) return found;
        for (ServerPlayer player : level.players()) {
            if (player != entity && player.distanceToSqr(entity) <= TRACKING_RANGE * TRACKING_RANGE) found.add(player);
        }
        return found;
    }
}
