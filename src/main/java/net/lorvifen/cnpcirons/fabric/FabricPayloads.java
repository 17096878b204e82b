/*
 * Registers custom play payloads with Fabric networking and adapts Fabric's receiver context into
 * a small Context holding a player and an executor. Server-bound types get their codec and their
 * receiver at once. Client-bound types get their codec at once, but their receiver is queued and
 * registered only when initializeClient runs, so every playToClient call must come before that.
 */
package net.lorvifen.cnpcirons.fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public final class FabricPayloads {
    /**
     * Handlers receive this instead of the Fabric context. On the server side the executor is the
     * server itself, and enqueueWork simply hands the task to it.
     */
    public record Context(Player player, Executor executor) {
        public void enqueueWork(Runnable work) {
            executor.execute(work);
        }
    }

    private static final List<Runnable> clientReceivers = new ArrayList<>();

    public <T extends CustomPacketPayload> void playToServer(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec,
            BiConsumer<T, Context> handler
    ) {
        PayloadTypeRegistry.serverboundPlay().register(type, codec);
        ServerPlayNetworking.registerGlobalReceiver(
                type,
                (packet, ctx) -> handler.accept(packet, new Context(ctx.player(), ctx.server()))
        );
    }

    public <T extends CustomPacketPayload> void playToClient(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec,
            BiConsumer<T, Context> handler
    ) {
        PayloadTypeRegistry.clientboundPlay().register(type, codec);
        // The lambda only touches FabricClientNetworking when it is run, so no client receiver
        // exists until initializeClient.
        clientReceivers.add(() -> FabricClientNetworking.register(type, handler));
    }

    public static void initializeClient() {
        clientReceivers.forEach(Runnable::run);
        // Clearing makes a second call a no-op rather than registering each receiver twice.
        clientReceivers.clear();
    }
}
