/*
 * Server side of the BattleWorks mob presets and of the mob editor's tool operations. Presets come
 * from the bundled catalog and from JSON files under mobs/battleworks_presets, one file per id at
 * "<namespace>/<path>.json"; a saved file shadows a bundled preset of the same id. spawn creates
 * the preset's entity (a BattleworkMob, or a DNPC when that mod is installed), binds it to the
 * preset's battle pattern and adds it to the level; nothing is added when any step fails. A spawned
 * mob keeps its preset id and name in persistent data, so the actor editor can read it back
 * together with its model, pattern, loot table and settings. Model keys carry a digest of the
 * model data after the reference, so clients fetch a model again once its files change.
 */
package net.lorvifen.cnpcirons.battleworks.mob;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkFiles;
import net.lorvifen.cnpcirons.battleworks.ParticleFiles;
import net.lorvifen.cnpcirons.battleworks.BattleworkStore;
import net.lorvifen.cnpcirons.foundation.LorvifenEditorPaths;
import net.lorvifen.cnpcirons.foundation.LorvifenPersistentData;
import net.lorvifen.cnpcirons.foundation.ServerJsonStorage;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class BattleworkMobService {
    private static final Set<String> OPERATIONS = Set.of("native_mob_catalog", "native_mob_read_actor",
            "native_mob_apply_actor", "native_mob_save", "native_mob_spawn", "native_mob_model",
            "native_mob_render");
    private static final String DNPC_TYPE = "lorvifen_npc:npc";
    private static final String FOLDER = "mobs/battleworks_presets";
    private static final String KEY_PRESET = "battleworks.native_preset";
    private static final String KEY_NAME = "battleworks.native_name";
    private static final int MAX_PRESETS = 512;
    private static final long MAX_PRESET_BYTES = 64L * 1024L;

    private BattleworkMobService() {
    }

    public static boolean handles(String operation) {
        return operation != null && OPERATIONS.contains(operation);
    }

    /**
     * Actor operations and render requests name the mob by entity id in the player's level; the
     * other operations ignore it. Every failure is thrown to the caller.
     */
    public static JsonObject handle(ServerPlayer player, int entityId, String operation, String json)
            throws IOException {
        JsonObject payload = json == null || json.isBlank()
                ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
        return switch (operation) {
            case "native_mob_catalog" -> catalog();
            case "native_mob_read_actor" -> actor(mob(player, entityId));
            case "native_mob_apply_actor" -> apply(mob(player, entityId), payload);
            case "native_mob_save" -> save(BattleworkMobPreset.read(payload)).json();
            case "native_mob_spawn" -> {
                LivingEntity spawned = spawn(player.level(), BattleworkMobPreset.field(payload, "id"),
                        player.position(), player.getYRot());
                JsonObject result = new JsonObject();
                result.addProperty("entityId", spawned.getId());
                result.addProperty("uuid", spawned.getStringUUID());
                yield result;
            }
            case "native_mob_model" -> BattleworkMobAssets.read(BattleworkMobPreset.field(payload, "model"));
            case "native_mob_render" -> {
                BattleworkMob mob = mob(player, entityId);
                JsonObject result = BattleworkMobAssets.read(mob.model());
                // The client caches the model under the mob's full key.
                result.addProperty("key", mob.modelKey());
                yield result;
            }
            default -> throw new IllegalArgumentException("operation");
        };
    }

    /** Bundled ids first, then saved ones, each once. */
    public static List<String> presetIds() {
        Set<String> ids = new LinkedHashSet<>(BattleworkBundledPresets.ids());
        try {
            ids.addAll(savedPresets().keySet());
        } catch (IOException ignored) {
            // Unreadable preset folders only cost the saved suggestions.
        }
        return new ArrayList<>(ids);
    }

    /**
     * The mob faces yaw and is placed exactly at position. Throws IOException for an unknown
     * preset, a missing pattern or model, or a missing DNPC mod.
     */
    public static LivingEntity spawn(ServerLevel level, String id, Vec3 position, float yaw) throws IOException {
        BattleworkMobPreset preset = preset(id);
        BattleworkDocument pattern = pattern(preset.pattern());
        String modelKey = preset.entityKind() == BattleworkMobPreset.EntityKind.BATTLEWORKS
                ? modelKey(preset.model()) : "";
        LivingEntity entity = preset.entityKind() == BattleworkMobPreset.EntityKind.DNPC
                ? createDnpc(level) : BattleworkMob.create(level);
        try {
            entity.snapTo(position.x, position.y, position.z, yaw, 0.0F);
            entity.setYHeadRot(yaw);
            entity.setYBodyRot(yaw);
            entity.setCustomName(Component.literal(preset.name()));
            CompoundTag data = LorvifenPersistentData.get(entity);
            data.putString(KEY_PRESET, preset.id());
            data.putString(KEY_NAME, preset.name());
            if (entity instanceof BattleworkMob mob) {
                mob.appearance(modelKey);
                mob.configureLootTable(preset.lootTable());
            }
            BattleworkStore.bindFile(entity, pattern, preset.pattern());
            // Settings go last: they fix home at the position set above and size health to the
            // bound pattern.
            if (entity instanceof BattleworkMob mob) {
                mob.applySettings(preset.settings(), patternHealth(pattern), true);
            }
            if (!level.addFreshEntity(entity)) {
                throw new IOException("The mob could not be added to the world.");
            }
        } catch (IOException | RuntimeException failed) {
            entity.discard();
            throw failed;
        }
        if (entity instanceof BattleworkMob mob) {
            mob.markSpawned();
            mob.playSpawnSound();
        }
        return entity;
    }

    /** Checks that the model loads before the mob shows it. */
    public static void changeModel(BattleworkMob mob, String model) throws IOException {
        mob.appearance(modelKey(model));
    }

    private static JsonObject catalog() throws IOException {
        JsonObject result = new JsonObject();
        result.addProperty("dnpcAvailable", dnpcType() != null);
        result.add("models", BattleworkMobAssets.list());
        Map<String, JsonObject> rows = new LinkedHashMap<>();
        for (String id : BattleworkBundledPresets.ids()) {
            JsonObject row = BattleworkBundledPresets.get(id).json();
            row.addProperty("source", "builtin");
            row.addProperty("bundled", true);
            rows.put(id, row);
        }
        for (Map.Entry<String, Path> saved : savedPresets().entrySet()) {
            JsonObject row;
            try {
                row = readPreset(saved.getValue(), saved.getKey()).json();
                row.addProperty("source", "dbw");
            } catch (IOException | RuntimeException broken) {
                // A broken file still gets a row, which shows its error when chosen.
                row = new JsonObject();
                row.addProperty("id", saved.getKey());
                row.addProperty("name", saved.getKey());
                row.addProperty("source", "dbw");
                row.addProperty("error", broken.getMessage() == null
                        ? "Invalid mob preset: " + saved.getKey() : broken.getMessage());
            }
            rows.put(saved.getKey(), row);
        }
        JsonArray presets = new JsonArray();
        rows.values().forEach(presets::add);
        result.add("presets", presets);
        JsonArray patterns = new JsonArray();
        for (String path : patterns()) {
            patterns.add(path);
        }
        result.add("patterns", patterns);
        return result;
    }

    /** Stored combat documents, sorted case-insensitively; unreadable entries are skipped. */
    private static List<String> patterns() {
        List<String> result = BattleworkFiles.filterDocuments(ServerJsonStorage.list("battlework"),
                path -> ServerJsonStorage.load("battlework", path));
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    private static BattleworkMob mob(ServerPlayer player, int entityId) {
        if (player != null && player.level().getEntity(entityId) instanceof BattleworkMob mob && !mob.isRemoved()) {
            return mob;
        }
        throw new IllegalArgumentException("The target is not a BattleWorks mob.");
    }

    private static JsonObject actor(BattleworkMob mob) {
        CompoundTag data = LorvifenPersistentData.get(mob);
        String id = data.getStringOr(KEY_PRESET, "");
        // Mobs summoned without a preset answer under the entity type id.
        BattleworkMobPreset preset = new BattleworkMobPreset(id.isBlank() ? BattleworkMob.TYPE_ID : id,
                data.getStringOr(KEY_NAME, ""), mob.model(), BattleworkStore.reference(mob),
                BattleworkMobPreset.EntityKind.BATTLEWORKS, mob.lootOverride(), mob.settings());
        JsonObject result = preset.json();
        result.addProperty("uuid", mob.getStringUUID());
        result.addProperty("revision", mob.settingsRevision());
        return result;
    }

    /**
     * The uuid and revision must match the mob as the editor last read it. The pattern and model
     * are loaded before anything changes; the id is kept as it is.
     */
    private static JsonObject apply(BattleworkMob mob, JsonObject payload) throws IOException {
        JsonElement revision = payload.get("revision");
        if (!mob.getStringUUID().equals(BattleworkMobPreset.field(payload, "uuid"))
                || revision == null || !revision.isJsonPrimitive()
                || revision.getAsInt() != mob.settingsRevision()) {
            throw new IllegalArgumentException("The mob has changed; reopen the editor.");
        }
        BattleworkMobPreset next = BattleworkMobPreset.read(payload);
        if (next.entityKind() != BattleworkMobPreset.EntityKind.BATTLEWORKS) {
            throw new IllegalArgumentException("Only BattleWorks mobs can be edited here.");
        }
        BattleworkDocument pattern = pattern(next.pattern());
        boolean patternChanged = !next.pattern().equals(BattleworkStore.reference(mob));
        String modelKey = next.model().equals(mob.model()) ? "" : modelKey(next.model());
        if (!modelKey.isEmpty()) {
            mob.appearance(modelKey);
        }
        if (patternChanged) {
            BattleworkStore.bindFile(mob, pattern, next.pattern());
        }
        mob.configureLootTable(next.lootTable());
        LorvifenPersistentData.get(mob).putString(KEY_NAME, next.name());
        mob.setCustomName(Component.literal(next.name()));
        mob.applySettings(next.settings(), patternHealth(pattern), patternChanged);
        return actor(mob);
    }

    private static BattleworkMobPreset preset(String id) throws IOException {
        String reference = BattleworkMobPreset.reference(id);
        Path file = presetFile(reference);
        if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            return readPreset(file, reference);
        }
        BattleworkMobPreset bundled = BattleworkBundledPresets.get(reference);
        if (bundled == null) {
            throw new IOException("Unknown mob preset: " + reference);
        }
        return bundled;
    }

    private static BattleworkMobPreset save(BattleworkMobPreset preset) throws IOException {
        ParticleFiles.write(presetFile(preset.id()), new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(preset.json()));
        return preset;
    }

    private static Path presetRoot() {
        return LorvifenEditorPaths.editorRoot().resolve(FOLDER);
    }

    /** "ns:path" is stored at "ns/path.json"; the id pattern keeps both parts plain names. */
    private static Path presetFile(String reference) throws IOException {
        int colon = reference.indexOf(':');
        return BattleworkMobAssets.checked(presetRoot(),
                reference.substring(0, colon) + "/" + reference.substring(colon + 1) + ".json");
    }

    /** Ids of the saved files whose paths form a valid preset id, in path order. */
    private static Map<String, Path> savedPresets() throws IOException {
        Path root = presetRoot();
        Map<String, Path> result = new LinkedHashMap<>();
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            return result;
        }
        try (Stream<Path> paths = Files.walk(root, 2)) {
            for (Path path : paths.filter(value -> Files.isRegularFile(value, LinkOption.NOFOLLOW_LINKS))
                    .sorted().toList()) {
                String relative = root.relativize(path).toString().replace('\\', '/');
                int slash = relative.indexOf('/');
                if (slash < 0 || !relative.endsWith(".json") || result.size() >= MAX_PRESETS) {
                    continue;
                }
                String id = relative.substring(0, slash) + ":"
                        + relative.substring(slash + 1, relative.length() - ".json".length());
                try {
                    if (BattleworkMobPreset.reference(id).equals(id)) {
                        result.put(id, path);
                    }
                } catch (IllegalArgumentException ignored) {
                    // Files whose names are no preset id are not presets.
                }
            }
        }
        return result;
    }

    private static BattleworkMobPreset readPreset(Path file, String reference) throws IOException {
        if (Files.size(file) > MAX_PRESET_BYTES) {
            throw new IOException("Mob preset file is too large: " + reference);
        }
        BattleworkMobPreset preset;
        try {
            preset = BattleworkMobPreset.read(JsonParser.parseString(
                    Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IllegalStateException | JsonParseException malformed) {
            throw new IOException("Mob preset JSON is malformed: " + reference, malformed);
        }
        if (!preset.id().equals(reference)) {
            throw new IOException("Mob preset file does not match its ID: " + reference);
        }
        return preset;
    }

    private static BattleworkDocument pattern(String reference) throws IOException {
        if (!BattleworkFiles.documentPath(reference)) {
            throw new IOException("Not a combat document path: " + reference);
        }
        String json = ServerJsonStorage.load("battlework", reference);
        if (!BattleworkFiles.documentJson(json)) {
            throw new IOException("Not a combat document: " + reference);
        }
        return BattleworkDocument.fromJson(json);
    }

    private static double patternHealth(BattleworkDocument pattern) {
        return pattern.npcStats.enabled ? pattern.npcStats.maxHealth : 0.0;
    }

    /**
     * Bundled models are keyed by their reference; other models get a second line with a digest of
     * their data, e.g. "dbw:wolf.geo.json\n3f2a...".
     */
    private static String modelKey(String model) throws IOException {
        JsonObject data = BattleworkMobAssets.read(model);
        if (BattleworkBundledModels.owns(model)) {
            return model;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(data.toString().getBytes(StandardCharsets.UTF_8));
            return model + "\n" + HexFormat.of().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    private static EntityType<?> dnpcType() {
        return BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(DNPC_TYPE)).orElse(null);
    }

    private static LivingEntity createDnpc(ServerLevel level) throws IOException {
        EntityType<?> type = dnpcType();
        if (type == null) {
            throw new IOException("DNPC is not installed.");
        }
        Entity entity = type.create(level, EntitySpawnReason.COMMAND);
        if (!(entity instanceof LivingEntity living)) {
            if (entity != null) {
                entity.discard();
            }
            throw new IOException("DNPC could not be created.");
        }
        return living;
    }
}
