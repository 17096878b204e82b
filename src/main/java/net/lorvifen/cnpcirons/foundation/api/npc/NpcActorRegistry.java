/*
 * Resolves a living entity to an NpcActor by trying three providers in order. First comes the core
 * registry, whose actor and access are wrapped so that every call passes through DrmAccess. Next
 * come DNPC entities, only when DrmAccess is not available. Last come native mobs with an explicit
 * Battlework or managed profile. bootstrap() runs once and registers either the Battlework mob
 * hook or an ownership predicate with the DNPC side. The DNPC route answers only after that
 * predicate registration succeeded.
 */
package net.lorvifen.cnpcirons.foundation.api.npc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.lorvifen.cnpcirons.MobProfileStore;
import net.lorvifen.cnpcirons.battleworks.BattleworkStore;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMobDrm;
import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/**
 * Battleworks-side NPC lookup. An actor found through the core registry is wrapped into capability-scoped
 * access; DNPC entities use a local route when the core is absent.
 */
public final class NpcActorRegistry {
    private static final String DNPC_PROVIDER_ID = "lorvifen_npc:actor";
    private static final String CORE = "net.lorvifen.gameeditor.api.npc.NpcActorRegistry";

    /**
     * hooked makes bootstrap run once. hookReady records whether the DNPC ownership registration
     * returned an AutoCloseable, and it gates the DNPC route in find.
     */
    private static boolean hooked;
    private static boolean hookReady;

    private NpcActorRegistry() {
    }

    public static synchronized void bootstrap() {
        if (hooked) return;
        hooked = true;
        if (DrmAccess.available()) BattleworkMobDrm.register();
        else if (DrmAccess.type("net.lorvifen.npc.NpcAiOwnership") != null) {
            // The DNPC side gets a predicate that is true only for living entities whose current
            // lease owner is the combat owner id, as NpcActorControl.owned decides.
            var owner = (Predicate<Object>) entity -> entity instanceof LivingEntity living
                    && NpcActorControl.owned(living);
            hookReady = DrmAccess.call("net.lorvifen.npc.NpcAiOwnership", "register", owner) instanceof AutoCloseable;
        }
    }

    public static Optional<NpcActor> find(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        Object raw = DrmAccess.call(CORE, "find", entity);
        if (raw instanceof Optional<?> found && found.isPresent()) {
            Object actor = found.get();
            // access is fetched once per find, but every wrapper method calls into it again each
            // time, so results follow its current state.
            Object access = DrmAccess.on(actor, "access");
            return Optional.of(new NpcActor(
                    String.valueOf(DrmAccess.on(actor, "providerId")),
                    entity,
                    new NpcActorAccess() {
                        @Override
                        public Set<Capability> capabilities() {
                            Object values = DrmAccess.on(access, "capabilities");
                            Set<Capability> result = EnumSet.noneOf(Capability.class);
                            // Anything other than an Iterable yields no capabilities. Entries are
                            // matched to enum constants by their toString text.
                            if (values instanceof Iterable<?> rows) {
                                for (Object row : rows) {
                                    try {
                                        result.add(Capability.valueOf(row.toString()));
                                    } catch (IllegalArgumentException ignored) {
                                        // Unknown capabilities are skipped.
                                    }
                                }
                            }
                            return result;
                        }

                        @Override
                        public JsonObject settings() {
                            Object value = DrmAccess.on(access, "settings");
                            // Non-JSON results fall back to an empty object, matching the
                            // interface default.
                            return value instanceof JsonObject json ? json : new JsonObject();
                        }

                        @Override
                        public CompoundTag previewNbt() {
                            Object value = DrmAccess.on(access, "previewNbt");
                            return value instanceof CompoundTag tag ? tag : new CompoundTag();
                        }

                        @Override
                        public Runnable prepareSettings(JsonObject patch) {
                            Object action = DrmAccess.on(access, "prepareSettings", patch);
                            // Unlike the interface default, a missing action surfaces as
                            // IllegalStateException rather than UnsupportedOperationException.
                            if (action instanceof Runnable runnable) return runnable;
                            throw new IllegalStateException("Actor settings unavailable");
                        }

                        @Override
                        public Relation relationTo(LivingEntity other) {
                            Object value = DrmAccess.on(access, "relationTo", other);
                            // A null answer maps to NEUTRAL. Any other answer must spell a
                            // Relation constant name.
                            return value == null ? Relation.NEUTRAL : Relation.valueOf(value.toString());
                        }
                    }));
        }

        if (dnpc(entity)) {
            // With DrmAccess available, DNPC entities get no local actor, so only the core result
            // above counts.
            if (DrmAccess.available()) return Optional.empty();
            // Registers the ownership hook on first use. hookReady stays false if registration did
            // not return an AutoCloseable.
            bootstrap();
            if (!hookReady) return Optional.empty();
            return Optional.of(new NpcActor(DNPC_PROVIDER_ID, entity, new NpcActorAccess() {
                @Override public Set<Capability> capabilities() {
                    return Set.of(Capability.SETTINGS, Capability.RELATIONS, Capability.AI_CONTROL);
                }
                @Override public JsonObject settings() {
                    // Reads the entity's settings object and parses its JSON text, so each call
                    // returns a fresh JsonObject that the caller may mutate.
                    Object settings = DrmAccess.virtual(entity, entity.getClass(), "settings",
                            DrmAccess.type("net.lorvifen.npc.NpcSettings"), new Class<?>[0]);
                    Object json = DrmAccess.on(settings, "toJson");
                    return json == null ? new JsonObject() : JsonParser.parseString(json.toString()).getAsJsonObject();
                }
                @Override public Runnable prepareSettings(JsonObject patch) {
                    // Edits are refused while the entity reports an editor hold, before any
                    // merging or parsing.
                    if (DrmAccess.yes(DrmAccess.virtual(entity, entity.getClass(), "editorHeld", boolean.class,
                            new Class<?>[0])))
                        throw new IllegalStateException("npc_edit_session_active");
                    // Patch keys must already exist in the current settings, and nested objects
                    // merge key by key: {"a":{"b":1}} over {"a":{"b":0,"c":2}} gives
                    // {"a":{"b":1,"c":2}}.
                    JsonObject merged = settings();
                    merge(merged, patch);
                    Object settings = DrmAccess.call("net.lorvifen.npc.NpcSettings", "fromJson", merged.toString());
                    if (settings == null) throw new IllegalStateException("DNPC settings API unavailable");
                    // Validation already happened through fromJson, so the action only applies
                    // that snapshot. Changes made to the entity between prepare and run are
                    // overwritten by it.
                    return () -> DrmAccess.virtual(entity, entity.getClass(), "applySettings",
                            void.class, new Class<?>[]{settings.getClass()}, settings);
                }
                @Override public Relation relationTo(LivingEntity other) {
                    Object relation = DrmAccess.virtual(entity, entity.getClass(), "relationTo",
                            DrmAccess.type("net.lorvifen.npc.NpcRelations$Attitude"), new Class<?>[]{LivingEntity.class}, other);
                    return relation == null ? Relation.NEUTRAL : Relation.valueOf(relation.toString());
                }
            }));
        }

        // Vanilla or Battleworks mobs with an explicit or managed profile expose AI control only.
        if (BattleworkActorSupport.nativeMob(entity) && (BattleworkStore.hasExplicit(entity)
                || MobProfileStore.isManagedFast(entity))) {
            // This relation is FRIENDLY only for allies per isAlliedTo and never HOSTILE. Settings
            // and preview keep the empty defaults.
            return Optional.of(new NpcActor("lorvifen_battleworks:vanilla", entity, new NpcActorAccess() {
                @Override public Set<Capability> capabilities() { return Set.of(Capability.AI_CONTROL); }
                @Override public Relation relationTo(LivingEntity other) {
                    return other != null && entity.isAlliedTo(other) ? Relation.FRIENDLY : Relation.NEUTRAL;
                }
            }));
        }
        return Optional.empty();
    }

    /**
     * Throws on the first unknown key, possibly after earlier keys were already written into
     * target. Callers pass a fresh settings() copy, so a rejected patch leaves the entity
     * untouched.
     */
    private static void merge(JsonObject target, JsonObject patch) {
        for (Map.Entry<String, JsonElement> entry : patch.entrySet()) {
            if (!target.has(entry.getKey())) throw new IllegalArgumentException("npc_setting_unknown:" + entry.getKey());
            // Recurses only when both sides are objects. Any other pairing replaces the target
            // value with a deep copy, so target never aliases the patch.
            if (entry.getValue().isJsonObject() && target.get(entry.getKey()).isJsonObject())
                merge(target.getAsJsonObject(entry.getKey()), entry.getValue().getAsJsonObject());
            else target.add(entry.getKey(), entry.getValue().deepCopy());
        }
    }

    private static boolean dnpc(LivingEntity entity) {
        // The DNPC entity class is looked up by name on every call, and when it is absent nothing
        // is treated as DNPC.
        Class<?> type = DrmAccess.type("net.lorvifen.npc.LorvifenNpcEntity");
        return type != null && type.isInstance(entity);
    }
}
