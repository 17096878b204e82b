/*
 * Resolves and casts an NPC combat skill described by a Battlework action. It picks an id from
 * phase-specific and fallback candidates, rolls per-cast values such as shot count, spread and aim
 * offsets, and sends the cast down one of four paths. Those paths are the owned or script runtime,
 * a multi-shot directional loop, a legacy mob-action route for FALLBACK_IDS, or a single targeted
 * cast through NpcSkillService. Action options are validated as a small flat JSON object inside
 * the same try block, and any runtime or linkage error is returned as an ERROR result instead of
 * being thrown.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.MobActionContext;
import net.lorvifen.cnpcirons.MobActionDescriptor;
import net.lorvifen.cnpcirons.MobActionRegistry;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.api.skill.NpcSkillProvider;
import net.lorvifen.cnpcirons.foundation.api.skill.NpcSkillRegistry;
import net.lorvifen.cnpcirons.foundation.api.skill.NpcSkillResult;
import net.lorvifen.cnpcirons.foundation.skill.NpcSkillService;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class BattleworkSkillActions {
    /**
     * Ids that can run through MobActionRegistry when the skill registry has no definition for
     * them; both available and use check this list before taking the legacy route.
     */
    public static final List<String> FALLBACK_IDS = List.of(
            "mowziesmobs:ice_ball", "cataclysm:flame_strike"
    );
    private static final Gson GSON = new Gson();

    private BattleworkSkillActions() {}

    /**
     * All three must hold: the id is listed in FALLBACK_IDS, MobActionRegistry contains it, and
     * its descriptor is non-null and reports itself available.
     */
    public static boolean fallbackAvailable(String id) {
        MobActionDescriptor descriptor = MobActionRegistry.descriptor(id);
        return FALLBACK_IDS.contains(id) && MobActionRegistry.contains(id)
                && descriptor != null && descriptor.isAvailable();
    }

    /**
     * Returns string options unchanged, serialises any other object with Gson, and gives empty
     * text when no options are set; nothing is validated here.
     */
    public static String optionsText(BattleworkDocument.Action action) {
        Object options = action.params.get("options");
        return options == null ? "" : options instanceof String text ? text : GSON.toJson(options);
    }

    /**
     * Null or blank text yields an empty map. Non-string input is serialised to JSON first, so a
     * map and its JSON text are treated alike. Values are kept as text in JSON order, e.g.
     * {"power":3,"fast":true} gives power -> "3", fast -> "true".
     */
    public static Map<String, Object> fallbackOptions(Object options) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (options == null || options instanceof String text && text.isBlank()) {
            return result;
        }
        String source = options instanceof String text ? text : GSON.toJson(options);
        // The length limit is checked before parsing, so oversized text never reaches the parser.
        if (source.length() > 2048) {
            throw new IllegalArgumentException("Skill options exceed 2048 characters.");
        }
        JsonElement json;
        try {
            json = JsonParser.parseString(source);
        } catch (JsonParseException error) {
            throw new IllegalArgumentException("Skill options must be valid JSON.", error);
        }
        // Arrays, bare primitives and objects with more than 32 entries are all rejected with the
        // same message.
        if (!json.isJsonObject() || json.getAsJsonObject().size() > 32) {
            throw new IllegalArgumentException("Skill options must be a JSON object with at most 32 values.");
        }
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            // Nested objects, arrays and JSON null are not primitives, so any of them rejects the
            // whole options object.
            if (!entry.getValue().isJsonPrimitive()) {
                throw new IllegalArgumentException("Skill option values must be text, numbers or booleans.");
            }
            result.put(entry.getKey(), entry.getValue().getAsString());
        }
        return result;
    }

    /**
     * Casts with phase 1, which selects the Phase1 keys or the plain keys.
     */
    public static NpcSkillResult use(LivingEntity npc, LivingEntity target, BattleworkDocument.Action action) {
        return use(npc, target, action, 1);
    }

    /**
     * Ids are normalised first, and a blank id is never available. A fallback id without a
     * registry definition is judged only by the legacy registry; any other id needs a definition
     * plus a provider that passes safelyAvailable.
     */
    public static boolean available(String rawId) {
        String id = NpcSkillRegistry.normalizeSkillId(rawId);
        if (id.isBlank()) {
            return false;
        }
        if (FALLBACK_IDS.contains(id) && NpcSkillRegistry.definition(id) == null) {
            return fallbackAvailable(id);
        }
        NpcSkillProvider provider = NpcSkillRegistry.providerForSkill(id);
        return NpcSkillRegistry.definition(id) != null && provider != null
                && NpcSkillRegistry.safelyAvailable(provider);
    }

    /**
     * With castPolicy "script", an id counts if either the script spell bridge or the skill
     * registry can cast it; the default "catalog" policy only consults the registry.
     */
    public static boolean available(BattleworkDocument.Action action, String id) {
        return "script".equals(action.text("castPolicy", "catalog"))
                ? BattleworkScriptSpellBridge.available(id) || available(id)
                : available(id);
    }

    /**
     * use relies on this to choose useScriptDirection over the owned runtime's useDirection.
     */
    public static boolean scriptSpell(BattleworkDocument.Action action, String id) {
        return "script".equals(action.text("castPolicy", "catalog"))
                && BattleworkScriptSpellBridge.available(id);
    }

    public static NpcSkillResult use(LivingEntity npc, LivingEntity target, BattleworkDocument.Action action, int phase) {
        List<String> ids = skillIds(action, phase);
        // Takes the first available candidate; if none is available, the first candidate is still
        // attempted, and with no candidates the id is empty.
        String id = ids.stream().filter(value -> available(action, value)).findFirst().orElse(ids.isEmpty() ? "" : ids.get(0));
        boolean script = scriptSpell(action, id);
        try {
            // levelPhaseN overrides level, a phase below 1 reads the Phase1 key, and the result is
            // at least 1; e.g. level 0 with no phase key gives 1.
            int level = Math.max(1, action.integer("levelPhase" + Math.max(1, phase), action.integer("level", 1)));
            String mode = action.text("castMode", "target");
            // Both bounds fall back to count and are sorted, then clamped to 1..64; countMin 3
            // with countMax 1 rolls from 1 to 3 inclusive.
            int count = randomBetween(
                    phaseInt(action, "countMin", phase, action.integer("count", 1)),
                    phaseInt(action, "countMax", phase, action.integer("count", 1)),
                    1, 64);
            // Spread, yaw and pitch offsets are each rolled once per call, so every shot in the
            // loops below shares them; pitch is kept within -89..89 degrees.
            double spread = randomBetween(
                    phaseDouble(action, "spreadMinDegrees", phase, action.decimal("spreadDegrees", 0.0)),
                    phaseDouble(action, "spreadMaxDegrees", phase, action.decimal("spreadDegrees", 0.0)),
                    0.0, 360.0);
            double yawOffset = randomBetween(
                    phaseDouble(action, "yawOffsetMinDegrees", phase, action.decimal("yawOffsetDegrees", 0.0)),
                    phaseDouble(action, "yawOffsetMaxDegrees", phase, action.decimal("yawOffsetDegrees", 0.0)),
                    -360.0, 360.0);
            double pitchOffset = randomBetween(
                    phaseDouble(action, "pitchOffsetMinDegrees", phase, action.decimal("pitchOffsetDegrees", 0.0)),
                    phaseDouble(action, "pitchOffsetMaxDegrees", phase, action.decimal("pitchOffsetDegrees", 0.0)),
                    -89.0, 89.0);
            // Parsing here means malformed options fail every path through the catch block, even
            // the NpcSkillService calls that receive the raw options.
            Map<String, String> directOptions = stringOptions(action.params.get("options"));
            NpcSkillResult result = null;
            // The script-policy path runs when the id is a script spell or has a registry
            // definition. Each shot gets its own direction, and the loop returns the first failed
            // result immediately.
            if ("script".equals(action.text("castPolicy", "catalog"))
                    && (script || NpcSkillRegistry.definition(id) != null)) {
                for (int shot = 0; shot < count; shot++) {
                    Vec3 direction = castDirection(npc, target, mode, shot, count, spread,
                            action.integer("leadTicks", 0), action.decimal("aimHeight", 0.5), yawOffset, pitchOffset);
                    result = script
                            ? BattleworkOwnedSkillRuntime.useScriptDirection(npc, id, direction, level,
                            action.bool("forcePrecast", false))
                            : BattleworkOwnedSkillRuntime.useDirection(npc, id, direction, level, directOptions);
                    if (!result.success()) return result;
                }
                return result;
            }
            // Modes "radial", "spread" and "down" take this directional path even for a single
            // shot. The first shot goes through NpcSkillService with the raw options, and later
            // shots use the owned runtime with the lower-cased string options.
            if (count > 1 || "radial".equals(mode) || "spread".equals(mode) || "down".equals(mode)) {
                for (int shot = 0; shot < count; shot++) {
                    Vec3 direction = castDirection(npc, target, mode, shot, count, spread,
                            action.integer("leadTicks", 0), action.decimal("aimHeight", 0.5), yawOffset, pitchOffset);
                    result = shot == 0
                            ? NpcSkillService.useDirection(npc, id, direction.x(), direction.y(), direction.z(),
                            level, action.params.get("options"))
                            : BattleworkOwnedSkillRuntime.useDirection(npc, id, direction, level, directOptions);
                    if (!result.success()) return result;
                }
                return result == null
                        ? NpcSkillResult.failure(NpcSkillResult.Status.ERROR, id, "No cast was attempted.")
                        : result;
            }
            // The legacy route is used only for listed ids the skill registry does not define.
            // Checks run in order: mod availability, then a live caster in a server level on the
            // server's running thread that is a supported NPC, then a live target in the same
            // level.
            if (FALLBACK_IDS.contains(id) && NpcSkillRegistry.definition(id) == null) {
                if (!fallbackAvailable(id)) {
                    return NpcSkillResult.failure(NpcSkillResult.Status.PROVIDER_UNAVAILABLE, id,
                            "Required combat mod is unavailable.");
                }
                if (npc == null || !npc.isAlive() || !(npc.level() instanceof ServerLevel serverLevel)
                        || Thread.currentThread() != serverLevel.getServer().getRunningThread()
                        || !CnpcIronsSpellBridgeMod.isSupportedNpc(npc)) {
                    return NpcSkillResult.failure(NpcSkillResult.Status.INVALID_CASTER, id,
                            "A live server CustomNPC is required.");
                }
                if (target == null || !target.isAlive() || target.level() != npc.level()) {
                    return NpcSkillResult.failure(NpcSkillResult.Status.INVALID_TARGET, id,
                            "A live target in the same level is required.");
                }
                // Validated options are merged into a fresh legacy action before the descriptor
                // applies its defaults; the descriptor is non-null here because fallbackAvailable
                // already checked it.
                MobProfileDocument.MobAction legacy = MobProfileDocument.MobAction.simple(id);
                legacy.params.putAll(fallbackOptions(action.params.get("options")));
                MobActionRegistry.descriptor(id).applyDefaults(legacy);
                // The context carries an empty profile and the caster's current tick count.
                boolean success = MobActionRegistry.execute(new MobActionContext(npc, target,
                        MobProfileDocument.empty(), null, npc.tickCount), legacy);
                return success ? NpcSkillResult.success(id) : NpcSkillResult.failure(
                        NpcSkillResult.Status.ERROR, id, "Combat effect failed; see the Battleworks log.");
            }
            // Mode "self" makes the caster its own target; every other mode aims at the given
            // target.
            return NpcSkillService.use(npc, id, "self".equals(mode) ? npc : target, level,
                    action.params.get("options"));
        } catch (RuntimeException | LinkageError error) {
            return NpcSkillResult.failure(NpcSkillResult.Status.ERROR, id,
                    error.getClass().getSimpleName() + ": " + error.getMessage());
        }
    }

    /**
     * skillIdPhaseN overrides skillId. The phase fallback list replaces the general one whenever
     * its key is present, even with a null value. Ids are normalised, blanks are dropped and
     * duplicates keep their first position, e.g. skillId "a" with fallbacks ["a","b"] gives [a,
     * b].
     */
    public static List<String> skillIds(BattleworkDocument.Action action, int phase) {
        ArrayList<String> result = new ArrayList<>();
        String primary = NpcSkillRegistry.normalizeSkillId(action.text("skillIdPhase" + phase, action.text("skillId", "")));
        if (!primary.isBlank()) result.add(primary);
        Object raw = action.params.getOrDefault("fallbackSkillIdsPhase" + phase, action.params.get("fallbackSkillIds"));
        // A non-iterable value, such as a single string, adds no fallbacks.
        if (raw instanceof Iterable<?> values) {
            for (Object value : values) {
                String id = NpcSkillRegistry.normalizeSkillId(String.valueOf(value));
                if (!id.isBlank() && !result.contains(id)) result.add(id);
            }
        }
        return result;
    }

    /**
     * Always returns a unit vector. "down" points straight down. "radial" spaces shots evenly
     * around the horizontal circle, so count 4 gives (0,0,1), (-1,0,0), (0,0,-1) and (1,0,0).
     */
    private static Vec3 castDirection(LivingEntity npc, LivingEntity target, String mode,
                                          int shot, int count, double spread,
                                          int leadTicks, double aimHeight,
                                          double yawOffset, double pitchOffset) {
        if ("down".equals(mode)) return new Vec3(0.0, -1.0, 0.0);
        if ("radial".equals(mode)) {
            double angle = Math.PI * 2.0 * shot / Math.max(1, count);
            return new Vec3(-Math.sin(angle), 0.0, Math.cos(angle));
        }
        // Aims from the caster's feet x/z and eye height toward the target's point at aimHeight of
        // its box height, moved ahead by leadTicks of its current motion; without a target the
        // caster's view vector is used.
        Vec3 targetMotion = target == null ? new Vec3(0, 0, 0) : target.getDeltaMovement();
        Vec3 raw = target == null
                ? npc.getViewVector(1.0F)
                : new Vec3(
                target.getX() + targetMotion.x() * Math.max(0, leadTicks) - npc.getX(),
                target.getY() + target.getBbHeight() * aimHeight
                        + targetMotion.y() * Math.max(0, leadTicks) - npc.getEyeY(),
                target.getZ() + targetMotion.z() * Math.max(0, leadTicks) - npc.getZ()
        );
        // The length is floored at 1e-6, so a target at the caster's aim point does not cause
        // division by zero.
        double rawLength = Math.max(1.0e-6, Math.sqrt(raw.x() * raw.x()
                + raw.y() * raw.y() + raw.z() * raw.z()));
        Vec3 base = new Vec3(raw.x() / rawLength, raw.y() / rawLength, raw.z() / rawLength);
        // Shots are fanned evenly across the spread: count 3 with spread 30 gives offsets of -15,
        // 0 and 15 degrees.
        double offset = count <= 1 || spread <= 0.0 ? 0.0
                : -spread / 2.0 + spread * shot / Math.max(1, count - 1);
        // The base direction is converted to yaw and pitch, offsets are added, and the vector is
        // rebuilt; y is clamped before asin so rounding just past ±1 cannot produce NaN.
        double yaw = Math.atan2(-base.x(), base.z()) + Math.toRadians(yawOffset + offset);
        double pitch = Math.asin(Math.max(-1.0, Math.min(1.0, base.y())))
                + Math.toRadians(pitchOffset);
        double horizontal = Math.cos(pitch);
        return new Vec3(
                -Math.sin(yaw) * horizontal,
                Math.sin(pitch),
                Math.cos(yaw) * horizontal
        );
    }

    /**
     * Lookup order is keyPhaseN, then key, then the fallback, with phase raised to at least 1.
     */
    private static int phaseInt(BattleworkDocument.Action action, String key, int phase, int fallback) {
        return action.integer(key + "Phase" + Math.max(1, phase), action.integer(key, fallback));
    }

    private static double phaseDouble(BattleworkDocument.Action action, String key, int phase, double fallback) {
        return action.decimal(key + "Phase" + Math.max(1, phase), action.decimal(key, fallback));
    }

    /**
     * Bound order does not matter, the range is clamped into floor..ceiling and both ends are
     * inclusive; (5, 2, 1, 64) rolls 2 to 5, and bounds both above the ceiling give the ceiling.
     */
    private static int randomBetween(int minimum, int maximum, int floor, int ceiling) {
        int min = Math.max(floor, Math.min(ceiling, Math.min(minimum, maximum)));
        int max = Math.max(min, Math.min(ceiling, Math.max(minimum, maximum)));
        return min + (int) Math.floor(Math.random() * (max - min + 1));
    }

    /**
     * Unlike the int version, the upper bound is exclusive because Math.random() is below 1.
     */
    private static double randomBetween(double minimum, double maximum, double floor, double ceiling) {
        double min = Math.max(floor, Math.min(ceiling, Math.min(minimum, maximum)));
        double max = Math.max(min, Math.min(ceiling, Math.max(minimum, maximum)));
        return min + Math.random() * (max - min);
    }

    /**
     * Applies the same validation as fallbackOptions, then lower-cases keys; keys differing only
     * in case collapse to the last one. Map.copyOf returns an unmodifiable map with no guaranteed
     * iteration order.
     */
    private static Map<String, String> stringOptions(Object options) {
        Map<String, Object> parsed = fallbackOptions(options);
        Map<String, String> result = new LinkedHashMap<>();
        parsed.forEach((key, value) -> result.put(key.toLowerCase(Locale.ROOT), String.valueOf(value)));
        return Map.copyOf(result);
    }

}
