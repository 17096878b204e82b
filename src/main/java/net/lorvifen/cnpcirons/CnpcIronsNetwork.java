/*
 * Defines every custom payload the mob editor exchanges between client and server, and routes each
 * one to its handler. register pairs each payload type with a direction, a StreamCodec built from
 * that type's own encode and decode, and its handle method. The public static helpers build
 * request or save payloads on the client and send them to the server. Server handlers resolve the
 * sending player, check canEdit and usually findNpc, then act on MobProfileStore,
 * MobProfileApplication, ServerJsonStorage or MobEditorGlobalRules, and answer with a client-bound
 * payload or a chat message. Client-bound payloads reach client code only through reflection, and
 * only when the loader reports a client environment; every handler queues its work through
 * context.enqueueWork, and each encode writes fields in exactly the order its decode reads them.
 */
package net.lorvifen.cnpcirons;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.lorvifen.cnpcirons.fabric.FabricPackets;
import net.lorvifen.cnpcirons.fabric.FabricPayloads;
import net.lorvifen.cnpcirons.foundation.ServerJsonStorage;
import net.lorvifen.cnpcirons.foundation.compat.DrmMinecraft;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class CnpcIronsNetwork {
    public static final int SPELL_ANIM_START = 0;
    public static final int SPELL_ANIM_FINISH = 1;
    public static final int SPELL_ANIM_CANCEL = 2;
    private static final String PROTOCOL = "13";

    private CnpcIronsNetwork() {}

    /**
     * Each call names the payload TYPE, a StreamCodec.ofMember made from that type's encode and
     * decode, and its handler; the codecs and handlers exist only after this has run. Requests and
     * saves are registered playToServer, while answers, syncs and visual updates are registered
     * playToClient.
     */
    public static void register() {
        FabricPayloads registrar = new FabricPayloads();
        // Opening the editor is one round trip: RequestMobProfilePacket goes to the server, which
        // answers with OpenMobProfilePacket.
        registrar.playToServer(
                RequestMobProfilePacket.TYPE,
                StreamCodec.ofMember(RequestMobProfilePacket::encode, RequestMobProfilePacket::decode),
                RequestMobProfilePacket::handle
        );
        registrar.playToClient(
                OpenMobProfilePacket.TYPE,
                StreamCodec.ofMember(OpenMobProfilePacket::encode, OpenMobProfilePacket::decode),
                OpenMobProfilePacket::handle
        );
        registrar.playToServer(
                SaveMobProfilePacket.TYPE,
                StreamCodec.ofMember(SaveMobProfilePacket::encode, SaveMobProfilePacket::decode),
                SaveMobProfilePacket::handle
        );
        // JSON storage round trips: the list request is answered by MobProfileJsonListPacket, and
        // the load request by MobProfileJsonDataPacket.
        registrar.playToServer(
                RequestMobProfileJsonListPacket.TYPE,
                StreamCodec.ofMember(RequestMobProfileJsonListPacket::encode, RequestMobProfileJsonListPacket::decode),
                RequestMobProfileJsonListPacket::handle
        );
        registrar.playToClient(
                MobProfileJsonListPacket.TYPE,
                StreamCodec.ofMember(MobProfileJsonListPacket::encode, MobProfileJsonListPacket::decode),
                MobProfileJsonListPacket::handle
        );
        registrar.playToServer(
                RequestMobProfileJsonLoadPacket.TYPE,
                StreamCodec.ofMember(RequestMobProfileJsonLoadPacket::encode, RequestMobProfileJsonLoadPacket::decode),
                RequestMobProfileJsonLoadPacket::handle
        );
        registrar.playToClient(
                MobProfileJsonDataPacket.TYPE,
                StreamCodec.ofMember(MobProfileJsonDataPacket::encode, MobProfileJsonDataPacket::decode),
                MobProfileJsonDataPacket::handle
        );
        // Writing a profile into server JSON storage has no client-bound payload as its answer;
        // the server replies with a chat message instead.
        registrar.playToServer(
                SaveMobProfileJsonPacket.TYPE,
                StreamCodec.ofMember(SaveMobProfileJsonPacket::encode, SaveMobProfileJsonPacket::decode),
                SaveMobProfileJsonPacket::handle
        );
        // Both the rules request and the rules save are answered by SyncGlobalRulesPacket, sent
        // either to the requester or to every player.
        registrar.playToServer(
                RequestGlobalRulesPacket.TYPE,
                StreamCodec.ofMember(RequestGlobalRulesPacket::encode, RequestGlobalRulesPacket::decode),
                RequestGlobalRulesPacket::handle
        );
        registrar.playToServer(
                SaveGlobalRulesPacket.TYPE,
                StreamCodec.ofMember(SaveGlobalRulesPacket::encode, SaveGlobalRulesPacket::decode),
                SaveGlobalRulesPacket::handle
        );
        registrar.playToClient(
                SyncGlobalRulesPacket.TYPE,
                StreamCodec.ofMember(SyncGlobalRulesPacket::encode, SyncGlobalRulesPacket::decode),
                SyncGlobalRulesPacket::handle
        );
        // Server-initiated visual updates with no matching request: hitbox debug shapes and facing
        // changes.
        registrar.playToClient(
                HitboxDebugPacket.TYPE,
                StreamCodec.ofMember(HitboxDebugPacket::encode, HitboxDebugPacket::decode),
                HitboxDebugPacket::handle
        );
        registrar.playToClient(
                BattleworkFacingPacket.TYPE,
                StreamCodec.ofMember(BattleworkFacingPacket::encode, BattleworkFacingPacket::decode),
                BattleworkFacingPacket::handle
        );
    }

    /**
     * Asks the server for the profile of the entity with this network id; if the sender passes the
     * server's checks, the reply opens the editor screen.
     */
    public static void requestMobProfile(int entityId) {
        FabricPackets.sendToServer(new RequestMobProfilePacket(entityId));
    }

    /**
     * Sends the whole document; the packet stores profile.copy(), or an empty document when
     * profile is null.
     */
    public static void saveMobProfile(int entityId, MobProfileDocument profile) {
        FabricPackets.sendToServer(new SaveMobProfilePacket(entityId, profile));
    }

    public static void requestMobProfileJsonList() {
        FabricPackets.sendToServer(new RequestMobProfileJsonListPacket());
    }

    /**
     * The packet constructor cuts the path to 1024 chars and trims it before it is sent.
     */
    public static void requestMobProfileJsonLoad(String path) {
        FabricPackets.sendToServer(new RequestMobProfileJsonLoadPacket(path));
    }

    /**
     * Passes entity id -1, which the server handler treats as no entity: any id below zero skips
     * the NPC lookup and the model capture, so only the JSON file is written.
     */
    public static void saveMobProfileJson(String path, MobProfileDocument profile) {
        saveMobProfileJson(-1, path, profile);
    }

    public static void saveMobProfileJson(int entityId, String path, MobProfileDocument profile) {
        // A null profile is sent as an empty string, which the packet then passes through
        // MobProfileDocument.networkJson like any other text.
        FabricPackets.sendToServer(new SaveMobProfileJsonPacket(entityId, path, profile == null ? "" : profile.toJson()));
    }

    public static void requestGlobalRules() {
        FabricPackets.sendToServer(new RequestGlobalRulesPacket());
    }

    /**
     * The shorter overloads fill the flags they don't take from this side's current
     * MobEditorGlobalRules values. All three flags are always sent, and the server sets all three
     * at once.
     */
    public static void saveGlobalRules(boolean magicParryEnabled) {
        FabricPackets.sendToServer(new SaveGlobalRulesPacket(magicParryEnabled, MobEditorGlobalRules.isLockOnEnabled(), MobEditorGlobalRules.isHitboxDebugEnabled()));
    }

    public static void saveGlobalRules(boolean magicParryEnabled, boolean lockOnEnabled) {
        FabricPackets.sendToServer(new SaveGlobalRulesPacket(magicParryEnabled, lockOnEnabled, MobEditorGlobalRules.isHitboxDebugEnabled()));
    }

    public static void saveGlobalRules(boolean magicParryEnabled, boolean lockOnEnabled, boolean hitboxDebugEnabled) {
        FabricPackets.sendToServer(new SaveGlobalRulesPacket(magicParryEnabled, lockOnEnabled, hitboxDebugEnabled));
    }


    /**
     * Every player that logs in gets the current rules, without the canEdit check that
     * RequestGlobalRulesPacket applies; a null event or an entity that isn't a ServerPlayer is
     * ignored.
     */
    public static void onPlayerLoggedIn(FabricEvents.PlayerEvent.PlayerLoggedInEvent event) {
        if (event != null && event.getEntity() instanceof ServerPlayer player) {
            sendGlobalRules(player);
        }
    }

    /**
     * Forwards to the profile request. saveConfig below converts a NpcSpellConfig with
     * MobProfileDocument.fromLegacy and then sends it as a full profile save.
     */
    public static void requestConfig(int entityId) {
        requestMobProfile(entityId);
    }

    public static void saveConfig(int entityId, NpcSpellConfig config) {
        saveMobProfile(entityId, MobProfileDocument.fromLegacy(config));
    }

    /**
     * Returns without sending when either argument is null, the entity has no level, the level is
     * client-side, or the hitbox debug rule is off. The shape is sampled by HitboxDebugPacket.from
     * at this moment, so clients draw it where it was when this ran.
     */
    public static void sendHitboxDebug(LivingEntity npc, MobHitboxExecutor.HitboxSpec spec, int durationTicks) {
        if (npc == null || spec == null || npc.level() == null || npc.level().isClientSide() || !MobEditorGlobalRules.isHitboxDebugEnabled()) return;
        FabricPackets.sendToPlayersTrackingEntityAndSelf(npc, HitboxDebugPacket.from(npc, spec, durationTicks));
    }

    /**
     * npc must be non-null, because its id and UUID are read with no check. This uses the
     * tracking-only send path, while sendHitboxDebug uses the tracking-and-self path.
     */
    public static void sendBattleworkFacing(LivingEntity npc, boolean active, float yaw, float pitch) {
        FabricPackets.sendToPlayersTrackingEntity(npc, new BattleworkFacingPacket(npc.getId(), npc.getUUID(), active, yaw, pitch));
    }

    public record BattleworkFacingPacket(int entityId, UUID uuid, boolean active, float yaw, float pitch) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BattleworkFacingPacket> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "main/battlework_facing_packet"));

        @Override
        public CustomPacketPayload.Type<BattleworkFacingPacket> type() {
            return TYPE;
        }

        /**
         * Wire layout is int id, UUID, boolean active, float yaw, float pitch.
         */
        private static void encode(BattleworkFacingPacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.entityId);
            buf.writeUUID(packet.uuid);
            buf.writeBoolean(packet.active);
            buf.writeFloat(packet.yaw);
            buf.writeFloat(packet.pitch);
        }

        private static BattleworkFacingPacket decode(FriendlyByteBuf buf) {
            // Java evaluates constructor arguments left to right, so the reads happen in the same
            // order as the writes in encode.
            return new BattleworkFacingPacket(buf.readInt(), buf.readUUID(), buf.readBoolean(), buf.readFloat(), buf.readFloat());
        }

        /**
         * Returns at once outside a client environment. The client class is found by name at
         * runtime, so this common class holds no direct reference to it. An exception thrown
         * inside receiveBattleworkFacing arrives wrapped in InvocationTargetException, which is a
         * ReflectiveOperationException, so it is logged the same way as a missing class or method.
         */
        private static void handle(BattleworkFacingPacket packet, FabricPayloads.Context context) {
            context.enqueueWork(() -> {
                if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) return;
                try {
                    Class<?> clientClass = ReflectionAccess.forName("net.lorvifen.cnpcirons.client.CnpcIronsClient");
                    // getMethod finds only public methods, and invoke gets a null receiver, so the
                    // client method must be public and static.
                    Method method = clientClass.getMethod("receiveBattleworkFacing", BattleworkFacingPacket.class);
                    method.invoke(null, packet);
                } catch (ReflectiveOperationException error) {
                    CnpcIronsSpellBridgeMod.log("Battleworks facing packet failed: " + error);
                }
            });
        }
    }

    /**
     * Turns an id sent by a client into an NPC in the sender's own level. It returns null for a
     * null player, for an id with no entity in that level, or for any entity that isSupportedNpc
     * rejects, so callers need only one null check.
     */
    private static LivingEntity findNpc(ServerPlayer player, int entityId) {
        if (player == null) return null;
        Entity entity = player.level().getEntity(entityId);
        if (!CnpcIronsSpellBridgeMod.isSupportedNpc(entity)) return null;
        return (LivingEntity) entity;
    }

    /**
     * Permission gate for every server handler. A null sender always fails, so a handler that has
     * passed canEdit also knows that sender is non-null.
     */
    private static boolean canEdit(ServerPlayer sender) {
        return sender != null && CnpcIronsSpellBridgeMod.canUseConfigurator(sender);
    }

    /**
     * Client-only bridge to CnpcIronsClient.openMobProfileScreen(int, MobProfileDocument). Outside
     * a client environment it returns before touching the class. Any Throwable, including a
     * missing class or a changed signature, is logged with its class name and message instead of
     * escaping the queued task.
     */
    private static void openClientMobProfile(int entityId, MobProfileDocument profile) {
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) return;
        try {
            Class<?> clientClass = ReflectionAccess.forName("net.lorvifen.cnpcirons.client.CnpcIronsClient");
            Method method = ReflectionAccess.getMethod(clientClass, "openMobProfileScreen", int.class, MobProfileDocument.class);
            method.invoke(null, entityId, profile);
        } catch (Throwable throwable) {
            CnpcIronsSpellBridgeMod.log("client mob profile screen open failed: " + throwable.getClass().getName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Same reflective bridge for the file list; null entries become an empty list, so the client
     * method is never called with null.
     */
    private static void handleClientMobProfileJsonList(List<String> entries) {
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) return;
        try {
            Class<?> clientClass = ReflectionAccess.forName("net.lorvifen.cnpcirons.client.CnpcIronsClient");
            Method method = ReflectionAccess.getMethod(clientClass, "receiveMobProfileJsonList", List.class);
            method.invoke(null, entries == null ? List.of() : entries);
        } catch (Throwable throwable) {
            CnpcIronsSpellBridgeMod.log("client mob profile JSON list dispatch failed: " + throwable.getClass().getName() + ": " + throwable.getMessage());
        }
    }

    /**
     * A null path or null JSON becomes an empty string before the call, so the client always
     * receives two non-null strings.
     */
    private static void handleClientMobProfileJsonData(String path, String json) {
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) return;
        try {
            Class<?> clientClass = ReflectionAccess.forName("net.lorvifen.cnpcirons.client.CnpcIronsClient");
            Method method = ReflectionAccess.getMethod(clientClass, "receiveMobProfileJsonData", String.class, String.class);
            method.invoke(null, path == null ? "" : path, json == null ? "" : json);
        } catch (Throwable throwable) {
            CnpcIronsSpellBridgeMod.log("client mob profile JSON data dispatch failed: " + throwable.getClass().getName() + ": " + throwable.getMessage());
        }
    }


    /**
     * Method.invoke boxes the three flags. The lookup names three primitive boolean parameters, so
     * the client method must declare exactly those types in this order.
     */
    private static void handleClientGlobalRules(boolean magicParryEnabled, boolean lockOnEnabled, boolean hitboxDebugEnabled) {
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) return;
        try {
            Class<?> clientClass = ReflectionAccess.forName("net.lorvifen.cnpcirons.client.CnpcIronsClient");
            Method method = ReflectionAccess.getMethod(clientClass, "receiveGlobalRules", boolean.class, boolean.class, boolean.class);
            method.invoke(null, magicParryEnabled, lockOnEnabled, hitboxDebugEnabled);
        } catch (Throwable throwable) {
            CnpcIronsSpellBridgeMod.log("client global rules dispatch failed: " + throwable.getClass().getName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Reads the three rules on the server at send time; a null player means nothing is sent.
     */
    private static void sendGlobalRules(ServerPlayer player) {
        if (player != null) FabricPackets.sendToPlayer(player, new SyncGlobalRulesPacket(MobEditorGlobalRules.isMagicParryEnabled(), MobEditorGlobalRules.isLockOnEnabled(), MobEditorGlobalRules.isHitboxDebugEnabled()));
    }

    /**
     * Goes to every player, not only to those allowed to edit, so after a save all clients hold
     * the same rules.
     */
    private static void broadcastGlobalRules() {
        FabricPackets.sendToAllPlayers(new SyncGlobalRulesPacket(MobEditorGlobalRules.isMagicParryEnabled(), MobEditorGlobalRules.isLockOnEnabled(), MobEditorGlobalRules.isHitboxDebugEnabled()));
    }

    /**
     * Hands the whole packet to the client, which reads its fields through the public accessors on
     * HitboxDebugPacket.
     */
    private static void handleClientHitboxDebug(HitboxDebugPacket packet) {
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) return;
        try {
            Class<?> clientClass = ReflectionAccess.forName("net.lorvifen.cnpcirons.client.CnpcIronsClient");
            Method method = ReflectionAccess.getMethod(clientClass, "handleHitboxDebug", HitboxDebugPacket.class);
            method.invoke(null, packet);
        } catch (Throwable throwable) {
            CnpcIronsSpellBridgeMod.log("client hitbox debug dispatch failed: " + throwable.getClass().getName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Null becomes empty, and longer text is cut to its first maxChars chars. For example,
     * cleanText("abcdef", 4) returns "abcd" and cleanText(null, 4) returns "". It doesn't trim, so
     * callers that need trimming call trim() on the result.
     */
    private static String cleanText(String value, int maxChars) {
        String clean = value == null ? "" : value;
        return clean.length() <= maxChars ? clean : clean.substring(0, maxChars);
    }

    private static String readText(FriendlyByteBuf buffer, int maxChars) {
        // maxChars goes to readUtf as the read limit, and cleanText cuts the result again, so the
        // returned string is never longer than maxChars.
        return cleanText(buffer.readUtf(maxChars), maxChars);
    }

    /**
     * Reads an int count, clamps it to 0..maxEntries, then reads that many strings. With
     * maxEntries 512, a count of 600 reads 512 strings and a negative count reads none. The limits
     * must match those given to writeStringList, as MobProfileJsonListPacket does with 512 and
     * 1024.
     */
    private static List<String> readStringList(FriendlyByteBuf buffer, int maxEntries, int maxChars) {
        int size = Math.max(0, Math.min(maxEntries, buffer.readInt()));
        List<String> values = new ArrayList<>();
        for (int i = 0; i < size; i++) values.add(readText(buffer, maxChars));
        return values;
    }

    /**
     * Writes the count it will actually send rather than values.size(), so the count always
     * matches the strings that follow: a 600-item list with maxEntries 512 writes 512 and then 512
     * strings. A null list writes a zero count, and null items go out as empty strings.
     */
    private static void writeStringList(FriendlyByteBuf buffer, List<String> values, int maxEntries, int maxChars) {
        List<String> safe = values == null ? List.of() : values;
        int size = Math.min(maxEntries, safe.size());
        buffer.writeInt(size);
        for (int i = 0; i < size; i++) buffer.writeUtf(cleanText(safe.get(i), maxChars));
    }

    /**
     * Calls the declared static method ServerJsonStorage.list(String) through reflection with
     * setAccessible(true), so it can be reached even if it isn't public. A result that isn't a
     * List gives an empty list, and so does any Throwable, which is logged only by its simple
     * class name.
     */
    private static List<String> listMobProfileJsonFiles() {
        try {
            Method method = ReflectionAccess.getDeclaredMethod(ServerJsonStorage.class, "list", String.class);
            method.setAccessible(true);
            Object result = method.invoke(null, "mob_profile");
            if (result instanceof List<?> list) {
                List<String> values = new ArrayList<>();
                for (Object entry : list) {
                    // Each entry is stringified, capped at 1024 chars, trimmed, and dropped if
                    // blank. For example, [" b.json", "A.json", ""] becomes ["A.json", "b.json"]
                    // after the case-insensitive sort. The 1024 cap matches the per-entry limit of
                    // MobProfileJsonListPacket.
                    String clean = cleanText(String.valueOf(entry), 1024).trim();
                    if (!clean.isBlank()) values.add(clean);
                }
                values.sort(String.CASE_INSENSITIVE_ORDER);
                return values;
            }
        } catch (Throwable throwable) {
            CnpcIronsSpellBridgeMod.log("mob profile JSON list failed: " + throwable.getClass().getSimpleName());
        }
        return List.of();
    }

    /**
     * Client-to-server request that carries only the target entity's network id.
     */
    public static final class RequestMobProfilePacket implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestMobProfilePacket> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "main/request_mob_profile_packet"));
        private final int entityId;

        @Override
        public CustomPacketPayload.Type<RequestMobProfilePacket> type() {
            return TYPE;
        }

        private RequestMobProfilePacket(int entityId) {
            this.entityId = entityId;
        }

        private static void encode(RequestMobProfilePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
        }

        private static RequestMobProfilePacket decode(FriendlyByteBuf buffer) {
            return new RequestMobProfilePacket(buffer.readInt());
        }

        /**
         * The NPC is resolved before the permission check, so a sender who targets a non-NPC gets
         * the unsupported-NPC message even without edit rights, while a null sender returns
         * silently. Only a sender who passes both checks gets a profile.
         */
        private static void handle(RequestMobProfilePacket packet, FabricPayloads.Context context) {
            context.enqueueWork(() -> {
                ServerPlayer sender = context.player() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) DrmMinecraft.message(sender, CnpcIronsText.literal("BattleWorks: target is not a supported NPC."), false);
                    return;
                }
                if (!canEdit(sender)) {
                    DrmMinecraft.message(sender, CnpcIronsText.literal("BattleWorks: creative mode required."), false);
                    return;
                }
                // The stored profile is loaded, its appearance goes through the legacy-model
                // migration, and the NPC's current model is captured into it before sending, so
                // the editor opens on a document that already includes both steps.
                MobProfileDocument profile = MobProfileStore.load(npc);
                MobProfileAppearanceApplier.migrateLegacyModel(npc, profile.appearance);
                MobProfileApplication.captureDrmNpcModel(npc, profile);
                // The reply goes only to the requesting player and echoes the entity id, so the
                // screen knows which NPC a later save targets.
                FabricPackets.sendToPlayer(sender, new OpenMobProfilePacket(packet.entityId, profile));
            });
        }
    }

    /**
     * Server-to-client reply that opens the editor screen for one entity.
     */
    public static final class OpenMobProfilePacket implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenMobProfilePacket> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "main/open_mob_profile_packet"));
        private final int entityId;
        private final MobProfileDocument profile;

        @Override
        public CustomPacketPayload.Type<OpenMobProfilePacket> type() {
            return TYPE;
        }

        private OpenMobProfilePacket(int entityId, MobProfileDocument profile) {
            this.entityId = entityId;
            // A null profile becomes MobProfileDocument.empty(), so encode can always call write.
            // Decoded packets pass through this constructor too and also store copy().
            this.profile = profile == null ? MobProfileDocument.empty() : profile.copy();
        }

        private static void encode(OpenMobProfilePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            // The document writes itself after the id, and MobProfileDocument.read in decode must
            // consume exactly what write produced.
            packet.profile.write(buffer);
        }

        private static OpenMobProfilePacket decode(FriendlyByteBuf buffer) {
            return new OpenMobProfilePacket(buffer.readInt(), MobProfileDocument.read(buffer));
        }

        private static void handle(OpenMobProfilePacket packet, FabricPayloads.Context context) {
            // Queued, then dispatched to the client screen by reflection; outside a client
            // environment the dispatch does nothing.
            context.enqueueWork(() -> openClientMobProfile(packet.entityId, packet.profile));
        }
    }

    /**
     * Client-to-server save of a whole profile for one NPC, with the same null and copy handling
     * as OpenMobProfilePacket.
     */
    public static final class SaveMobProfilePacket implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SaveMobProfilePacket> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "main/save_mob_profile_packet"));
        private final int entityId;
        private final MobProfileDocument profile;

        @Override
        public CustomPacketPayload.Type<SaveMobProfilePacket> type() {
            return TYPE;
        }

        private SaveMobProfilePacket(int entityId, MobProfileDocument profile) {
            this.entityId = entityId;
            this.profile = profile == null ? MobProfileDocument.empty() : profile.copy();
        }

        private static void encode(SaveMobProfilePacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            packet.profile.write(buffer);
        }

        private static SaveMobProfilePacket decode(FriendlyByteBuf buffer) {
            return new SaveMobProfilePacket(buffer.readInt(), MobProfileDocument.read(buffer));
        }

        /**
         * Runs the same checks in the same order as the request handler. Only a sender who passes
         * both reaches applyToNpc, and the success message is sent after it returns.
         */
        private static void handle(SaveMobProfilePacket packet, FabricPayloads.Context context) {
            context.enqueueWork(() -> {
                ServerPlayer sender = context.player() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
                LivingEntity npc = findNpc(sender, packet.entityId);
                if (sender == null || npc == null) {
                    if (sender != null) DrmMinecraft.message(sender, CnpcIronsText.literal("BattleWorks: save target is not a supported NPC."), false);
                    return;
                }
                if (!canEdit(sender)) {
                    DrmMinecraft.message(sender, CnpcIronsText.literal("BattleWorks: creative mode required."), false);
                    return;
                }
                // The decoded document is applied to the live NPC; this handler writes nothing to
                // ServerJsonStorage.
                MobProfileApplication.applyToNpc(npc, packet.profile);
                DrmMinecraft.message(sender, CnpcIronsText.literal("BattleWorks: mob profile saved."), false);
            });
        }
    }

    /**
     * Empty payload: encode writes nothing and decode only builds a new instance, so only the type
     * id travels.
     */
    public static final class RequestMobProfileJsonListPacket implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestMobProfileJsonListPacket> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "main/request_mob_profile_json_list_packet"));

        @Override
        public CustomPacketPayload.Type<RequestMobProfileJsonListPacket> type() {
            return TYPE;
        }

        private RequestMobProfileJsonListPacket() {}

        private static void encode(RequestMobProfileJsonListPacket packet, FriendlyByteBuf buffer) {
        }

        private static RequestMobProfileJsonListPacket decode(FriendlyByteBuf buffer) {
            return new RequestMobProfileJsonListPacket();
        }

        /**
         * A sender without edit rights gets no reply and no message, so that client's list never
         * arrives.
         */
        private static void handle(RequestMobProfileJsonListPacket packet, FabricPayloads.Context context) {
            context.enqueueWork(() -> {
                ServerPlayer sender = context.player() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
                if (!canEdit(sender)) return;
                FabricPackets.sendToPlayer(sender, new MobProfileJsonListPacket(listMobProfileJsonFiles()));
            });
        }
    }

    /**
     * Server-to-client list of stored profile names, limited to 512 entries of at most 1024 chars
     * each on both write and read.
     */
    public static final class MobProfileJsonListPacket implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MobProfileJsonListPacket> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "main/mob_profile_json_list_packet"));
        private final List<String> entries;

        @Override
        public CustomPacketPayload.Type<MobProfileJsonListPacket> type() {
            return TYPE;
        }

        private MobProfileJsonListPacket(List<String> entries) {
            // entries is stored as given; only a null list is replaced, by List.of().
            this.entries = entries == null ? List.of() : entries;
        }

        private static void encode(MobProfileJsonListPacket packet, FriendlyByteBuf buffer) {
            writeStringList(buffer, packet.entries, 512, 1024);
        }

        private static MobProfileJsonListPacket decode(FriendlyByteBuf buffer) {
            return new MobProfileJsonListPacket(readStringList(buffer, 512, 1024));
        }

        private static void handle(MobProfileJsonListPacket packet, FabricPayloads.Context context) {
            context.enqueueWork(() -> handleClientMobProfileJsonList(packet.entries));
        }
    }

    /**
     * Client-to-server request for one stored JSON file, named by path.
     */
    public static final class RequestMobProfileJsonLoadPacket implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestMobProfileJsonLoadPacket> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "main/request_mob_profile_json_load_packet"));
        private final String path;

        @Override
        public CustomPacketPayload.Type<RequestMobProfileJsonLoadPacket> type() {
            return TYPE;
        }

        private RequestMobProfileJsonLoadPacket(String path) {
            // The path is cut to 1024 chars and trimmed at construction, both before sending and
            // after decoding, so the server handler always sees the trimmed form.
            this.path = cleanText(path, 1024).trim();
        }

        private static void encode(RequestMobProfileJsonLoadPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.path);
        }

        private static RequestMobProfileJsonLoadPacket decode(FriendlyByteBuf buffer) {
            return new RequestMobProfileJsonLoadPacket(readText(buffer, 1024));
        }

        /**
         * On an IOException the sender gets a failure message, but the data packet is still sent
         * with an empty JSON string, so the client always gets an answer for the path it asked
         * about. sendToPlayer gets a non-null sender, because canEdit rejects null.
         */
        private static void handle(RequestMobProfileJsonLoadPacket packet, FabricPayloads.Context context) {
            context.enqueueWork(() -> {
                ServerPlayer sender = context.player() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
                if (!canEdit(sender)) return;
                String json = "";
                try {
                    json = ServerJsonStorage.load("mob_profile", packet.path);
                } catch (IOException exception) {
                    if (sender != null) DrmMinecraft.message(sender, CnpcIronsText.literal("BattleWorks: failed to load " + packet.path), false);
                }
                FabricPackets.sendToPlayer(sender, new MobProfileJsonDataPacket(packet.path, json));
            });
        }
    }

    /**
     * Server-to-client answer carrying a file path and its JSON text.
     */
    public static final class MobProfileJsonDataPacket implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MobProfileJsonDataPacket> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "main/mob_profile_json_data_packet"));
        private final String path;
        private final String json;

        @Override
        public CustomPacketPayload.Type<MobProfileJsonDataPacket> type() {
            return TYPE;
        }

        private MobProfileJsonDataPacket(String path, String json) {
            this.path = cleanText(path, 1024).trim();
            // The JSON passes through MobProfileDocument.networkJson every time a packet is built,
            // both on send and on receipt.
            this.json = MobProfileDocument.networkJson(json);
        }

        private static void encode(MobProfileJsonDataPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.path);
            // Encode and decode use the same 262144-char limit for the JSON. The path uses
            // writeUtf's default limit, and the reader cuts it to 1024.
            buffer.writeUtf(packet.json, 262144);
        }

        private static MobProfileJsonDataPacket decode(FriendlyByteBuf buffer) {
            return new MobProfileJsonDataPacket(readText(buffer, 1024), readText(buffer, 262144));
        }

        private static void handle(MobProfileJsonDataPacket packet, FabricPayloads.Context context) {
            context.enqueueWork(() -> handleClientMobProfileJsonData(packet.path, packet.json));
        }
    }

    /**
     * Client-to-server write of a profile into server JSON storage, optionally tied to one NPC.
     */
    public static final class SaveMobProfileJsonPacket implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SaveMobProfileJsonPacket> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "main/save_mob_profile_json_packet"));
        /**
         * An id below zero means no NPC; the two-argument saveMobProfileJson sends -1.
         */
        private final int entityId;
        private final String path;
        private final String json;

        @Override
        public CustomPacketPayload.Type<SaveMobProfileJsonPacket> type() {
            return TYPE;
        }

        private SaveMobProfileJsonPacket(int entityId, String path, String json) {
            this.entityId = entityId;
            this.path = cleanText(path, 1024).trim();
            this.json = MobProfileDocument.networkJson(json);
        }

        private static void encode(SaveMobProfileJsonPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            buffer.writeUtf(packet.path);
            buffer.writeUtf(packet.json, 262144);
        }

        private static SaveMobProfileJsonPacket decode(FriendlyByteBuf buffer) {
            return new SaveMobProfileJsonPacket(buffer.readInt(), readText(buffer, 1024), readText(buffer, 262144));
        }

        /**
         * The JSON is parsed first. For an entity id of zero or more, the NPC's current model is
         * then captured into the parsed document, and if that NPC can't be found nothing is
         * written. An IOException inside the block is reported to the sender as a failed save;
         * other exceptions are not caught here.
         */
        private static void handle(SaveMobProfileJsonPacket packet, FabricPayloads.Context context) {
            context.enqueueWork(() -> {
                ServerPlayer sender = context.player() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
                if (!canEdit(sender)) return;
                try {
                    MobProfileDocument profile = MobProfileDocument.fromJson(packet.json);
                    if (packet.entityId >= 0) {
                        LivingEntity npc = findNpc(sender, packet.entityId);
                        if (npc == null) {
                            if (sender != null) DrmMinecraft.message(sender, CnpcIronsText.literal("BattleWorks: JSON save target is not a supported NPC."), false);
                            return;
                        }
                        MobProfileApplication.captureDrmNpcModel(npc, profile);
                    }
                    // The stored file is the document re-serialized by toJson, not the raw text
                    // the client sent.
                    ServerJsonStorage.save("mob_profile", packet.path, profile.toJson());
                    if (sender != null) DrmMinecraft.message(sender, CnpcIronsText.literal("BattleWorks: JSON profile saved."), false);
                } catch (IOException exception) {
                    if (sender != null) DrmMinecraft.message(sender, CnpcIronsText.literal("BattleWorks: failed to save JSON profile."), false);
                }
            });
        }
    }

    /**
     * Empty request for the current rules; the answer is a SyncGlobalRulesPacket sent only to the
     * requester.
     */
    public static final class RequestGlobalRulesPacket implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestGlobalRulesPacket> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "main/request_global_rules_packet"));

        @Override
        public CustomPacketPayload.Type<RequestGlobalRulesPacket> type() {
            return TYPE;
        }

        private RequestGlobalRulesPacket() {}

        private static void encode(RequestGlobalRulesPacket packet, FriendlyByteBuf buffer) {
        }

        private static RequestGlobalRulesPacket decode(FriendlyByteBuf buffer) {
            return new RequestGlobalRulesPacket();
        }

        private static void handle(RequestGlobalRulesPacket packet, FabricPayloads.Context context) {
            context.enqueueWork(() -> {
                ServerPlayer sender = context.player() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
                // Rules are sent on request only to players who may edit; other players get them
                // through onPlayerLoggedIn and the broadcast after each save.
                if (!canEdit(sender)) return;
                sendGlobalRules(sender);
            });
        }
    }

    /**
     * Client-to-server save of all three global flags at once; the wire layout is three booleans
     * in field order.
     */
    public static final class SaveGlobalRulesPacket implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SaveGlobalRulesPacket> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "main/save_global_rules_packet"));
        private final boolean magicParryEnabled;
        private final boolean lockOnEnabled;
        private final boolean hitboxDebugEnabled;

        @Override
        public CustomPacketPayload.Type<SaveGlobalRulesPacket> type() {
            return TYPE;
        }

        private SaveGlobalRulesPacket(boolean magicParryEnabled, boolean lockOnEnabled, boolean hitboxDebugEnabled) {
            this.magicParryEnabled = magicParryEnabled;
            this.lockOnEnabled = lockOnEnabled;
            this.hitboxDebugEnabled = hitboxDebugEnabled;
        }

        private static void encode(SaveGlobalRulesPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.magicParryEnabled);
            buffer.writeBoolean(packet.lockOnEnabled);
            buffer.writeBoolean(packet.hitboxDebugEnabled);
        }

        private static SaveGlobalRulesPacket decode(FriendlyByteBuf buffer) {
            return new SaveGlobalRulesPacket(buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean());
        }

        /**
         * Sets all three rules together, then broadcasts the new values to every player before
         * confirming to the sender. The sender's own client is therefore updated by the broadcast,
         * like every other client.
         */
        private static void handle(SaveGlobalRulesPacket packet, FabricPayloads.Context context) {
            context.enqueueWork(() -> {
                ServerPlayer sender = context.player() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
                if (!canEdit(sender)) return;
                MobEditorGlobalRules.setRules(packet.magicParryEnabled, packet.lockOnEnabled, packet.hitboxDebugEnabled);
                broadcastGlobalRules();
                DrmMinecraft.message(sender, CnpcIronsText.literal("BattleWorks: global rules saved."), false);
            });
        }
    }

    /**
     * Server-to-client copy of the three global flags, using the same three-boolean layout as
     * SaveGlobalRulesPacket.
     */
    public static final class SyncGlobalRulesPacket implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SyncGlobalRulesPacket> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "main/sync_global_rules_packet"));
        private final boolean magicParryEnabled;
        private final boolean lockOnEnabled;
        private final boolean hitboxDebugEnabled;

        @Override
        public CustomPacketPayload.Type<SyncGlobalRulesPacket> type() {
            return TYPE;
        }

        private SyncGlobalRulesPacket(boolean magicParryEnabled, boolean lockOnEnabled, boolean hitboxDebugEnabled) {
            this.magicParryEnabled = magicParryEnabled;
            this.lockOnEnabled = lockOnEnabled;
            this.hitboxDebugEnabled = hitboxDebugEnabled;
        }

        private static void encode(SyncGlobalRulesPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.magicParryEnabled);
            buffer.writeBoolean(packet.lockOnEnabled);
            buffer.writeBoolean(packet.hitboxDebugEnabled);
        }

        private static SyncGlobalRulesPacket decode(FriendlyByteBuf buffer) {
            return new SyncGlobalRulesPacket(buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean());
        }

        private static void handle(SyncGlobalRulesPacket packet, FabricPayloads.Context context) {
            context.enqueueWork(() -> handleClientGlobalRules(packet.magicParryEnabled, packet.lockOnEnabled, packet.hitboxDebugEnabled));
        }
    }

    /**
     * Snapshot of one NPC hitbox shape at send time: the NPC's yaw, the shape's sizes and
     * rotations, its arc bounds, an optional list of explicit points, and how many ticks to show
     * it.
     */
    public static final class HitboxDebugPacket implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<HitboxDebugPacket> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "main/hitbox_debug_packet"));
        private final int entityId;
        private final String shapeType;
        private final double centerX;
        private final double centerY;
        private final double centerZ;
        private final double npcYawDegrees;
        private final double radius;
        private final double width;
        private final double height;
        private final double depth;
        private final double thickness;
        private final double rotationYawDegrees;
        private final double rotationPitchDegrees;
        private final int steps;
        private final double arcStartH;
        private final double arcStartV;
        private final double arcEndH;
        private final double arcEndV;
        private final int durationTicks;
        private final List<MobHitboxExecutor.HitPoint> points;

        @Override
        public CustomPacketPayload.Type<HitboxDebugPacket> type() {
            return TYPE;
        }

        /**
         * Both the server-side factory and decode build through this constructor, so the clamps
         * apply to sent and received packets alike. shapeType is cut to 32 chars, steps is kept in
         * 1..12 and durationTicks in 1..100; for example, steps 20 becomes 12 and durationTicks 0
         * becomes 1.
         */
        private HitboxDebugPacket(int entityId, String shapeType, double centerX, double centerY, double centerZ, double npcYawDegrees, double radius, double width, double height, double depth, double thickness, double rotationYawDegrees, double rotationPitchDegrees, int steps, double arcStartH, double arcStartV, double arcEndH, double arcEndV, int durationTicks, List<MobHitboxExecutor.HitPoint> points) {
            this.entityId = entityId;
            this.shapeType = cleanText(shapeType, 32);
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            this.npcYawDegrees = npcYawDegrees;
            this.radius = radius;
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.thickness = thickness;
            this.rotationYawDegrees = rotationYawDegrees;
            this.rotationPitchDegrees = rotationPitchDegrees;
            this.steps = Math.max(1, Math.min(12, steps));
            this.arcStartH = arcStartH;
            this.arcStartV = arcStartV;
            this.arcEndH = arcEndH;
            this.arcEndV = arcEndV;
            this.durationTicks = Math.max(1, Math.min(100, durationTicks));
            // Keeps at most the first 12 non-null points, each rebuilt as a new HitPoint from its
            // x, y and z. List.copyOf then makes the stored list unmodifiable, so nothing can
            // change it through the accessor.
            List<MobHitboxExecutor.HitPoint> safePoints = new ArrayList<>();
            if (points != null) {
                for (MobHitboxExecutor.HitPoint point : points) {
                    if (point != null && safePoints.size() < 12) safePoints.add(new MobHitboxExecutor.HitPoint(point.x, point.y, point.z));
                }
            }
            this.points = List.copyOf(safePoints);
        }

        private static HitboxDebugPacket from(LivingEntity npc, MobHitboxExecutor.HitboxSpec spec, int durationTicks) {
            // The centre comes from MobHitboxExecutor.hitboxCenter and the yaw from npc.getYRot()
            // at this moment; all other values are taken from the spec as they are and clamped by
            // the constructor.
            Vec3 center = MobHitboxExecutor.hitboxCenter(npc, spec);
            return new HitboxDebugPacket(npc.getId(), spec.shapeType, MobHitboxExecutor.vecX(center), MobHitboxExecutor.vecY(center), MobHitboxExecutor.vecZ(center), npc.getYRot(), spec.radius, spec.width, spec.height, spec.depth, spec.thickness, spec.rotationYawDegrees, spec.rotationPitchDegrees, spec.steps, spec.arcStartH, spec.arcStartV, spec.arcEndH, spec.arcEndV, durationTicks, spec.points);
        }

        /**
         * Field order must match decode exactly: id, shape type, centre, NPC yaw, five sizes, two
         * rotations, steps, four arc bounds, duration, then a point count followed by x, y and z
         * for each point.
         */
        private static void encode(HitboxDebugPacket packet, FriendlyByteBuf buffer) {
            buffer.writeInt(packet.entityId);
            buffer.writeUtf(packet.shapeType);
            buffer.writeDouble(packet.centerX);
            buffer.writeDouble(packet.centerY);
            buffer.writeDouble(packet.centerZ);
            buffer.writeDouble(packet.npcYawDegrees);
            buffer.writeDouble(packet.radius);
            buffer.writeDouble(packet.width);
            buffer.writeDouble(packet.height);
            buffer.writeDouble(packet.depth);
            buffer.writeDouble(packet.thickness);
            buffer.writeDouble(packet.rotationYawDegrees);
            buffer.writeDouble(packet.rotationPitchDegrees);
            buffer.writeInt(packet.steps);
            buffer.writeDouble(packet.arcStartH);
            buffer.writeDouble(packet.arcStartV);
            buffer.writeDouble(packet.arcEndH);
            buffer.writeDouble(packet.arcEndV);
            buffer.writeInt(packet.durationTicks);
            // The count written is the stored list's size, which the constructor already keeps at
            // 12 or fewer.
            buffer.writeInt(packet.points.size());
            for (MobHitboxExecutor.HitPoint point : packet.points) {
                buffer.writeDouble(point.x);
                buffer.writeDouble(point.y);
                buffer.writeDouble(point.z);
            }
        }

        private static HitboxDebugPacket decode(FriendlyByteBuf buffer) {
            int entityId = buffer.readInt();
            String shapeType = readText(buffer, 32);
            double centerX = buffer.readDouble();
            double centerY = buffer.readDouble();
            double centerZ = buffer.readDouble();
            double npcYawDegrees = buffer.readDouble();
            double radius = buffer.readDouble();
            double width = buffer.readDouble();
            double height = buffer.readDouble();
            double depth = buffer.readDouble();
            double thickness = buffer.readDouble();
            double rotationYawDegrees = buffer.readDouble();
            double rotationPitchDegrees = buffer.readDouble();
            int steps = buffer.readInt();
            double arcStartH = buffer.readDouble();
            double arcStartV = buffer.readDouble();
            double arcEndH = buffer.readDouble();
            double arcEndV = buffer.readDouble();
            int durationTicks = buffer.readInt();
            // The count is clamped to 0..12 before reading, matching the constructor's cap; a
            // negative count reads no points.
            int pointCount = Math.max(0, Math.min(12, buffer.readInt()));
            List<MobHitboxExecutor.HitPoint> points = new ArrayList<>();
            for (int i = 0; i < pointCount; i++) points.add(new MobHitboxExecutor.HitPoint(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
            // Going through the constructor applies the shape type, steps and duration clamps
            // again on the receiving side.
            return new HitboxDebugPacket(entityId, shapeType, centerX, centerY, centerZ, npcYawDegrees, radius, width, height, depth, thickness, rotationYawDegrees, rotationPitchDegrees, steps, arcStartH, arcStartV, arcEndH, arcEndV, durationTicks, points);
        }

        private static void handle(HitboxDebugPacket packet, FabricPayloads.Context context) {
            // Dispatches the packet to the client handler by reflection; outside a client
            // environment this does nothing.
            context.enqueueWork(() -> handleClientHitboxDebug(packet));
        }

        /**
         * These public accessors return the already clamped values and the unmodifiable point
         * list; the client handler reads the packet through them.
         */
        public int entityId() { return entityId; }
        public String shapeType() { return shapeType; }
        public double centerX() { return centerX; }
        public double centerY() { return centerY; }
        public double centerZ() { return centerZ; }
        public double npcYawDegrees() { return npcYawDegrees; }
        public double radius() { return radius; }
        public double width() { return width; }
        public double height() { return height; }
        public double depth() { return depth; }
        public double thickness() { return thickness; }
        public double rotationYawDegrees() { return rotationYawDegrees; }
        public double rotationPitchDegrees() { return rotationPitchDegrees; }
        public int steps() { return steps; }
        public double arcStartH() { return arcStartH; }
        public double arcStartV() { return arcStartV; }
        public double arcEndH() { return arcEndH; }
        public double arcEndV() { return arcEndV; }
        public int durationTicks() { return durationTicks; }
        public List<MobHitboxExecutor.HitPoint> points() { return points; }
    }
}
