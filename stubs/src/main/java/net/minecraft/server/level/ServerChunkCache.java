/* Stand-in for Minecraft's ServerChunkCache: here only the sending of packets to the players tracking an entity. */
package net.minecraft.server.level;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ServerChunkCache {
    public void sendToTrackingPlayers(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : PlayerLookup.tracking(entity)) player.connection.send(packet);
    }
}
