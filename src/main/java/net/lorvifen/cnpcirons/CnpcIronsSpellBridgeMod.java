/*
 * Mod entry point that wires Battleworks into the shared editor framework and hosts the
 * server-side hooks that NPC combat code calls. The constructor bootstraps the shared API,
 * migrates settings, and loads global rules. It then registers JSON domains, editors, editor
 * actions and a binding-state provider, and finally bootstraps the actor, magic and action
 * registries and the combat bridges. The server-start hook prepares per-server state and defaults.
 * Editor actions all follow one shape: resolve the player and target NPC, require creative mode,
 * read a path from the JSON payload, then load, validate and apply, or clear. The native-attack
 * hooks and reflection helpers are shared with other code through the public statics.
 */
package net.lorvifen.cnpcirons;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.lorvifen.cnpcirons.battleworks.BattleworkApplication;
import net.lorvifen.cnpcirons.battleworks.BattleworkDefaults;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkFiles;
import net.lorvifen.cnpcirons.battleworks.BattleworkStore;
import net.lorvifen.cnpcirons.battleworks.ParticleDefaults;
import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.lorvifen.cnpcirons.foundation.LorvifenEditorPaths;
import net.lorvifen.cnpcirons.foundation.LorvifenGameEditorMod;
import net.lorvifen.cnpcirons.foundation.ServerJsonStorage;
import net.lorvifen.cnpcirons.foundation.api.ApplyBindingState;
import net.lorvifen.cnpcirons.foundation.api.ApplyBindingStateRegistry;
import net.lorvifen.cnpcirons.foundation.api.LorvifenEditorRegistry;
import net.lorvifen.cnpcirons.foundation.api.LorvifenRpgMakerApi;
import net.lorvifen.cnpcirons.foundation.api.EditorActionContext;
import net.lorvifen.cnpcirons.foundation.api.EditorActionRegistry;
import net.lorvifen.cnpcirons.foundation.api.EditorDescriptor;
import net.lorvifen.cnpcirons.foundation.api.ServerJsonDomain;
import net.lorvifen.cnpcirons.foundation.api.ServerJsonDomainRegistry;
import net.lorvifen.cnpcirons.foundation.api.npc.BattleworkActorSupport;
import net.lorvifen.cnpcirons.foundation.api.npc.NpcActorRegistry;
import net.lorvifen.cnpcirons.foundation.compat.DrmMinecraft;
import net.lorvifen.cnpcirons.platform.BattleworkNpcAccess;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

public final class CnpcIronsSpellBridgeMod {
    /**
     * Also used as the bracketed prefix on every line written by log.
     */
    public static final String MODID = "lorvifen_battleworks";
    public static final String DRM_EDITOR_MOB_EDITOR = "mob_editor";
    public static final String JSON_MOB_PROFILE = "mob_profile";
    public static final String DRM_EDITOR_BATTLEWORKS = "battleworks";
    public static final String JSON_BATTLEWORK = "battlework";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Startup continues even if migration fails; the IOException is logged with its message only.
     */
    public CnpcIronsSpellBridgeMod() {
        LorvifenRpgMakerApi.bootstrap();
        try {
            BattleworkFiles.migrateSettings(FabricLoader.getInstance().getConfigDir());
        } catch (IOException ignored) {
            log("Battleworks settings migration failed: " + ignored.getMessage());
        }
        MobEditorGlobalRules.load();
        // Mob profiles and Battlework documents are registered as separate domains that share the
        // same "mobs/patterns" folder. That is why the apply paths also check document content
        // (documentJson, isJsonObject) and not just the location.
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(
                JSON_MOB_PROFILE,
                "mobs/patterns",
                3,
                true));
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(
                JSON_BATTLEWORK,
                "mobs/patterns",
                3,
                true));
        LorvifenEditorRegistry.register(new EditorDescriptor(
                DRM_EDITOR_BATTLEWORKS,
                "Battleworks",
                410,
                false,
                "addon"));
        LorvifenEditorRegistry.register(new EditorDescriptor(
                "particle_maker",
                "Particle Maker",
                420,
                false,
                "addon",
                "visual"));
        LorvifenEditorRegistry.register(new EditorDescriptor(
                "battleworks_mob_preset",
                "Mob Presets",
                415,
                false));
        LorvifenEditorRegistry.register(new EditorDescriptor(
                "battleworks_tutorial",
                "Battleworks Guide",
                430,
                false));
        LorvifenEditorRegistry.register(new EditorDescriptor(
                DRM_EDITOR_MOB_EDITOR,
                "Mob Profile Editor",
                440,
                false,
                "addon"));
        // The Battlework apply and remove handlers are wired under the "battleworks" editor id,
        // the Mob Profile ones under the "mob_editor" id.
        EditorActionRegistry.register(DRM_EDITOR_BATTLEWORKS, "apply_battlework", CnpcIronsSpellBridgeMod::applyBattleworkAction);
        EditorActionRegistry.register(DRM_EDITOR_BATTLEWORKS, "remove_battlework", CnpcIronsSpellBridgeMod::removeBattleworkAction);
        EditorActionRegistry.register(DRM_EDITOR_MOB_EDITOR, "apply_mob_profile", CnpcIronsSpellBridgeMod::applyMobProfileAction);
        EditorActionRegistry.register(DRM_EDITOR_MOB_EDITOR, "remove_mob_profile", CnpcIronsSpellBridgeMod::removeMobProfileAction);
        // Always answers with a one-element list. When the NPC can't be resolved or has no
        // explicit Battlework, the entry is an inactive "battlework"/"combat" state. Otherwise it
        // is an active state carrying the battlework domain, the NPC's stored reference and the
        // runtime document's display name.
        ApplyBindingStateRegistry.register("lorvifen_battleworks:battlework", (player, entityId) -> {
            LivingEntity npc = findNpc(player, entityId);
            if (npc == null || !BattleworkStore.hasExplicit(npc)) {
                return List.of(ApplyBindingState.none("battlework", "combat"));
            }
            BattleworkDocument document = BattleworkStore.loadRuntime(npc);
            return List.of(new ApplyBindingState("battlework", "combat", true, JSON_BATTLEWORK,
                    BattleworkStore.reference(npc), document.displayName));
        });
        // MobActionRegistry is bootstrapped before the bridges that follow, which register their
        // actions through it. For example, BetterCombatNpcAnimationBridge calls
        // MobActionRegistry.register.
        NpcActorRegistry.bootstrap();
        MagicProviderRegistry.bootstrap();
        MobActionRegistry.bootstrap();
        BetterCombatNpcAnimationBridge.bootstrap();
        CombatModActionBridge.bootstrap();
        GenericCombatActionBridge.bootstrap();
        IronSpellProjectileDeflectBridge.bootstrap();
        log("loaded as Lorvifen's Battleworks. Design DRM NPC combat from the Battleworks editor.");
    }

    /**
     * The server root is configured first, ahead of the document migration that reads
     * LorvifenEditorPaths.editorRoot(). The defaults are installed only after migration has run or
     * failed.
     */
    public static void onServerAboutToStart(FabricEvents.ServerAboutToStartEvent event) {
        LorvifenGameEditorMod.configureServerRoot(event.getServer());
        NpcCombatData.reset();
        try {
            BattleworkFiles.migrateDocuments(LorvifenEditorPaths.editorRoot());
        } catch (IOException ignored) {
            log("Battleworks document migration failed: " + ignored.getMessage());
        }
        BattleworkDefaults.installServerDefault();
        ParticleDefaults.installServerDefault();
    }

    /**
     * A missing player or unsupported target, or a non-creative player, produces a chat message
     * and a plain return. Only failures after the path is read are thrown to the caller.
     */
    private static void applyMobProfileAction(EditorActionContext context) {
        ServerPlayer player = context == null ? null : context.player();
        LivingEntity npc = findNpc(player, context == null ? -1 : context.entityId());
        if (player == null || npc == null) {
            sendPlayerMessage(player, "BattleWorks: target is not a supported NPC.");
            return;
        }
        if (!canUseConfigurator(player)) {
            sendPlayerMessage(player, "BattleWorks: creative mode required.");
            return;
        }
        JsonObject payload = parseEditorPayload(context.payloadJson());
        // The payload's "path" value is trimmed, with "" when absent. It is then passed through
        // NpcCombatData.payloadPath and canonicalised before any validation.
        String sourcePath = BattleworkFiles.canonicalReference(NpcCombatData.payloadPath(payloadString(payload, "path", "")));
        try {
            if (!BattleworkFiles.documentPath(sourcePath)) {
                throw new IOException("Invalid Mob Profile path.");
            }
            String json = ServerJsonStorage.load(JSON_MOB_PROFILE, sourcePath);
            if (!isJsonObject(json)) {
                throw new IOException("Selected Mob Profile JSON is invalid.");
            }
            if (new JsonPrimitive(BattleworkDocument.SCHEMA).equals(JsonParser.parseString(json).getAsJsonObject().get("schema"))) {
                throw new IOException("Selected file is a Battlework document, not a Mob Profile.");
            }
            MobProfileDocument document = MobProfileDocument.fromJson(json);
            // A file without an "enabled" flag applies as enabled; an explicit
            // flag in the file is kept as written.
            if (!jsonHasTopLevelEnabled(json)) {
                document.enabled = true;
            }
            // Clamping runs after the enabled default is settled, so it sees the final document
            // state before it is applied to the NPC.
            document.clamp();
            MobProfileApplication.applyToNpc(npc, document, sourcePath, true);
            sendPlayerMessage(player, "BattleWorks: Mob Profile applied (" + document.profileId + ").");
        } catch (IOException | RuntimeException ex) {
            throw new IllegalArgumentException("BattleWorks: Mob Profile apply rejected: " + ex.getMessage(), ex);
        }
    }

    private static void removeMobProfileAction(EditorActionContext context) {
        ServerPlayer player = context == null ? null : context.player();
        LivingEntity npc = findNpc(player, context == null ? -1 : context.entityId());
        if (player == null || npc == null) {
            sendPlayerMessage(player, "BattleWorks: target is not a supported NPC.");
            return;
        }
        if (!canUseConfigurator(player)) {
            sendPlayerMessage(player, "BattleWorks: creative mode required.");
            return;
        }
        // Unlike apply, remove reads no payload and needs only a resolvable NPC and a creative
        // player.
        MobProfileStore.clear(npc);
        sendPlayerMessage(player, "BattleWorks: Mob Profile removed.");
    }

    /**
     * Follows the same checks and error wrapping as the Mob Profile apply. The loaded document is
     * applied without forcing an enabled flag.
     */
    private static void applyBattleworkAction(EditorActionContext context) {
        ServerPlayer player = context == null ? null : context.player();
        LivingEntity npc = findNpc(player, context == null ? -1 : context.entityId());
        if (player == null || npc == null) {
            sendPlayerMessage(player, "Battleworks: target is not a NPC.");
            return;
        }
        if (!canUseConfigurator(player)) {
            sendPlayerMessage(player, "Battleworks: creative mode required.");
            return;
        }
        JsonObject payload = parseEditorPayload(context.payloadJson());
        String sourcePath = BattleworkFiles.canonicalReference(NpcCombatData.payloadPath(payloadString(payload, "path", "")));
        try {
            if (!BattleworkFiles.documentPath(sourcePath)) throw new IOException("Invalid Battlework path.");
            String json = ServerJsonStorage.load(JSON_BATTLEWORK, sourcePath);
            // A file under the shared folder is rejected here unless BattleworkFiles recognises it
            // as a Battlework document, not merely valid JSON.
            if (!BattleworkFiles.documentJson(json)) throw new IOException("Selected file is not a Battlework document.");
            BattleworkDocument document = BattleworkDocument.fromJson(json);
            BattleworkApplication.applyToNpc(npc, document, sourcePath, true);
            sendPlayerMessage(player, "Battleworks: applied " + document.id + ".");
        } catch (IOException | RuntimeException ex) {
            throw new IllegalArgumentException("Battleworks: apply rejected: " + ex.getMessage(), ex);
        }
    }

    private static void removeBattleworkAction(EditorActionContext context) {
        ServerPlayer player = context == null ? null : context.player();
        LivingEntity npc = findNpc(player, context == null ? -1 : context.entityId());
        if (player == null || npc == null) {
            sendPlayerMessage(player, "Battleworks: target is not a NPC.");
            return;
        }
        if (!canUseConfigurator(player)) {
            sendPlayerMessage(player, "Battleworks: creative mode required.");
            return;
        }
        BattleworkStore.clear(npc);
        sendPlayerMessage(player, "Battleworks: combat work removed.");
    }

    /**
     * The entity is looked up by id in the player's own level. Any entity that isSupportedNpc
     * rejects comes back as null, as does any call with a null player.
     */
    private static LivingEntity findNpc(ServerPlayer player, int entityId) {
        if (player == null) return null;
        Entity entity = player.level().getEntity(entityId);
        return isSupportedNpc(entity) ? (LivingEntity) entity : null;
    }

    private static JsonObject parseEditorPayload(String payloadJson) {
        try {
            // A null or blank payload is parsed as "{}". Non-object JSON such as "[1]", or text
            // that fails to parse, also yields an empty object, so callers never receive null.
            JsonElement element = JsonParser.parseString(payloadJson == null || payloadJson.isBlank() ? "{}" : payloadJson);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ignored) {
            return new JsonObject();
        }
    }

    /**
     * Example: {"path":"  a/b.json "} gives "a/b.json". A missing key or JSON null gives the
     * fallback, as does a value that getAsString rejects, such as a nested object.
     */
    private static String payloadString(JsonObject payload, String name, String fallback) {
        if (payload == null || name == null || !payload.has(name)) return fallback;
        try {
            JsonElement element = payload.get(name);
            return element == null || element.isJsonNull() ? fallback : element.getAsString().trim();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean isJsonObject(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            return element != null && element.isJsonObject();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Whether the JSON is an object with a top-level "enabled" key.
     */
    private static boolean jsonHasTopLevelEnabled(String json) {
        // Malformed text answers false rather than throwing. In applyMobProfileAction the JSON has
        // already passed isJsonObject, so a false here means only that the key is absent.
        try {
            JsonElement element = JsonParser.parseString(json);
            return element != null && element.isJsonObject() && element.getAsJsonObject().has("enabled");
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static void sendPlayerMessage(ServerPlayer player, String message) {
        // With a null player the message is dropped, so the early "not a NPC" replies reach no one
        // when the context carried no player.
        if (player == null) return;
        DrmMinecraft.message(player, CnpcIronsText.literal(message), false);
    }

    /**
     * Returns true when the NPC's configuration asks for native attacks to be suppressed. An
     * explicit Battlework decides alone, and only while it is enabled. Without one, a managed Mob
     * Profile suppresses when its suppress flag is set or its basic attack is disabled. Anything
     * else returns false.
     */
    public static boolean onNativeMeleeAttempt(LivingEntity npc, LivingEntity target) {
        if (BattleworkStore.hasExplicit(npc)) {
            BattleworkDocument document = BattleworkStore.loadRuntime(npc);
            return document.enabled && document.combat.suppressNativeAttacks;
        }
        if (npc == null || !MobProfileStore.isManagedFast(npc)) return false;
        MobProfileDocument profile = MobProfileStore.loadRuntime(npc);
        return profile.combat.suppressNativeAttacks || !profile.combat.basicAttackEnabled;
    }

    /**
     * Ranged attacks use exactly the melee rule, so both can be changed in one place.
     */
    public static boolean onNativeRangedAttack(LivingEntity npc, LivingEntity target) {
        return onNativeMeleeAttempt(npc, target);
    }

    /**
     * Native mobs are accepted before the platform NPC access is consulted.
     */
    public static boolean isSupportedNpc(Entity entity) {
        if (BattleworkActorSupport.nativeMob(entity)) {
            return true;
        }
        return BattleworkNpcAccess.supports(entity);
    }

    public static boolean canUseConfigurator(Player player) {
        if (player == null) return false;
        // Creative status is read reflectively. A Boolean from isCreative decides at once. Failing
        // that, the abilities object's instabuild field decides, and any non-Boolean or missing
        // value counts as not creative.
        Object direct = callNoArg(player, "isCreative");
        if (direct instanceof Boolean b) return b;
        direct = callNoArg(player, "isCreative");
        if (direct instanceof Boolean b) return b;

        Object abilities = callNoArg(player, "getAbilities");
        if (abilities == null) abilities = callNoArg(player, "getAbilities");
        Object instabuild = readMember(abilities, "instabuild");
        if (instabuild == null) instabuild = readMember(abilities, "instabuild");
        return instabuild instanceof Boolean b && b;
    }

    public static void log(String message) {
        LOGGER.info("[{}] {}", MODID, message);
    }

    /**
     * Produces text such as "Zombie#42" from the runtime class's simple name and entity id, or
     * "null".
     */
    private static String entityDebug(Entity entity) {
        if (entity == null) return "null";
        return entity.getClass().getSimpleName() + "#" + entity.getId();
    }

    /**
     * Walks from the runtime class up through its superclasses, because getDeclaredMethod sees
     * only methods declared on that exact class. Any failure other than "not found", including an
     * exception thrown by the method itself, returns null. A method that returns null therefore
     * looks the same as one that is absent.
     */
    private static Object callNoArg(Object target, String methodName) {
        if (target == null || methodName == null || methodName.isBlank()) return null;
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Method method = ReflectionAccess.getDeclaredMethod(type, methodName);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (NoSuchMethodException ignored) {
                type = type.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Field counterpart of callNoArg. It searches declared fields up the superclass chain and
     * returns null for a null target, a blank name, a field not found anywhere, or any access
     * failure.
     */
    private static Object readMember(Object target, String fieldName) {
        if (target == null || fieldName == null || fieldName.isBlank()) return null;
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = ReflectionAccess.getDeclaredField(type, fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }
}
