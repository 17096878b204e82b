/*
 * Checks that each play payload registered by CnpcIronsNetwork.register() decodes a hand-written
 * byte sequence and encodes it back to exactly the same bytes. The @BeforeAll step registers the
 * payloads before any test runs. roundTrip writes the fields into a buffer, decodes them through
 * the given PayloadTypeRegistry under lorvifen_battleworks:main/PATH, and compares the re-encoded
 * bytes with the input. Serverbound and clientbound payloads are checked against their own
 * registries.
 */
package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.function.Consumer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each payload's codec, as CnpcIronsNetwork.register() registers it, reads its fields in the order it writes them. */
class CnpcIronsNetworkCodecTest {
    /**
     * The JSON of an empty MobProfileDocument, written into the profile payloads' string field
     * with MobProfileDocument.MAX_JSON_CHARS as the limit.
     */
    private static final String PROFILE = MobProfileDocument.empty().toJson();

    @BeforeAll
    static void register() {
        // Decoding looks a payload up by its identifier, so registration must happen once before
        // either test; a second registration in the same JVM throws IllegalArgumentException.
        try {
            CnpcIronsNetwork.register();
        } catch (IllegalArgumentException alreadyRegistered) {
            // another test of this JVM has registered the payloads
        }
    }

    /** Decodes the bytes the other side writes (each field different) and encodes them back to the same bytes. */
    private static void roundTrip(PayloadTypeRegistry<FriendlyByteBuf> registry, String path, Consumer<FriendlyByteBuf> wire) {
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        wire.accept(buffer);
        byte[] bytes = buffer.toByteArray();
        // A fresh buffer over the copied bytes is decoded, so the writing buffer's read position
        // plays no part.
        var payload = registry.decode(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "main/" + path), new FriendlyByteBuf(bytes));
        // Equal bytes mean every field is read with the type and length it is written with; the
        // path names the failing payload.
        assertArrayEquals(bytes, registry.encode(payload, new FriendlyByteBuf()), path);
    }

    @Test
    void serverboundPayloads() {
        var in = PayloadTypeRegistry.serverboundPlay();
        roundTrip(in, "request_mob_profile_packet", b -> b.writeInt(7));
        roundTrip(in, "save_mob_profile_packet", b -> b.writeInt(7).writeUtf(PROFILE, MobProfileDocument.MAX_JSON_CHARS));
        // Payloads without fields must encode to zero bytes.
        roundTrip(in, "request_mob_profile_json_list_packet", b -> { });
        roundTrip(in, "request_mob_profile_json_load_packet", b -> b.writeUtf("bosses/ember.json"));
        roundTrip(in, "save_mob_profile_json_packet", b -> b.writeInt(-1).writeUtf("bosses/ember.json").writeUtf("{\"profileId\":\"ember\"}", 262144));
        roundTrip(in, "request_global_rules_packet", b -> { });
        // The single true moves from the first flag to the last, so each flag's position shows in
        // the bytes.
        roundTrip(in, "save_global_rules_packet", b -> b.writeBoolean(true).writeBoolean(false).writeBoolean(false));
        roundTrip(in, "save_global_rules_packet", b -> b.writeBoolean(false).writeBoolean(false).writeBoolean(true));
    }

    @Test
    void clientboundPayloads() {
        var out = PayloadTypeRegistry.clientboundPlay();
        roundTrip(out, "open_mob_profile_packet", b -> b.writeInt(7).writeUtf(PROFILE, MobProfileDocument.MAX_JSON_CHARS));
        // The list is an int count followed by that many strings, here 2 and two names.
        roundTrip(out, "mob_profile_json_list_packet", b -> b.writeInt(2).writeUtf("a.json").writeUtf("b/c.json"));
        roundTrip(out, "mob_profile_json_data_packet", b -> b.writeUtf("a.json").writeUtf("{\"profileId\":\"a\"}", 262144));
        roundTrip(out, "sync_global_rules_packet", b -> b.writeBoolean(true).writeBoolean(false).writeBoolean(false));
        roundTrip(out, "sync_global_rules_packet", b -> b.writeBoolean(false).writeBoolean(false).writeBoolean(true));
        roundTrip(out, "battlework_facing_packet", b -> b.writeInt(7).writeLong(1L).writeLong(2L).writeBoolean(true).writeFloat(30.0F).writeFloat(-10.0F));
        // An int and a string, 11 doubles, an int, 4 doubles, two ints, then 6 doubles; the
        // doubles 1 to 21 all differ, so a double read in the wrong slot changes the bytes.
        roundTrip(out, "hitbox_debug_packet", b -> {
            b.writeInt(7).writeUtf("sweep");
            for (int i = 1; i <= 11; i++) b.writeDouble(i);
            b.writeInt(6);
            for (int i = 12; i <= 15; i++) b.writeDouble(i);
            b.writeInt(20).writeInt(2);
            for (int i = 16; i <= 21; i++) b.writeDouble(i);
        });
    }
}
