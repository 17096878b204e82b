/* Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload type, per direction. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>();
    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {
    }

    /**
     * Fabric's play registries take codecs on RegistryFriendlyByteBuf; this stub uses plain
     * FriendlyByteBuf, so codecs get no registry access.
     */
    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundPlay() { return SERVERBOUND; }

    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundPlay() { return CLIENTBOUND; }

    /**
     * Returns the type itself, where Fabric returns a TypeAndCodec pairing it with the codec.
     */
    public <T extends CustomPacketPayload> CustomPacketPayload.Type<T> register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered!");
        }
        return type;
    }

    /** Encodes a payload with the codec registered for its type. */
    @SuppressWarnings("unchecked")
    public byte[] encode(CustomPacketPayload payload, B buffer) {
        StreamCodec<? super B, CustomPacketPayload> codec = (StreamCodec<? super B, CustomPacketPayload>) codecs.get(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered");
        codec.encode(buffer, payload);
        return buffer.toByteArray();
    }

    /** Decodes a payload of the given type; the whole buffer must be read. */
    public CustomPacketPayload decode(Identifier id, B buffer) {
        StreamCodec<? super B, ? extends CustomPacketPayload> codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Payload type " + id + " is not registered");
        CustomPacketPayload payload = codec.decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " was larger than expected, found " + buffer.readableBytes() + " bytes extra");
        }
        return payload;
    }
}
