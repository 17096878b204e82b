/*
 * Checks that every registered play payload decodes the bytes the other side would write and
 * encodes back to exactly those bytes. Each case writes the wire fields by hand with
 * FriendlyByteBuf in the order the codec should read them. It then decodes them through the Fabric
 * payload registry by identifier, compares the record's text form where one is given, and encodes
 * again. Registration runs once in @BeforeAll and both tests share it.
 */
package net.lorvifen.cnpcirons.battleworks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.Consumer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each payload's codec, as BattleworkNetwork.register() registers it, reads its fields in the order it writes them. */
class BattleworkNetworkCodecTest {
    /**
     * The text form of a UUID whose most significant long is 1 and whose least significant long is
     * 2, as id writes them.
     */
    private static final String ID = "00000000-0000-0001-0000-000000000002";

    @BeforeAll
    static void register() {
        // Payload types go into a registry that lasts for the whole JVM. A second registration
        // throws IllegalArgumentException, which is ignored so that the earlier registration stays
        // in use.
        try {
            BattleworkNetwork.register();
        } catch (IllegalArgumentException alreadyRegistered) {
            // another test of this JVM has registered the payloads
        }
    }

    /** Decodes the bytes the other side writes, checks the fields read, and encodes them back to the same bytes. */
    private static void roundTrip(PayloadTypeRegistry<FriendlyByteBuf> registry, String path, Consumer<FriendlyByteBuf> wire, String fields) {
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        wire.accept(buffer);
        byte[] bytes = buffer.toByteArray();
        // Every payload is looked up under the namespace lorvifen_battleworks, with its path
        // prefixed by battleworks/.
        CustomPacketPayload payload = registry.decode(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "battleworks/" + path), new FriendlyByteBuf(bytes));
        // The chunk payloads pass null and rely only on the byte comparison below.
        if (fields != null) assertEquals(fields, payload.toString(), path);
        // Exact byte equality catches any field that is dropped, added or written in another
        // order.
        assertArrayEquals(bytes, registry.encode(payload, new FriendlyByteBuf()), path);
    }

    /**
     * Two longs, high then low, which decode to the UUID in ID.
     */
    private static void id(FriendlyByteBuf buffer) {
        buffer.writeLong(1L).writeLong(2L);
    }

    @Test
    void serverboundPayloads() {
        var in = PayloadTypeRegistry.serverboundPlay();
        roundTrip(in, "request_particle", b -> b.writeUtf("particle_data").writeUtf("fx/spark.json"), "RequestParticle[kind=particle_data, path=fx/spark.json]");
        roundTrip(in, "request_document", b -> b.writeInt(7), "RequestDocument[entityId=7]");
        // A payload without fields has an empty wire form.
        roundTrip(in, "request_json_list", b -> { }, "RequestJsonList[]");
        roundTrip(in, "request_json", b -> b.writeUtf("bosses/ember.json"), "RequestJson[path=bosses/ember.json]");
        // Field order: id, kind, entity id, path, then three ints for the two sizes and the chunk
        // count.
        roundTrip(in, "upload_start", b -> { id(b); b.writeUtf("save_json").writeInt(7).writeUtf("a.json").writeInt(40).writeInt(30).writeInt(1); },
                "UploadStart[id=" + ID + ", kind=save_json, entityId=7, path=a.json, uncompressedBytes=40, compressedBytes=30, totalChunks=1]");
        // Two ints, then raw bytes; in both chunk cases the second int equals the number of raw
        // bytes that follow.
        roundTrip(in, "upload_chunk", b -> { id(b); b.writeInt(3).writeInt(2).writeBytes(new byte[] {4, 5}); }, null);
        roundTrip(in, "upload_finish", BattleworkNetworkCodecTest::id, "UploadFinish[id=" + ID + "]");
    }

    @Test
    void clientboundPayloads() {
        var out = PayloadTypeRegistry.clientboundPlay();
        roundTrip(out, "bgm", b -> { id(b); b.writeUtf("minecraft:music.boss").writeFloat(0.5F).writeFloat(1.25F); },
                "Bgm[owner=" + ID + ", soundId=minecraft:music.boss, volume=0.5, pitch=1.25]");
        roundTrip(out, "json_list", b -> b.writeInt(2).writeUtf("a.json").writeUtf("b/c.json"), "JsonList[entries=[a.json, b/c.json]]");
        roundTrip(out, "bound_path", b -> b.writeInt(7).writeUtf("a.json"), "BoundPath[entityId=7, path=a.json]");
        // A negative entity id and a path that is not a file name still survive the round trip.
        roundTrip(out, "download_start", b -> { id(b); b.writeUtf("open_document").writeInt(-1).writeUtf("@selector").writeInt(40).writeInt(30).writeInt(1); },
                "DownloadStart[id=" + ID + ", kind=open_document, entityId=-1, path=@selector, uncompressedBytes=40, compressedBytes=30, totalChunks=1]");
        roundTrip(out, "download_chunk", b -> { id(b); b.writeInt(0).writeInt(1).writeBytes(new byte[] {9}); }, null);
        roundTrip(out, "download_finish", BattleworkNetworkCodecTest::id, "DownloadFinish[id=" + ID + "]");
        roundTrip(out, "transfer_result", b -> b.writeUtf("save_json").writeInt(-1).writeUtf("a.json").writeBoolean(false).writeUtf("JSON saved."),
                "TransferResult[kind=save_json, entityId=-1, path=a.json, success=false, message=JSON saved.]");
    }
}
