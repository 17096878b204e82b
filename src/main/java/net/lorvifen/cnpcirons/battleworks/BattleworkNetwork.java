/*
 * Moves JSON documents between client and server for the Battleworks editor, and carries a few
 * small direct messages such as background music, bound paths and transfer results. Every JSON
 * payload travels as a three-step transfer: a start packet declaring kind, sizes and chunk count,
 * then GZIP chunks of at most 24,576 bytes sent in order, then a finish packet that triggers
 * decompression, checks and dispatch by kind. The server keeps partial uploads per player and the
 * client keeps partial downloads, and both expire after 30 seconds. Server handlers gate editing
 * on canEdit, and client-side results reach a client class looked up by name through reflection.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.CnpcIronsText;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Static-only holder: the private constructor prevents instances, and all transfer state lives in
 * the two static maps below.
 */
public final class BattleworkNetwork {
    private static final String PROTOCOL = "7";
    /**
     * Kind strings name what a transfer carries; they are written into start packets, clipped to
     * MAX_KIND (32 chars), and compared on arrival, so both sides must use the same literal.
     */
    public static final String TOOLS_REQUEST = "tools_request"; public static final String TOOLS_DATA = "tools_data";
    public static final String PARTICLE_DATA = "particle_data"; public static final String PARTICLE_LIST = "particle_list";
    public static final String SAVE_PARTICLE = "save_particle";
    /**
     * The size limits fit together: MAX_COMPRESSED_BYTES is 2,097,152 + 65,536 = 2,162,688 bytes,
     * and ceil(2,162,688 / 24,576) is exactly 88, so MAX_TRANSFER_CHUNKS admits any compressed
     * payload that passes the size check. MAX_ACTIVE_TRANSFERS caps open transfers per player on
     * the server and in total on the client.
     */
    private static final int MAX_PATH = 1024, MAX_LIST = 512, MAX_KIND = 32, MAX_MESSAGE = 512, CHUNK_BYTES = 24_576, MAX_JSON_BYTES = 2 * 1024 * 1024, MAX_COMPRESSED_BYTES = MAX_JSON_BYTES + 64 * 1024, MAX_TRANSFER_CHUNKS = 88, MAX_ACTIVE_TRANSFERS = 4;
    /**
     * Age limit for a partial transfer, counted from when its start packet was accepted, not from
     * its latest chunk.
     */
    private static final long TRANSFER_TIMEOUT_MS = 30_000L;
    /**
     * Kinds used only inside this class: HIT_REGION_DATA and HUMANOID_DATA are downloads sent from
     * server-side calls, OPEN_DOCUMENT and JSON_DATA answer editor requests, and the two save
     * kinds are uploads.
     */
    private static final String HIT_REGION_DATA = "hit_region_bones", HUMANOID_DATA = "humanoid_clip", OPEN_DOCUMENT = "open_document", JSON_DATA = "json_data", SAVE_DOCUMENT = "save_document", SAVE_JSON = "save_json";
    /**
     * Partial uploads are keyed first by the sending player's UUID, then by transfer ID, and
     * removeUpload drops a player's inner map once it is empty. These HashMaps are unsynchronized,
     * and the shown handlers reach them only from work queued through context.enqueueWork.
     */
    private static final Map<UUID, Map<UUID, IncomingTransfer>> SERVER_UPLOADS = new HashMap<>();
    /**
     * Partial downloads on the client are keyed by transfer ID alone, since all of them come from
     * the one server.
     */
    private static final Map<UUID, IncomingTransfer> CLIENT_DOWNLOADS = new HashMap<>();
    private BattleworkNetwork() {}

    /**
     * Asks the server for the particle file list (kind PARTICLE_LIST, path ignored) or for one
     * particle document (kind PARTICLE_DATA); the reply is a chunked download of that same kind.
     */
    private record RequestParticle(String kind, String path) implements CustomPacketPayload {
	public static final Type<RequestParticle> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "battleworks/request_particle"));
	@Override public Type<RequestParticle> type() { return TYPE; }
	static void encode(RequestParticle packet, FriendlyByteBuf buffer) { write(buffer, packet.kind, MAX_KIND); write(buffer, packet.path, MAX_PATH); }
	static RequestParticle decode(FriendlyByteBuf buffer) { return new RequestParticle(read(buffer, MAX_KIND), read(buffer, MAX_PATH)); }
	/**
	 * Kinds other than the two particle kinds are ignored without a reply. For PARTICLE_DATA the
	 * reply path is the resolved reference rather than the raw request path, and a load or
	 * encoding failure comes back as a failed TransferResult carrying the original path.
	 */
	static void handle(RequestParticle packet, FabricPayloads.Context context) { context.enqueueWork(() -> { var sender = context.player() instanceof ServerPlayer player ? player : null; if (!canEdit(sender)) return; try { if (PARTICLE_LIST.equals(packet.kind)) sendDownload(sender, PARTICLE_LIST, -1, "", new Gson().toJson(ParticleFiles.list())); else if (PARTICLE_DATA.equals(packet.kind)) sendDownload(sender, PARTICLE_DATA, -1, ParticleFiles.reference(packet.path), ParticleFiles.load(packet.path).toJson()); } catch (IOException | RuntimeException error) { sendResult(sender, packet.kind, -1, packet.path, false, transferError(error)); } }); }
    }

    /**
     * Each payload type must be registered here before it can be sent. playToServer types are
     * handled on the server and playToClient types on the client, and each type pairs its static
     * encode and decode so fields are read in the order they were written.
     */
    public static void register() {
        var registrar = new FabricPayloads();
	registrar.playToServer(RequestParticle.TYPE, StreamCodec.ofMember(RequestParticle::encode, RequestParticle::decode), RequestParticle::handle);
	registrar.playToClient(Bgm.TYPE, StreamCodec.ofMember(Bgm::encode, Bgm::decode), Bgm::handle);
	registrar.playToServer(RequestDocument.TYPE, StreamCodec.ofMember(RequestDocument::encode, RequestDocument::decode), RequestDocument::handle);
	registrar.playToServer(RequestJsonList.TYPE, StreamCodec.ofMember(RequestJsonList::encode, RequestJsonList::decode), RequestJsonList::handle);
	registrar.playToClient(JsonList.TYPE, StreamCodec.ofMember(JsonList::encode, JsonList::decode), JsonList::handle);
	registrar.playToServer(RequestJson.TYPE, StreamCodec.ofMember(RequestJson::encode, RequestJson::decode), RequestJson::handle);
	registrar.playToClient(BoundPath.TYPE, StreamCodec.ofMember(BoundPath::encode, BoundPath::decode), BoundPath::handle);
	registrar.playToServer(UploadStart.TYPE, StreamCodec.ofMember(UploadStart::encode, UploadStart::decode), UploadStart::handle);
	registrar.playToServer(UploadChunk.TYPE, StreamCodec.ofMember(UploadChunk::encode, UploadChunk::decode), UploadChunk::handle);
	registrar.playToServer(UploadFinish.TYPE, StreamCodec.ofMember(UploadFinish::encode, UploadFinish::decode), UploadFinish::handle);
	registrar.playToClient(DownloadStart.TYPE, StreamCodec.ofMember(DownloadStart::encode, DownloadStart::decode), DownloadStart::handle);
	registrar.playToClient(DownloadChunk.TYPE, StreamCodec.ofMember(DownloadChunk::encode, DownloadChunk::decode), DownloadChunk::handle);
	registrar.playToClient(DownloadFinish.TYPE, StreamCodec.ofMember(DownloadFinish::encode, DownloadFinish::decode), DownloadFinish::handle);
	registrar.playToClient(TransferResult.TYPE, StreamCodec.ofMember(TransferResult::encode, TransferResult::decode), TransferResult::handle);
    }

    public static void openEditor(ServerPlayer player, int entityId) {
	if (!canEdit(player)) throw new IllegalArgumentException("creative mode required");
	if (entityId >= 0 && findNpc(player, entityId) == null) throw new IllegalArgumentException("supported mob target required");
	sendDownload(player, OPEN_DOCUMENT, entityId, "@selector", BattleworkDocument.empty().toJson());
    }
    /**
     * Plain requests go out as single packets, while saves and tools requests go through
     * sendUpload so their JSON can be chunked.
     */
    public static void requestDocument(int entityId) { FabricPackets.sendToServer(new RequestDocument(entityId)); }
    public static void requestParticles() { FabricPackets.sendToServer(new RequestParticle(PARTICLE_LIST, "")); }
    public static void requestParticle(String path) { FabricPackets.sendToServer(new RequestParticle(PARTICLE_DATA, path)); }
    public static void saveParticle(String path, ParticleDocument document) { sendUpload(SAVE_PARTICLE, -1, path, document.toJson()); }
    /**
     * A null document is sent as an empty string, which parseValid on the server refuses.
     */
    public static void saveDocument(int entityId, String path, BattleworkDocument document) { sendUpload(SAVE_DOCUMENT, entityId, path, document == null ? "" : document.toJson()); }
    public static void requestJsonList() { FabricPackets.sendToServer(new RequestJsonList()); }
    public static void requestJson(String path) { FabricPackets.sendToServer(new RequestJson(path)); }
    public static void saveJson(int entityId, String path, BattleworkDocument document) { sendUpload(SAVE_JSON, entityId, path, document == null ? "" : document.toJson()); }
    /**
     * The operation name travels in the path field of the upload, and the server replies with a
     * TOOLS_DATA download that carries the same entity ID and path.
     */
    public static void requestTools(int entityId, String operation, String json) { sendUpload(TOOLS_REQUEST, entityId, operation, json); }

    /**
     * Returns the entity only when the mod counts it as a supported NPC. A null player, an unknown
     * ID or an unsupported entity all give null, which callers treat as a missing target.
     */
    private static LivingEntity findNpc(ServerPlayer player, int entityId) {
	if (player == null) return null;
	Entity entity = player.level().getEntity(entityId);
	return CnpcIronsSpellBridgeMod.isSupportedNpc(entity) ? (LivingEntity) entity : null;
    }

    /**
     * A null track is sent as an empty sound ID with volume 0 and pitch 1, and the client receives
     * it through the same receiveBgm call as a real track.
     */
    public static void sendBgm(ServerPlayer player, UUID owner, BattleworkBgm.Track track) {
	FabricPackets.sendToPlayer(player, new Bgm(owner, track == null ? "" : track.soundId(), track == null ? 0.0F : track.volume(), track == null ? 1.0F : track.pitch()));
    }

    /**
     * Only the two listed animation providers are accepted, and only on a server level; in any
     * other case nothing is sent and false is returned. Each player in the level gets a separate
     * HUMANOID_DATA transfer with its own ID, carrying the entity's UUID as the path and a small
     * JSON object of provider, clip, speed and duration.
     */
    public static boolean playHumanoid(LivingEntity entity, String provider, String clip, double speed, int duration) {
	if (!(entity.level() instanceof ServerLevel level) || !(provider.equals("player_animator") || provider.equals("better_combat"))) return false;
	var json = new JsonObject(); json.addProperty("provider", provider); json.addProperty("clip", clip); json.addProperty("speed", speed); json.addProperty("duration", duration);
	for (ServerPlayer player : level.players()) sendDownload(player, HUMANOID_DATA, entity.getId(), entity.getUUID().toString(), json.toString());
	return true;
    }

    /**
     * Sends hit-region data to one player; the string becomes the transfer's JSON text without
     * being parsed here.
     */
    static void sendHitRegions(ServerPlayer player, LivingEntity npc, String hidden) { sendDownload(player, HIT_REGION_DATA, npc.getId(), npc.getUUID().toString(), hidden); }

    /**
     * Unlike the per-player sends, this compresses the payload once, and the same packets with one
     * transfer ID go to every player tracking the NPC. Exceptions from prepare are not caught here
     * and reach the caller.
     */
    static void broadcastHitRegions(LivingEntity npc, String hidden) {
	if (!(npc.level() instanceof ServerLevel)) return;
	sendDownloadPayloads(HIT_REGION_DATA, npc.getId(), npc.getUUID().toString(), hidden, payload -> FabricPackets.sendToPlayersTrackingEntity(npc, payload));
    }

    /**
     * Runs on the client: it compresses the JSON, then sends the start, every chunk in index
     * order, and the finish. The receiver accepts chunks only in that order, so the loop must not
     * be reordered. For 50,000 compressed bytes the slices are 0..24,576, 24,576..49,152 and
     * 49,152..50,000, and the last one holds 848 bytes.
     */
    private static void sendUpload(String kind, int entityId, String path, String json) {
	// A failure while preparing, such as an oversized document, never reaches the server; it shows
	// up locally through the same client result callback that a server rejection uses.
	try {
	    var prepared = prepare(json);
	    FabricPackets.sendToServer(new UploadStart(prepared.id(), kind, entityId, clean(path, MAX_PATH), prepared.uncompressedBytes(), prepared.compressed().length, prepared.chunkCount()));
	    for (int index = 0; index < prepared.chunkCount(); index++) FabricPackets.sendToServer(new UploadChunk(prepared.id(), index, Arrays.copyOfRange(prepared.compressed(), index * CHUNK_BYTES, Math.min(prepared.compressed().length, (index + 1) * CHUNK_BYTES))));
	    FabricPackets.sendToServer(new UploadFinish(prepared.id()));
	} catch (RuntimeException error) { receiveResult(kind, entityId, path, false, transferError(error)); }
    }

    /**
     * Server-side send to one player; a failure while preparing the JSON becomes a failed
     * TransferResult to that player instead of propagating.
     */
    private static void sendDownload(ServerPlayer player, String kind, int entityId, String path, String json) {
	try { sendDownloadPayloads(kind, entityId, path, json, payload -> FabricPackets.sendToPlayer(player, payload)); }
	catch (RuntimeException error) { sendResult(player, kind, entityId, path, false, transferError(error)); }
    }

    /**
     * The packet sequence shared by all downloads. The consumer decides who receives the packets,
     * so the same code serves one player or every tracking player.
     */
    private static void sendDownloadPayloads(String kind, int entityId, String path, String json, java.util.function.Consumer<CustomPacketPayload> send) {
	var prepared = prepare(json);
	send.accept(new DownloadStart(prepared.id(), kind, entityId, clean(path, MAX_PATH), prepared.uncompressedBytes(), prepared.compressed().length, prepared.chunkCount()));
	for (int index = 0; index < prepared.chunkCount(); index++) send.accept(new DownloadChunk(prepared.id(), index, Arrays.copyOfRange(prepared.compressed(), index * CHUNK_BYTES, Math.min(prepared.compressed().length, (index + 1) * CHUNK_BYTES))));
	send.accept(new DownloadFinish(prepared.id()));
    }

    /**
     * Registers a new upload for the sender after checking rights, kind, sizes and chunk count.
     * Any rejection removes the ID from the sender's map and answers with a failed TransferResult.
     */
    private static void beginUpload(ServerPlayer sender, UploadStart packet) {
	// Small native mob render requests are allowed without editor rights.
	boolean modelRequest = TOOLS_REQUEST.equals(packet.kind) && "native_mob_render".equals(packet.path) && packet.uncompressedBytes <= 64;
	// Senders without editor rights are dropped with no result packet, unless the request is the
	// small exempt one.
	if (!canEdit(sender) && !modelRequest) return;
	try {
	    validateStart(packet.kind, packet.uncompressedBytes, packet.compressedBytes, packet.totalChunks, true);
	    var transfers = SERVER_UPLOADS.computeIfAbsent(sender.getUUID(), ignored -> new HashMap<>());
	    // Expired entries are purged before counting, so stale transfers do not hold any of the
	    // four slots.
	    cleanupExpired(transfers);
	    if (transfers.size() >= MAX_ACTIVE_TRANSFERS) throw new IllegalArgumentException("Too many active JSON transfers.");
	    // A repeated start ID is refused, and the catch below then also removes the transfer
	    // already stored under that ID.
	    if (transfers.containsKey(packet.id)) throw new IllegalArgumentException("Duplicate JSON transfer ID.");
	    transfers.put(packet.id, new IncomingTransfer(packet.kind, packet.entityId, packet.path, packet.uncompressedBytes, packet.compressedBytes, packet.totalChunks));
	} catch (RuntimeException error) { removeUpload(sender, packet.id); sendResult(sender, packet.kind, packet.entityId, packet.path, false, transferError(error)); }
    }

    /**
     * Chunks for an unknown or expired ID are dropped without a reply. A chunk that fails the
     * order or size checks ends the whole transfer and reports failure.
     */
    private static void acceptUploadChunk(ServerPlayer sender, UploadChunk packet) {
	var transfer = findUpload(sender, packet.id);
	if (transfer == null) return;
	try { transfer.accept(packet.index, packet.data); }
	catch (RuntimeException error) { removeUpload(sender, packet.id); sendResult(sender, transfer.kind, transfer.entityId, transfer.path, false, transferError(error)); }
    }

    /**
     * Removing the transfer first means it is gone whatever the outcome, so a second finish for
     * the same ID does nothing. The reassembled JSON is dispatched by kind; for a tools request,
     * the reply is a TOOLS_DATA download carrying whatever text the tools handler returns.
     */
    private static void finishUpload(ServerPlayer sender, UUID id) {
	IncomingTransfer transfer = removeUpload(sender, id);
	if (transfer == null) return;
	try {
	    String json = finish(transfer);
	    if (TOOLS_REQUEST.equals(transfer.kind)) sendDownload(sender, TOOLS_DATA, transfer.entityId, transfer.path, BattleworkToolsServer.handle(sender, transfer.entityId, transfer.path, json));
	    else if (SAVE_DOCUMENT.equals(transfer.kind)) saveDocumentOnServer(sender, transfer, json);
	    else if (SAVE_JSON.equals(transfer.kind)) saveJsonOnServer(sender, transfer, json);
	    else if (SAVE_PARTICLE.equals(transfer.kind)) {
		// Rights are checked again at finish for particle saves. Then the path is resolved, the
		// JSON parsed and every layer's emission resolved before anything is written, so a resolve
		// that throws stops the save with nothing stored.
		if (!canEdit(sender)) throw new IllegalArgumentException("Creative mode required.");
		var reference = ParticleFiles.reference(transfer.path);
		var document = ParticleDocument.parse(json);
		for (var layer : document.effect.layers) ParticleTypes.resolve(layer.emission);
		ParticleFiles.save(reference, document);
		sendResult(sender, transfer.kind, -1, reference, true, "Particle JSON saved.");
	    } else throw new IllegalArgumentException("Unsupported JSON upload operation.");
	} catch (IOException | RuntimeException error) {
	    // Every failure is reported as a TransferResult; save failures also get a chat message,
	    // while tools request failures do not.
	    String message = transferError(error);
	    sendResult(sender, transfer.kind, transfer.entityId, transfer.path, false, message);
	    if (!TOOLS_REQUEST.equals(transfer.kind)) message(sender, "save rejected: " + message);
	}
    }

    /**
     * The NPC must still exist and be supported when the upload finishes, not only when it
     * started. After the document is applied, the client first gets a BoundPath with the NPC's
     * store reference, then a success result naming that reference instead of the uploaded path.
     */
    private static void saveDocumentOnServer(ServerPlayer sender, IncomingTransfer transfer, String json) {
	LivingEntity npc = findNpc(sender, transfer.entityId);
	if (npc == null) throw new IllegalArgumentException("Creative NPC target required.");
	BattleworkDocument document = parseValid(json);
	BattleworkApplication.applyToNpc(npc, document, transfer.path, false);
	String reference = BattleworkStore.reference(npc);
	FabricPackets.sendToPlayer(sender, new BoundPath(transfer.entityId, reference));
	sendResult(sender, transfer.kind, transfer.entityId, reference, true, "Combat work saved to NPC.");
	message(sender, "combat work saved to NPC.");
    }

    /**
     * The path is canonicalized before the document-path check, and both the stored file and the
     * result use that canonical reference. With a non-negative entity ID the document is passed to
     * captureDrmNpcModel with that NPC before it is serialized and saved; a negative ID saves it
     * as parsed. A path that fails the check throws an IOException, which finishUpload reports as
     * a rejected save.
     */
    private static void saveJsonOnServer(ServerPlayer sender, IncomingTransfer transfer, String json) throws IOException {
	String reference = BattleworkFiles.canonicalReference(transfer.path);
	if (!BattleworkFiles.documentPath(reference)) throw new IOException("Not a combat document path.");
	var document = parseValid(json);
	if (transfer.entityId >= 0) {
	    LivingEntity npc = findNpc(sender, transfer.entityId);
	    if (npc == null) throw new IllegalArgumentException("JSON save target is not a NPC.");
	    BattleworkApplication.captureDrmNpcModel(npc, document);
	}
	ServerJsonStorage.save("battlework", reference, document.toJson());
	sendResult(sender, transfer.kind, transfer.entityId, reference, true, "JSON saved.");
	message(sender, "JSON saved.");
    }

    /**
     * Looks up a live upload, purging the player's expired entries first, so a chunk arriving more
     * than 30 seconds after the start finds nothing and is ignored.
     */
    private static IncomingTransfer findUpload(ServerPlayer sender, UUID id) {
	if (sender == null || id == null) return null;
	Map<UUID, IncomingTransfer> transfers = SERVER_UPLOADS.get(sender.getUUID());
	if (transfers == null) return null;
	cleanupExpired(transfers);
	return transfers.get(id);
    }
    /**
     * Removes one upload and drops the player's inner map when it becomes empty, so SERVER_UPLOADS
     * does not keep an entry for every past sender.
     */
    private static IncomingTransfer removeUpload(ServerPlayer sender, UUID id) {
	if (sender == null || id == null) return null;
	UUID playerId = sender.getUUID();
	Map<UUID, IncomingTransfer> transfers = SERVER_UPLOADS.get(playerId);
	if (transfers == null) return null;
	IncomingTransfer removed = transfers.remove(id);
	if (transfers.isEmpty()) SERVER_UPLOADS.remove(playerId);
	return removed;
    }

    /**
     * Client-side counterpart of beginUpload. Downloads need no rights check, but they share the
     * kind, size and chunk-count limits and the cap of four open transfers. A start that reuses a
     * live ID replaces the earlier partial download.
     */
    private static void beginDownload(DownloadStart packet) {
	try {
	    validateStart(packet.kind, packet.uncompressedBytes, packet.compressedBytes, packet.totalChunks, false);
	    cleanupExpired(CLIENT_DOWNLOADS);
	    if (CLIENT_DOWNLOADS.size() >= MAX_ACTIVE_TRANSFERS) throw new IllegalArgumentException("Too many active JSON downloads.");
	    CLIENT_DOWNLOADS.put(packet.id, new IncomingTransfer(packet.kind, packet.entityId, packet.path, packet.uncompressedBytes, packet.compressedBytes, packet.totalChunks));
	} catch (RuntimeException error) { CLIENT_DOWNLOADS.remove(packet.id); receiveResult(packet.kind, packet.entityId, packet.path, false, transferError(error)); }
    }

    /**
     * Same order and size rules as uploads; a bad chunk discards the download and reports the
     * failure to the client.
     */
    private static void acceptDownloadChunk(DownloadChunk packet) {
	IncomingTransfer transfer = CLIENT_DOWNLOADS.get(packet.id);
	if (transfer == null) return;
	try { transfer.accept(packet.index, packet.data); }
	catch (RuntimeException error) { CLIENT_DOWNLOADS.remove(packet.id); receiveResult(transfer.kind, transfer.entityId, transfer.path, false, transferError(error)); }
    }

    /**
     * Each kind maps to a reflective call into the client class. Particle kinds pass the kind
     * itself as the first argument, so one client method serves both the list and a single file.
     * Failures inside the reflective call are logged by invokeClient and do not reach this catch.
     */
    private static void finishDownload(UUID id) {
	IncomingTransfer transfer = CLIENT_DOWNLOADS.remove(id);
	if (transfer == null) return;
	try {
	    String json = finish(transfer);
	    if (HIT_REGION_DATA.equals(transfer.kind)) invokeClient("receiveHitRegions", new Class[]{int.class,String.class,String.class}, transfer.entityId, transfer.path, json);
	    else if (HUMANOID_DATA.equals(transfer.kind)) invokeClient("receiveHumanoidAnimation", new Class[]{int.class,String.class,String.class}, transfer.entityId, transfer.path, json);
	    else if (TOOLS_DATA.equals(transfer.kind)) invokeClient("receiveTools", new Class[]{int.class,String.class,String.class}, transfer.entityId, transfer.path, json);
	    else if (OPEN_DOCUMENT.equals(transfer.kind)) openClient(transfer.entityId, transfer.path, json);
	    else if (JSON_DATA.equals(transfer.kind)) receiveJson(transfer.path, json);
	    else if (PARTICLE_DATA.equals(transfer.kind) || PARTICLE_LIST.equals(transfer.kind)) invokeClient("receiveParticle", new Class[]{String.class,String.class,String.class}, transfer.kind, transfer.path, json);
	    else throw new IllegalArgumentException("Unsupported JSON download operation.");
	} catch (RuntimeException error) { receiveResult(transfer.kind, transfer.entityId, transfer.path, false, transferError(error)); }
    }

    /**
     * Reassembles the chunks, inflates them under a running 2 MiB cap and decodes the bytes
     * strictly as UTF-8. The cap is checked before each write, so a small payload that expands
     * hugely stops at 2,097,152 bytes instead of filling memory.
     */
    private static String finish(IncomingTransfer transfer) {
	if (transfer == null || !transfer.complete()) throw new IllegalArgumentException("JSON transfer is incomplete.");
	byte[] compressed = transfer.join();
	try {
	    // The initial buffer is at most 64 KiB whatever size the sender declared, so a large
	    // declared size reserves no memory up front.
	    ByteArrayOutputStream raw = new ByteArrayOutputStream(Math.min(transfer.uncompressedBytes, 64 * 1024));
	    try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
		byte[] buffer = new byte[8 * 1024];
		int read;
		while ((read = input.read(buffer)) >= 0) {
		    // A zero-length read carries no data; only -1 ends the loop.
		    if (read == 0) continue;
		    if (raw.size() + read > MAX_JSON_BYTES) throw new IllegalArgumentException("Expanded JSON data is too large.");
		    raw.write(buffer, 0, read);
		}
	    }
	    byte[] bytes = raw.toByteArray();
	    // The inflated size must equal the declared size exactly; validateStart already bounded
	    // the declared value to 0..2,097,152.
	    if (bytes.length != transfer.uncompressedBytes) throw new IllegalArgumentException("JSON transfer length does not match.");
	    // REPORT makes invalid byte sequences throw CharacterCodingException, an IOException,
	    // which the catch turns into the invalid-data error instead of silently substituting
	    // replacement characters.
	    var decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
	    String json = decoder.decode(java.nio.ByteBuffer.wrap(bytes)).toString();
	    // This 524,288 limit is the same one that prepare and parseValid apply, counted in UTF-16
	    // chars, not bytes.
	    if (json.length() > 524288) throw new IllegalArgumentException("JSON exceeds the document limit.");
	    return json;
	} catch (IOException error) { throw new IllegalArgumentException("Compressed JSON data is invalid.", error); }
    }

    /**
     * The allowed kinds depend on direction, so a download kind sent as an upload is refused. The
     * chunk count must equal the ceiling of compressedBytes / 24,576: 24,576 bytes need exactly 1
     * chunk and 24,577 need 2.
     */
    private static void validateStart(String kind, int uncompressedBytes, int compressedBytes, int totalChunks, boolean upload) {
	boolean knownKind = upload
		? TOOLS_REQUEST.equals(kind) || SAVE_DOCUMENT.equals(kind) || SAVE_JSON.equals(kind) || SAVE_PARTICLE.equals(kind)
		: HIT_REGION_DATA.equals(kind) || HUMANOID_DATA.equals(kind) || TOOLS_DATA.equals(kind) || OPEN_DOCUMENT.equals(kind) || JSON_DATA.equals(kind) || PARTICLE_DATA.equals(kind) || PARTICLE_LIST.equals(kind);
	if (!knownKind) throw new IllegalArgumentException("Unsupported JSON transfer operation.");
	if (uncompressedBytes < 0 || uncompressedBytes > MAX_JSON_BYTES) throw new IllegalArgumentException("JSON data is too large.");
	// Zero compressed bytes is refused because even an empty GZIP stream has a header.
	if (compressedBytes <= 0 || compressedBytes > MAX_COMPRESSED_BYTES) throw new IllegalArgumentException("Compressed JSON data is too large.");
	int expectedChunks = (compressedBytes + CHUNK_BYTES - 1) / CHUNK_BYTES;
	if (totalChunks <= 0 || totalChunks > MAX_TRANSFER_CHUNKS || totalChunks != expectedChunks) throw new IllegalArgumentException("Invalid JSON chunk count.");
    }

    /**
     * Removes entries older than 30 seconds in place, using the createdAt set when each
     * IncomingTransfer is constructed. A transfer created at time t is kept at t+30,000 ms and
     * removed from t+30,001 ms.
     */
    private static void cleanupExpired(Map<UUID, IncomingTransfer> transfers) {
	long expiresBefore = System.currentTimeMillis() - TRANSFER_TIMEOUT_MS;
	transfers.entrySet().removeIf(entry -> entry.getValue().createdAt < expiresBefore);
    }

    /**
     * Checks run from cheapest to costliest: length, a JSON object root, the full document parse,
     * then validation. Only ERROR-severity issues reject the document, and the message is the
     * first such issue as path, colon, message; warnings pass.
     */
    private static BattleworkDocument parseValid(String json) {
	String text = json == null ? "" : json;
	if (text.length() > 524288) throw new IllegalArgumentException("JSON exceeds the document limit.");
	// A null text is treated as empty, and a non-object root such as an array is refused before
	// BattleworkDocument sees it.
	var element = JsonParser.parseString(text);
	if (element == null || !element.isJsonObject()) throw new IllegalArgumentException("JSON root must be an object.");
	BattleworkDocument document = BattleworkDocument.fromJson(text);
	BattleworkValidation validation = document.validate();
	if (validation.hasErrors()) {
	    var issue = validation.issues().stream().filter(value -> value.severity() == BattleworkValidation.Severity.ERROR).findFirst().orElse(null);
	    throw new IllegalArgumentException(issue == null ? "Invalid document." : issue.path() + ": " + issue.message());
	}
	return document;
    }

    /**
     * Null-tolerant permission check used by the server handlers; a null player never has rights.
     */
    private static boolean canEdit(ServerPlayer player) { return player != null && CnpcIronsSpellBridgeMod.canUseConfigurator(player); }
    private static void message(ServerPlayer player, String text) { if (player != null) DrmMinecraft.message(player, CnpcIronsText.literal("Battleworks: " + text), false); }
    /**
     * Maps null to empty and truncates to at most max UTF-16 chars; strings pass through it before
     * encoding and after decoding.
     */
    private static String clean(String value, int max) { value = value == null ? "" : value; return value.length() <= max ? value : value.substring(0, max); }
    /**
     * Prefers the exception message, falls back to the exception's simple class name when that
     * message is null or blank, and clips the result to 512 chars so it fits a TransferResult.
     */
    private static String transferError(Throwable error) { String message = error == null ? null : error.getMessage(); if (message == null || message.isBlank()) message = error == null ? "Unknown transfer error." : error.getClass().getSimpleName(); return clean(message, MAX_MESSAGE); }
    /**
     * readUtf gets the same limit that write uses, and clean then keeps the stored value within
     * max chars as well.
     */
    private static String read(FriendlyByteBuf buffer, int max) { return clean(buffer.readUtf(max), max); }
    private static void write(FriendlyByteBuf buffer, String value, int max) { buffer.writeUtf(clean(value, max), max); }
    /**
     * IDs travel as two longs, most significant first, so readId and writeId must keep that order.
     */
    private static UUID readId(FriendlyByteBuf buffer) { return new UUID(buffer.readLong(), buffer.readLong()); }
    private static void writeId(FriendlyByteBuf buffer, UUID id) { buffer.writeLong(id.getMostSignificantBits()); buffer.writeLong(id.getLeastSignificantBits()); }
    /**
     * The length prefix is checked before allocating, so a length field cannot request an array
     * larger than one chunk.
     */
    private static byte[] readChunk(FriendlyByteBuf buffer) { int length = buffer.readInt(); if (length <= 0 || length > CHUNK_BYTES) throw new IllegalArgumentException("Invalid JSON chunk size."); byte[] data = new byte[length]; buffer.readBytes(data); return data; }
    private static void writeChunk(FriendlyByteBuf buffer, byte[] data) { if (data == null || data.length <= 0 || data.length > CHUNK_BYTES) throw new IllegalArgumentException("Invalid JSON chunk size."); buffer.writeInt(data.length); buffer.writeBytes(data); }

    /**
     * Produces the compressed bytes and a fresh random transfer ID for one send. The ID is new on
     * every call, so sending the same JSON twice makes two independent transfers. A null or empty
     * JSON still compresses to a non-empty GZIP stream and is sent as one chunk.
     */
    private static PreparedTransfer prepare(String json) {
	String text = json == null ? "" : json;
	if (text.length() > 524288) throw new IllegalArgumentException("JSON exceeds the 524,288-character document limit.");
	byte[] raw = text.getBytes(StandardCharsets.UTF_8);
	if (raw.length > MAX_JSON_BYTES) throw new IllegalArgumentException("JSON UTF-8 data is too large.");
	try {
	    ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(raw.length, 64 * 1024));
	    // Closing the GZIP stream writes its trailer, so toByteArray must come after the
	    // try-with-resources block for the output to be complete.
	    try (GZIPOutputStream gzip = new GZIPOutputStream(output)) { gzip.write(raw); }
	    byte[] compressed = output.toByteArray();
	    if (compressed.length <= 0 || compressed.length > MAX_COMPRESSED_BYTES) throw new IllegalArgumentException("Compressed JSON data is too large.");
	    return new PreparedTransfer(UUID.randomUUID(), raw.length, compressed);
	} catch (IOException error) { throw new IllegalArgumentException("JSON compression failed.", error); }
    }

    /**
     * Lists stored document paths through a reflectively invoked list method on ServerJsonStorage.
     * It keeps only entries that look like document paths and whose loaded JSON passes
     * documentJson, and sorts the result case-insensitively. An entry that fails to load is
     * skipped; any other failure logs the error class and yields an empty list.
     */
    private static List<String> listFiles() {
	try {
	    var method = ReflectionAccess.getDeclaredMethod(ServerJsonStorage.class, "list", String.class);
	    method.setAccessible(true);
	    Object value = method.invoke(null, "battlework");
	    if (!(value instanceof List<?> list)) return List.of();
	    List<String> result = new ArrayList<>();
	    for (Object object : list) {
		var path = clean(String.valueOf(object), MAX_PATH).trim();
		if (!BattleworkFiles.documentPath(path)) continue;
		try {
		    if (BattleworkFiles.documentJson(ServerJsonStorage.load("battlework", path))) result.add(path);
		} catch (IOException ignored) {}
	    }
	    result.sort(String.CASE_INSENSITIVE_ORDER);
	    return result;
	} catch (Throwable error) { CnpcIronsSpellBridgeMod.log("Battlework JSON list failed: " + error.getClass().getSimpleName()); return List.of(); }
    }

    /**
     * Hands an OPEN_DOCUMENT download to the client editor with its entity ID, path and JSON.
     */
    private static void openClient(int entityId, String path, String json) {
	invokeClient("openDocument", new Class[]{int.class,String.class,String.class}, entityId, path, json);
    }

    private static void receiveList(List<String> entries) { invokeClient("receiveJsonList", new Class[]{List.class}, entries); }
    private static void receiveJson(String path, String json) { invokeClient("receiveJson", new Class[]{String.class,String.class}, path, json); }
    /**
     * Client-side sink for every transfer outcome, both failures detected locally and
     * TransferResult packets from the server.
     */
    private static void receiveResult(String kind, int entityId, String path, boolean success, String message) { invokeClient("receiveTransferResult", new Class[]{String.class,int.class,String.class,boolean.class,String.class}, kind, entityId, path, success, message); }
    /**
     * Does nothing outside a client environment, so calls to these helpers on a dedicated server
     * are no-ops. The client class and method are looked up by name on each call, and any lookup
     * or invocation failure is logged by its class name only and otherwise swallowed.
     */
    private static void invokeClient(String method, Class<?>[] types, Object... args) {
	if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) return;
	try { Method target = ReflectionAccess.getMethod(ReflectionAccess.forName("net.lorvifen.cnpcirons.battleworks.client.BattleworksClient"), method, types); target.invoke(null, args); }
	catch (Throwable error) { CnpcIronsSpellBridgeMod.log("Battleworks client dispatch failed: " + error.getClass().getSimpleName()); }
    }

    /**
     * A null player means the result is dropped without notice.
     */
    private static void sendResult(ServerPlayer player, String kind, int entityId, String path, boolean success, String message) {
	if (player != null) FabricPackets.sendToPlayer(player, new TransferResult(kind, entityId, path, success, message));
    }

    /**
     * Background music instruction from server to client; the sound ID is capped at 160 chars and
     * the owner UUID is written as two longs.
     */
    private record Bgm(UUID owner, String soundId, float volume, float pitch) implements CustomPacketPayload {
	public static final Type<Bgm> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "battleworks/bgm"));
	@Override public Type<Bgm> type() { return TYPE; }
	static void encode(Bgm packet, FriendlyByteBuf buffer) { buffer.writeLong(packet.owner.getMostSignificantBits()); buffer.writeLong(packet.owner.getLeastSignificantBits()); write(buffer, packet.soundId, 160); buffer.writeFloat(packet.volume); buffer.writeFloat(packet.pitch); }
	static Bgm decode(FriendlyByteBuf buffer) { return new Bgm(new UUID(buffer.readLong(), buffer.readLong()), read(buffer, 160), buffer.readFloat(), buffer.readFloat()); }
	static void handle(Bgm packet, FabricPayloads.Context context) { context.enqueueWork(() -> invokeClient("receiveBgm", new Class[]{UUID.class,String.class,float.class,float.class}, packet.owner, packet.soundId, packet.volume, packet.pitch)); }
    }

    /**
     * Opens the editor for an NPC: the server loads the stored document, runs captureDrmNpcModel
     * on it and sends it as an OPEN_DOCUMENT download under the NPC's store reference. Without
     * rights or a supported target, the player gets only a chat message.
     */
    private record RequestDocument(int entityId) implements CustomPacketPayload {
	public static final Type<RequestDocument> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "battleworks/request_document"));
	@Override public Type<RequestDocument> type() { return TYPE; }
	static void encode(RequestDocument packet, FriendlyByteBuf buffer) { buffer.writeInt(packet.entityId); }
	static RequestDocument decode(FriendlyByteBuf buffer) { return new RequestDocument(buffer.readInt()); }
	static void handle(RequestDocument packet, FabricPayloads.Context context) { context.enqueueWork(() -> { ServerPlayer player = context.player() instanceof ServerPlayer value ? value : null; LivingEntity entity = findNpc(player, packet.entityId); if (!canEdit(player) || entity == null) { message(player, "creative NPC target required."); return; } BattleworkDocument document = BattleworkStore.load(entity); BattleworkApplication.captureDrmNpcModel(entity, document); sendDownload(player, OPEN_DOCUMENT, packet.entityId, BattleworkStore.reference(entity), document.toJson()); }); }
    }

    /**
     * Empty request for the list of stored documents, answered with a JsonList only when the
     * sender may edit.
     */
    private record RequestJsonList() implements CustomPacketPayload {
	public static final Type<RequestJsonList> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "battleworks/request_json_list"));
	@Override public Type<RequestJsonList> type() { return TYPE; }
	static void encode(RequestJsonList packet, FriendlyByteBuf buffer) {}
	static RequestJsonList decode(FriendlyByteBuf buffer) { return new RequestJsonList(); }
	static void handle(RequestJsonList packet, FabricPayloads.Context context) { context.enqueueWork(() -> { ServerPlayer player = context.player() instanceof ServerPlayer value ? value : null; if (canEdit(player)) FabricPackets.sendToPlayer(player, new JsonList(listFiles())); }); }
    }

    /**
     * The list is copied into an immutable one on construction. Encode sends at most 512 entries,
     * and decode clamps the count to 0..512, so a negative count reads nothing.
     */
    private record JsonList(List<String> entries) implements CustomPacketPayload {
	public static final Type<JsonList> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "battleworks/json_list"));
	JsonList { entries = entries == null ? List.of() : List.copyOf(entries); }
	@Override public Type<JsonList> type() { return TYPE; }
	static void encode(JsonList packet, FriendlyByteBuf buffer) { int size = Math.min(MAX_LIST, packet.entries.size()); buffer.writeInt(size); for (int index = 0; index < size; index++) write(buffer, packet.entries.get(index), MAX_PATH); }
	static JsonList decode(FriendlyByteBuf buffer) { int size = Math.max(0, Math.min(MAX_LIST, buffer.readInt())); List<String> entries = new ArrayList<>(); for (int index = 0; index < size; index++) entries.add(read(buffer, MAX_PATH)); return new JsonList(entries); }
	static void handle(JsonList packet, FabricPayloads.Context context) { context.enqueueWork(() -> receiveList(packet.entries)); }
    }

    /**
     * The compact constructor clips and canonicalizes the path, so both the client's outgoing
     * value and the server's decoded value are canonical.
     */
    private record RequestJson(String path) implements CustomPacketPayload {
	public static final Type<RequestJson> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "battleworks/request_json"));
	RequestJson { path = BattleworkFiles.canonicalReference(clean(path, MAX_PATH)); }
	@Override public Type<RequestJson> type() { return TYPE; }
	static void encode(RequestJson packet, FriendlyByteBuf buffer) { write(buffer, packet.path, MAX_PATH); }
	static RequestJson decode(FriendlyByteBuf buffer) { return new RequestJson(read(buffer, MAX_PATH)); }
	/**
	 * A JSON_DATA download is sent even when loading fails, then with empty text, so the client
	 * receives the same path with empty JSON while the player also gets a chat message.
	 */
	static void handle(RequestJson packet, FabricPayloads.Context context) { context.enqueueWork(() -> { ServerPlayer player = context.player() instanceof ServerPlayer value ? value : null; if (!canEdit(player)) return; String json = ""; try { if (!BattleworkFiles.documentPath(packet.path)) throw new IOException("not a combat document path"); json = ServerJsonStorage.load("battlework", packet.path); if (!BattleworkFiles.documentJson(json)) { json = ""; throw new IOException("not a combat document"); } } catch (IOException error) { message(player, "failed to load " + packet.path); } sendDownload(player, JSON_DATA, -1, packet.path, json); }); }
    }

    /**
     * Tells the client which store reference a saved NPC document is now bound to.
     */
    private record BoundPath(int entityId, String path) implements CustomPacketPayload {
	public static final Type<BoundPath> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "battleworks/bound_path"));
	@Override public Type<BoundPath> type() { return TYPE; }
	static void encode(BoundPath packet, FriendlyByteBuf buffer) { buffer.writeInt(packet.entityId); write(buffer, packet.path, MAX_PATH); }
	static BoundPath decode(FriendlyByteBuf buffer) { return new BoundPath(buffer.readInt(), read(buffer, MAX_PATH)); }
	static void handle(BoundPath packet, FabricPayloads.Context context) { context.enqueueWork(() -> invokeClient("receiveBoundPath", new Class[]{int.class,String.class}, packet.entityId, packet.path)); }
    }

    /**
     * Upload header. Kind and path are clipped in the constructor, so oversized values never reach
     * encode.
     */
    private record UploadStart(UUID id, String kind, int entityId, String path, int uncompressedBytes, int compressedBytes, int totalChunks) implements CustomPacketPayload {
	private static final Type<UploadStart> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "battleworks/upload_start"));
	UploadStart { kind = clean(kind, MAX_KIND); path = clean(path, MAX_PATH); }
	@Override public Type<UploadStart> type() { return TYPE; }
	static void encode(UploadStart packet, FriendlyByteBuf buffer) { writeId(buffer, packet.id); write(buffer, packet.kind, MAX_KIND); buffer.writeInt(packet.entityId); write(buffer, packet.path, MAX_PATH); buffer.writeInt(packet.uncompressedBytes); buffer.writeInt(packet.compressedBytes); buffer.writeInt(packet.totalChunks); }
	static UploadStart decode(FriendlyByteBuf buffer) { return new UploadStart(readId(buffer), read(buffer, MAX_KIND), buffer.readInt(), read(buffer, MAX_PATH), buffer.readInt(), buffer.readInt(), buffer.readInt()); }
	static void handle(UploadStart packet, FabricPayloads.Context context) { context.enqueueWork(() -> beginUpload(context.player() instanceof ServerPlayer player ? player : null, packet)); }
    }

    /**
     * Chunk data is cloned on construction, and a null array becomes empty, which writeChunk then
     * refuses.
     */
    private record UploadChunk(UUID id, int index, byte[] data) implements CustomPacketPayload {
	private static final Type<UploadChunk> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "battleworks/upload_chunk"));
	UploadChunk { data = data == null ? new byte[0] : data.clone(); }
	@Override public Type<UploadChunk> type() { return TYPE; }
	static void encode(UploadChunk packet, FriendlyByteBuf buffer) { writeId(buffer, packet.id); buffer.writeInt(packet.index); writeChunk(buffer, packet.data); }
	static UploadChunk decode(FriendlyByteBuf buffer) { return new UploadChunk(readId(buffer), buffer.readInt(), readChunk(buffer)); }
	static void handle(UploadChunk packet, FabricPayloads.Context context) { context.enqueueWork(() -> acceptUploadChunk(context.player() instanceof ServerPlayer player ? player : null, packet)); }
    }

    /**
     * Carries only the transfer ID; the server checks completeness itself when this arrives.
     */
    private record UploadFinish(UUID id) implements CustomPacketPayload {
	private static final Type<UploadFinish> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "battleworks/upload_finish"));
	@Override public Type<UploadFinish> type() { return TYPE; }
	static void encode(UploadFinish packet, FriendlyByteBuf buffer) { writeId(buffer, packet.id); }
	static UploadFinish decode(FriendlyByteBuf buffer) { return new UploadFinish(readId(buffer)); }
	static void handle(UploadFinish packet, FabricPayloads.Context context) { context.enqueueWork(() -> finishUpload(context.player() instanceof ServerPlayer player ? player : null, packet.id)); }
    }

    /**
     * Download header mirroring UploadStart field for field; the client applies the same
     * validation in beginDownload.
     */
    private record DownloadStart(UUID id, String kind, int entityId, String path, int uncompressedBytes, int compressedBytes, int totalChunks) implements CustomPacketPayload {
	private static final Type<DownloadStart> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "battleworks/download_start"));
	DownloadStart { kind = clean(kind, MAX_KIND); path = clean(path, MAX_PATH); }
	@Override public Type<DownloadStart> type() { return TYPE; }
	static void encode(DownloadStart packet, FriendlyByteBuf buffer) { writeId(buffer, packet.id); write(buffer, packet.kind, MAX_KIND); buffer.writeInt(packet.entityId); write(buffer, packet.path, MAX_PATH); buffer.writeInt(packet.uncompressedBytes); buffer.writeInt(packet.compressedBytes); buffer.writeInt(packet.totalChunks); }
	static DownloadStart decode(FriendlyByteBuf buffer) { return new DownloadStart(readId(buffer), read(buffer, MAX_KIND), buffer.readInt(), read(buffer, MAX_PATH), buffer.readInt(), buffer.readInt(), buffer.readInt()); }
	static void handle(DownloadStart packet, FabricPayloads.Context context) { context.enqueueWork(() -> beginDownload(packet)); }
    }

    /**
     * Same wire layout and cloning rules as UploadChunk.
     */
    private record DownloadChunk(UUID id, int index, byte[] data) implements CustomPacketPayload {
	private static final Type<DownloadChunk> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "battleworks/download_chunk"));
	DownloadChunk { data = data == null ? new byte[0] : data.clone(); }
	@Override public Type<DownloadChunk> type() { return TYPE; }
	static void encode(DownloadChunk packet, FriendlyByteBuf buffer) { writeId(buffer, packet.id); buffer.writeInt(packet.index); writeChunk(buffer, packet.data); }
	static DownloadChunk decode(FriendlyByteBuf buffer) { return new DownloadChunk(readId(buffer), buffer.readInt(), readChunk(buffer)); }
	static void handle(DownloadChunk packet, FabricPayloads.Context context) { context.enqueueWork(() -> acceptDownloadChunk(packet)); }
    }

    /**
     * Ends a download; finishDownload removes the entry before decoding it.
     */
    private record DownloadFinish(UUID id) implements CustomPacketPayload {
	private static final Type<DownloadFinish> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "battleworks/download_finish"));
	@Override public Type<DownloadFinish> type() { return TYPE; }
	static void encode(DownloadFinish packet, FriendlyByteBuf buffer) { writeId(buffer, packet.id); }
	static DownloadFinish decode(FriendlyByteBuf buffer) { return new DownloadFinish(readId(buffer)); }
	static void handle(DownloadFinish packet, FabricPayloads.Context context) { context.enqueueWork(() -> finishDownload(packet.id)); }
    }

    /**
     * Outcome of a transfer, sent to the client. All string fields are clipped, so encode never
     * exceeds its write limits.
     */
    private record TransferResult(String kind, int entityId, String path, boolean success, String message) implements CustomPacketPayload {
	private static final Type<TransferResult> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvifen_battleworks", "battleworks/transfer_result"));
	TransferResult { kind = clean(kind, MAX_KIND); path = clean(path, MAX_PATH); message = clean(message, MAX_MESSAGE); }
	@Override public Type<TransferResult> type() { return TYPE; }
	static void encode(TransferResult packet, FriendlyByteBuf buffer) { write(buffer, packet.kind, MAX_KIND); buffer.writeInt(packet.entityId); write(buffer, packet.path, MAX_PATH); buffer.writeBoolean(packet.success); write(buffer, packet.message, MAX_MESSAGE); }
	static TransferResult decode(FriendlyByteBuf buffer) { return new TransferResult(read(buffer, MAX_KIND), buffer.readInt(), read(buffer, MAX_PATH), buffer.readBoolean(), read(buffer, MAX_MESSAGE)); }
	static void handle(TransferResult packet, FabricPayloads.Context context) { context.enqueueWork(() -> receiveResult(packet.kind, packet.entityId, packet.path, packet.success, packet.message)); }
    }

    /**
     * Compressed payload ready to send. chunkCount uses the same ceiling division as
     * validateStart; for example, 2,162,688 bytes give exactly 88 chunks.
     */
    private record PreparedTransfer(UUID id, int uncompressedBytes, byte[] compressed) { int chunkCount() { return (compressed.length + CHUNK_BYTES - 1) / CHUNK_BYTES; } }

    /**
     * Reassembly buffer for one transfer, filled strictly in index order.
     */
    private static final class IncomingTransfer {
	/**
	 * nextIndex is the only chunk index accepted next, and receivedBytes is the compressed total
	 * so far; both only grow.
	 */
	private final String kind, path; private final int entityId, uncompressedBytes, compressedBytes; private final byte[][] chunks; private final long createdAt = System.currentTimeMillis(); private int nextIndex, receivedBytes;
	/**
	 * The chunk array length comes from the chunk count, which validateStart has already limited
	 * to at most 88.
	 */
	private IncomingTransfer(String kind, int entityId, String path, int uncompressedBytes, int compressedBytes, int totalChunks) { this.kind = clean(kind, MAX_KIND); this.entityId = entityId; this.path = clean(path, MAX_PATH); this.uncompressedBytes = uncompressedBytes; this.compressedBytes = compressedBytes; chunks = new byte[totalChunks][]; }
	/**
	 * Each chunk must be the next index, non-empty and at most 24,576 bytes, and must not push the
	 * total past the declared compressed size. The data is copied, so later changes to the
	 * caller's array do not affect the stored chunk.
	 */
	private void accept(int index, byte[] data) {
	    if (index != nextIndex || index < 0 || index >= chunks.length) throw new IllegalArgumentException("JSON chunks arrived out of order.");
	    if (data == null || data.length <= 0 || data.length > CHUNK_BYTES) throw new IllegalArgumentException("Invalid JSON chunk size.");
	    if (receivedBytes + data.length > compressedBytes) throw new IllegalArgumentException("JSON transfer exceeds its declared size.");
	    chunks[index] = data.clone(); receivedBytes += data.length; nextIndex++;
	}
	/**
	 * Complete only when every slot is filled and the byte total matches exactly; chunks smaller
	 * than 24,576 bytes are allowed at any index as long as the totals agree.
	 */
	private boolean complete() { return nextIndex == chunks.length && receivedBytes == compressedBytes; }
	/**
	 * Concatenates the chunks in index order into an array of the declared compressed size; finish
	 * calls it only after complete() holds, so the chunks fill that array exactly.
	 */
	private byte[] join() { byte[] output = new byte[compressedBytes]; int offset = 0; for (byte[] chunk : chunks) { if (chunk == null) throw new IllegalArgumentException("JSON transfer is incomplete."); System.arraycopy(chunk, 0, output, offset, chunk.length); offset += chunk.length; } return output; }
    }
}
