/*
 * Stand-in for Fabric API's ServerPlayNetworking: sends payloads to a player through the
 * clientbound codecs and runs the global receivers for payloads a client sent.
 */
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        byte[] data = PayloadTypeRegistry.clientboundPlay().encode(payload, new FriendlyByteBuf());
        player.connection.sendPayload(payload.type().id(), data);
    }

    /** Called on the server thread for a frame a client sent: decodes it and runs its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, Identifier id, byte[] data) {
        CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay().decode(id, new FriendlyByteBuf(data));
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        if (handler != null) handler.receive(payload, new Context(player, player.connection.getServer()));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player, MinecraftServer server) {
    }
}
