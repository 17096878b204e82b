/*
 * Static helpers for sending payloads. sendToServer goes through the client networking class, so
 * it applies only on the client. The server field is set and cleared by BattleworksFabric around
 * the server's lifetime.
 */
package net.lorvifen.cnpcirons.fabric;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class FabricPackets {
    static MinecraftServer server;

    public static void sendToServer(CustomPacketPayload packet) {
        FabricClientNetworking.send(packet);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload packet) {
        ServerPlayNetworking.send(player, packet);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload packet) {
        // Fabric's tracking list leaves out the entity's own player, which is why the method below
        // adds the entity itself when it is a ServerPlayer.
        for (ServerPlayer player : PlayerLookup.tracking(entity)) {
            sendToPlayer(player, packet);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload packet) {
        sendToPlayersTrackingEntity(entity, packet);
        if (entity instanceof ServerPlayer player) {
            sendToPlayer(player, packet);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload packet) {
        // Before the server starts or after it stops, the broadcast is silently dropped.
        if (server == null) return;
        for (ServerPlayer player : PlayerLookup.all(server)) {
            sendToPlayer(player, packet);
        }
    }
}
