/*
 * Stand-in for Fabric API's ClientPlayNetworking: sends payloads to the server through the
 * serverbound codecs and runs the global receivers for payloads the server sent.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(CustomPacketPayload payload) {
        byte[] data = PayloadTypeRegistry.serverboundPlay().encode(payload, new FriendlyByteBuf());
        Minecraft client = Minecraft.getInstance();
        if (client.getConnection() == null) throw new IllegalStateException("Cannot send packets when not in game!");
        client.getConnection().sendPayload(payload.type().id(), data);
    }

    /** Called on the client thread for a frame the server sent: decodes it and runs its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(Identifier id, byte[] data) {
        CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().decode(id, new FriendlyByteBuf(data));
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        Minecraft client = Minecraft.getInstance();
        if (handler != null) handler.receive(payload, new Context(client, client.player));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client, LocalPlayer player) {
    }
}
