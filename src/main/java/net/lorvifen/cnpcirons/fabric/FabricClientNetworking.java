/*
 * Client-only wrapper over Fabric's ClientPlayNetworking. It sends payloads to the server and
 * registers global receivers. Each receiver gets its player and client wrapped in a
 * FabricPayloads.Context.
 */
package net.lorvifen.cnpcirons.fabric;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class FabricClientNetworking {
    static <T extends CustomPacketPayload> void register(
            CustomPacketPayload.Type<T> type,
            BiConsumer<T, FabricPayloads.Context> handler
    ) {
        ClientPlayNetworking.registerGlobalReceiver(type, (packet, ctx) ->
                handler.accept(packet, new FabricPayloads.Context(ctx.player(), ctx.client())));
    }

    static void send(CustomPacketPayload packet) {
        ClientPlayNetworking.send(packet);
    }
}
