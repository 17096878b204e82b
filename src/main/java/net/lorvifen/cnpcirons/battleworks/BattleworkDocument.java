/*
 * Defines the battlework document, a tree of combat rules, health phases, hitboxes, patterns made
 * of three timed stages, and a death sequence, stored as JSON through Gson. fromJson parses text
 * and sends old mob-profile JSON through fromLegacy; everything else is mapped onto these fields
 * and then clamped, and any runtime failure on the way yields empty(). clamp keeps the invariants:
 * it replaces nulls, copies lists, trims them to caps, pulls numbers into ranges and makes ids
 * unique within each list, calling each nested class's own clamp. toJson, validate and
 * toLegacyProfile all clamp first, so they change the instance they run on. toLegacyProfile and
 * fromLegacy convert to and from MobProfileDocument, mapping the three stages onto one absolute
 * tick timeline.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.NpcSpellConfig;

/** lorvifen.battleworks.v1 data contract plus legacy migration helpers. */
public final class BattleworkDocument {
    /**
     * clamp overwrites schema with this value on every pass, so whatever schema a loaded file
     * declared is replaced once it has been clamped or saved.
     */
    public static final String SCHEMA = "lorvifen.battleworks.v1";
    /**
     * Equals 524,288 characters; networkJson cuts longer strings to this length.
     */
    public static final int MAX_JSON_CHARS = 512 * 1024;
    /**
     * Cap on the pattern list, applied by clamp; entries past it are dropped from the end.
     */
    public static final int MAX_PATTERNS = 256;
    /**
     * Cap on the hitbox list, applied by clamp in the same way as the pattern cap.
     */
    public static final int MAX_HITBOXES = 256;
    /**
     * Cap on events in one stage and in the death sequence; both clamps drop the extra events from
     * the end.
     */
    public static final int MAX_EVENTS_PER_STAGE = 128;
    /**
     * Cap on actions in one timeline event, applied in TimelineEvent.clamp.
     */
    public static final int MAX_ACTIONS_PER_EVENT = 32;

    /**
     * One shared Gson for reading and writing; HTML escaping is off, so characters such as <, >
     * and = are written literally rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Optional editor-only authoring state. */
    public JsonObject authoring;
    /**
     * Because the class has an implicit no-argument constructor, Gson builds it through that
     * constructor, so these initializers serve as defaults for keys missing from the JSON; a key
     * written as null still leaves null, which clamp repairs.
     */
    public String schema = SCHEMA;
    public String id = "new_battlework";
    public String displayName = "New Battlework";
    public boolean enabled = true;
    public String description = "";

    /**
     * Each nested section starts as a fresh instance; if JSON sets one to null, clamp puts a new
     * default instance back.
     */
    public CombatRules combat = new CombatRules();
    public NpcCombatStats npcStats = new NpcCombatStats();
    public PatternManager manager = new PatternManager();
    /**
     * Capped at 16 entries by clamp, matching the 1 to 16 range of Phase.index.
     */
    public List<Phase> phases = new ArrayList<>();
    public List<Hitbox> hitboxes = new ArrayList<>();
    /**
     * Capped at 128 entries by clamp, after null entries are removed.
     */
    public List<BattleworkParticleEffect> particleEffects = new ArrayList<>();
    public List<Pattern> patterns = new ArrayList<>();
    public DeathSequence death = new DeathSequence();
    /** Optional NPC model snapshot. */
    public JsonObject drmNpcModel;
    /** Preview-only NPC model. */
    public JsonObject previewNpcModel;
    /** Preview-only texture identity. */
    public String previewTexture;

    /**
     * Builds the fallback document: ensureDefaults(false) adds only the two default phases, so it
     * has no hitboxes or patterns. Every failed or blank parse in fromJson returns this.
     */
    public static BattleworkDocument empty() {
        BattleworkDocument value = new BattleworkDocument();
        value.ensureDefaults(false);
        value.clamp();
        return value;
    }

    public static BattleworkDocument defaults() {
        return BattleworkDefaults.document();
    }

    /**
     * Same as empty() but with its own id and name and with ensureDefaults(true), so it also gets
     * the "slash" sweep hitbox and the "basic_slash" pattern that uses it.
     */
    static BattleworkDocument programmaticDefaults() {
        BattleworkDocument value = new BattleworkDocument();
        value.id = "battlework_default";
        value.displayName = "Battleworks Default";
        value.ensureDefaults(true);
        value.clamp();
        return value;
    }

    /**
     * Null and blank input, non-object JSON and any RuntimeException during parsing, legacy
     * conversion or clamping all yield empty(); the length limit of networkJson is not applied
     * here.
     */
    public static BattleworkDocument fromJson(String json) {
        String safeJson = json == null ? "" : json;
        if (safeJson.isBlank()) return empty();
        try {
            JsonElement parsed = JsonParser.parseString(safeJson);
            // JsonParser turns the text "null" into a JSON null element, not a Java null, so
            // isJsonObject is what rejects it along with arrays and bare values.
            if (parsed == null || !parsed.isJsonObject()) return empty();
            JsonObject object = parsed.getAsJsonObject();
            // A top-level profileId key, or a schema equal to the legacy id, marks an old mob
            // profile; the original string is then parsed again by MobProfileDocument rather than
            // by Gson. text returns "" for a missing or non-string schema, so this check cannot
            // throw.
            if (object.has("profileId") || "drm.mob_profile.v1".equals(text(object, "schema"))) {
                return fromLegacy(MobProfileDocument.fromJson(safeJson));
            }
            // Gson fills fields by name and skips JSON keys that match no field.
            BattleworkDocument value = GSON.fromJson(object, BattleworkDocument.class);
            if (value == null) return empty();
            // Deserialized values can be out of range, null or duplicated; clamp repairs them
            // before the document is returned.
            value.clamp();
            return value;
        } catch (RuntimeException ignored) {
            return empty();
        }
    }

    /**
     * Clamps this instance before writing, so serializing also normalizes the live object.
     */
    public String toJson() {
        clamp();
        return GSON.toJson(this);
    }

    /**
     * Deep copy by a JSON round trip. The written JSON always carries the current schema and never
     * a profileId key, so the re-parse never takes the legacy path; the copy comes back clamped.
     */
    public BattleworkDocument copy() {
        return fromJson(toJson());
    }

    public void clamp() {
        // Sections are replaced or copied before their own clamp runs, so each nested clamp can
        // assume a non-null receiver and a mutable list.
        schema = SCHEMA;
        id = cleanId(id, "new_battlework");
        displayName = cleanText(displayName, "New Battlework", 96);
        description = cleanText(description, "", 1024);
        // A texture that is blank after trimming becomes null rather than an empty string, so null
        // is the one "no preview texture" state.
        if (previewTexture != null) {
            previewTexture = cleanText(previewTexture, "", 512);
            if (previewTexture.isBlank()) previewTexture = null;
        }
        combat = combat == null ? new CombatRules() : combat;
        npcStats = npcStats == null ? new NpcCombatStats() : npcStats;
        manager = manager == null ? new PatternManager() : manager;
        death = death == null ? new DeathSequence() : death;
        // mutable always copies, so lists that cannot be resized, such as those from List.of, can
        // be trimmed, and lists shared with a caller are detached.
        phases = mutable(phases);
        hitboxes = mutable(hitboxes);
        particleEffects = mutable(particleEffects);
        // For particle effects nulls go before the cap, so 128 real entries survive; the other
        // three lists below are trimmed first, so nulls among their first entries count toward the
        // cap.
        particleEffects.removeIf(Objects::isNull);
        trim(particleEffects, 128);
        for (BattleworkParticleEffect value : particleEffects) value.clamp();
        // BattleworkParticleEffect is reached through its id field by lambdas, since it has no
        // id()/setId pair here; duplicates are renamed with numbered suffixes.
        normalizeUniqueIds(particleEffects, value -> value.id, (value, unique) -> value.id = unique, "particle_effect");
        patterns = mutable(patterns);
        combat.clamp();
        npcStats.clamp();
        manager.clamp();
        death.clamp();
        // Phases keep the first 16, hitboxes the first 256, patterns the first 256, counted before
        // nulls are removed.
        trim(phases, 16);
        trim(hitboxes, MAX_HITBOXES);
        trim(patterns, MAX_PATTERNS);
        phases.removeIf(Objects::isNull);
        hitboxes.removeIf(Objects::isNull);
        patterns.removeIf(Objects::isNull);
        // Element clamps run before id normalization and already give every element a non-blank
        // id, so normalizeUniqueIds mainly renames duplicates: two patterns both left with
        // "pattern" become "pattern" and "pattern_2".
        for (Phase value : phases) value.clamp();
        for (Hitbox value : hitboxes) value.clamp();
        for (Pattern value : patterns) value.clamp();
        normalizeUniqueIds(phases, Phase::id, Phase::setId, "phase");
        normalizeUniqueIds(hitboxes, Hitbox::id, Hitbox::setId, "hitbox");
        normalizeUniqueIds(patterns, Pattern::id, Pattern::setId, "pattern");
    }

    /**
     * Clamps first so the validator only sees normalized data; this mutates the document.
     */
    public BattleworkValidation validate() {
        clamp();
        return BattleworkValidator.validate(this);
    }

    /** Validates the already clamped runtime copy without clamping it again. */
    public boolean isRuntimeValid() {
        // No clamp runs here, so the caller must pass a document that has already been clamped;
        // otherwise null lists or fields could reach the validator.
        return !BattleworkValidator.validate(this).hasErrors();
    }

    /**
     * The query is cleaned the same way stored ids are, so "Basic Slash" finds "basic_slash".
     * After clamp no id is blank, so a blank query returns null.
     */
    public Pattern findPattern(String patternId) {
        String clean = cleanId(patternId, "");
        for (Pattern value : patterns) if (value != null && value.id.equals(clean)) return value;
        return null;
    }

    /**
     * Same lookup rule as findPattern, over the hitbox list.
     */
    public Hitbox findHitbox(String hitboxId) {
        String clean = cleanId(hitboxId, "");
        for (Hitbox value : hitboxes) if (value != null && value.id.equals(clean)) return value;
        return null;
    }

    /**
     * Returns the highest index among enabled phases whose threshold is at or above the health
     * ratio, never below the latched phase or 1. With the defaults (1 at 1.0, 2 at 0.58): ratio
     * 0.6 and latch 1 give 1; ratio 0.5 gives 2; healing to 0.9 with latch 2 still gives 2. List
     * order does not matter.
     */
    public int phaseFor(double healthRatio, int latchedPhase) {
        int result = Math.max(1, latchedPhase);
        for (Phase value : phases) {
            if (value != null && value.enabled && healthRatio <= value.enterAtHealthRatio) {
                result = Math.max(result, value.index);
            }
        }
        return result;
    }

    /**
     * Clamps this document, then copies only the fields the legacy format can hold into a fresh
     * MobProfileDocument.
     */
    public MobProfileDocument toLegacyProfile() {
        clamp();
        MobProfileDocument profile = MobProfileDocument.empty();
        profile.schema = "drm.mob_profile.v1";
        profile.profileId = id;
        profile.displayName = displayName;
        profile.enabled = enabled;
        // The model tree is deep copied so the legacy profile and this document never share the
        // same JsonObject.
        profile.drmNpcModel = drmNpcModel == null ? null : drmNpcModel.deepCopy();

        profile.combat.suppressNativeAttacks = combat.suppressNativeAttacks;
        // Native basic attacks are on exactly when native attacks are not suppressed; the aggro
        // range reuses the scan range.
        profile.combat.basicAttackEnabled = !combat.suppressNativeAttacks;
        profile.combat.aggroRange = combat.targeting.scanRange;
        profile.targeting.scanWhenNoTarget = combat.targeting.scanWhenNoTarget;
        profile.targeting.scanRange = combat.targeting.scanRange;
        profile.targeting.lineOfSight = combat.targeting.requireLineOfSight;
        profile.targeting.awarenessFovDegrees = combat.targeting.fovDegrees;

        // The legacy flow always picks patterns by weighted random; of the manager settings only
        // the global cooldown and the repeat rule carry over.
        profile.patternFlow.mode = "weighted_random";
        profile.patternFlow.avoidImmediateRepeat = manager.avoidImmediateRepeat;
        profile.patternFlow.globalCooldownTicks = manager.globalCooldownTicks;

        // Clears whatever MobProfileDocument.empty() put there before copying each hitbox field by
        // field; the arc angles map onto the H/V names and lockedTargetOnly is not carried.
        profile.hitboxes.clear();
        for (Hitbox source : hitboxes) {
            MobProfileDocument.HitboxDefinition target = new MobProfileDocument.HitboxDefinition();
            target.id = source.id;
            target.name = source.name;
            target.shape = source.shape;
            target.attackDamage = source.damage;
            target.radius = source.radius;
            target.width = source.width;
            target.height = source.height;
            target.depth = source.depth;
            target.thickness = source.thickness;
            target.yaw = source.yaw;
            target.pitch = source.pitch;
            target.offsetX = source.offsetX;
            target.offsetY = source.offsetY;
            target.offsetZ = source.offsetZ;
            target.sweepSteps = source.sweepSteps;
            target.arcStartH = source.arcStartYaw;
            target.arcStartV = source.arcStartPitch;
            target.arcEndH = source.arcEndYaw;
            target.arcEndV = source.arcEndPitch;
            target.effectId = source.effectId;
            target.effectAmplifier = source.effectAmplifier;
            target.effectDurationTicks = source.effectDurationTicks;
            target.effectShowParticles = source.effectShowParticles;
            target.effectAmbient = source.effectAmbient;
            // Points are rebuilt as legacy vectors after the target's own list is cleared.
            target.points.clear();
            for (Point point : source.points) {
                target.points.add(new MobProfileDocument.Vec3Def(point.x, point.y, point.z));
            }
            profile.hitboxes.add(target);
        }

        profile.patterns.clear();
        for (Pattern source : patterns) {
            MobProfileDocument.MobPattern target = new MobProfileDocument.MobPattern();
            target.id = source.id;
            target.name = source.name;
            // Any trigger type other than "manager" counts as passive, and passive patterns are
            // written disabled.
            target.enabled = source.enabled && !source.trigger.passive();
            // Stage ticks are flattened into one duration; totalTicks is already at least 1, so
            // the max is a second floor.
            target.durationTicks = Math.max(1, source.totalTicks());
            target.cooldownTicks = source.cooldownTicks;
            // Every legacy pattern gets a 100% chance; selection odds come only from weight.
            target.chancePercent = 100;
            // Weight is the rounded base score, never under 1: base 0 rounds 0.01 to 0 and is
            // raised to 1, base 2.5 rounds to 3, base 10.4 rounds to 10.
            target.weight = Math.max(1, (int) Math.round(Math.max(0.01, source.score.base)));
            target.priority = source.priority;
            target.range = source.maxDistance;
            // Only the first combo survives, as nextPatternId; its chance, delay and conditions
            // are lost, and later combos are dropped.
            target.nextPatternId = source.combos.isEmpty() ? "" : source.combos.get(0).patternId;
            target.tags = new ArrayList<>(source.tags);
            target.conditions.clear();
            // The pattern's distance window becomes a single "distance" condition holding both
            // bounds.
            MobProfileDocument.MobCondition distance = new MobProfileDocument.MobCondition();
            distance.type = "distance";
            distance.min = source.minDistance;
            distance.max = source.maxDistance;
            target.conditions.add(distance);

            target.events.clear();
            // Stages are laid end to end on one timeline: windup events start at 0, action events
            // at the windup length, recovery events after both. With windup 8 and action 12, a
            // recovery event at tick 3 lands at tick 23.
            appendLegacyStage(target, source.windup, 0, source);
            appendLegacyStage(target, source.action, source.windup.ticks, source);
            appendLegacyStage(target, source.recovery, source.windup.ticks + source.action.ticks, source);
            profile.patterns.add(target);
        }

        // All patterns go into one flow named "main", each step using the same enabled rule and
        // weight formula as the pattern itself.
        profile.patternManager.flows.clear();
        MobProfileDocument.PatternFlowPlan flow = new MobProfileDocument.PatternFlowPlan();
        flow.id = "main";
        flow.name = "Battleworks";
        flow.mode = "weighted_random";
        flow.globalCooldownTicks = manager.globalCooldownTicks;
        flow.avoidImmediateRepeat = manager.avoidImmediateRepeat;
        flow.steps.clear();
        for (Pattern pattern : patterns) {
            MobProfileDocument.PatternStep step = new MobProfileDocument.PatternStep();
            step.patternId = pattern.id;
            step.enabled = pattern.enabled && !pattern.trigger.passive();
            step.weight = Math.max(1, (int) Math.round(Math.max(0.01, pattern.score.base)));
            step.priority = pattern.priority;
            step.cooldownTicks = pattern.cooldownTicks;
            flow.steps.add(step);
        }
        profile.patternManager.activeFlowId = flow.id;
        profile.patternManager.flows.add(flow);
        // Only the death sequence's enabled flag is carried; its duration and events are not.
        profile.afterActions.enabled = death.enabled;
        // The legacy clamp normalizes the assembled profile before it is returned.
        profile.clamp();
        return profile;
    }

    /**
     * Works on a clamped copy, so the caller's profile is never modified; a null source converts
     * as an empty legacy profile.
     */
    public static BattleworkDocument fromLegacy(MobProfileDocument source) {
        MobProfileDocument legacy = source == null ? MobProfileDocument.empty() : source.copy();
        legacy.clamp();
        BattleworkDocument document = new BattleworkDocument();
        document.id = legacy.profileId;
        document.displayName = legacy.displayName;
        document.enabled = legacy.enabled;
        document.drmNpcModel = legacy.drmNpcModelSnapshot();

        document.combat.suppressNativeAttacks = legacy.combat.suppressNativeAttacks;
        document.combat.targeting.scanWhenNoTarget = legacy.targeting.scanWhenNoTarget;
        document.combat.targeting.scanRange = legacy.targeting.scanRange;
        document.combat.targeting.requireLineOfSight = legacy.targeting.lineOfSight;
        document.combat.targeting.fovDegrees = legacy.targeting.awarenessFovDegrees;
        document.manager.globalCooldownTicks = legacy.patternFlow.globalCooldownTicks;
        document.manager.avoidImmediateRepeat = legacy.patternFlow.avoidImmediateRepeat;

        // Copies each legacy hitbox field by field, the reverse of the mapping in toLegacyProfile.
        document.hitboxes.clear();
        for (MobProfileDocument.HitboxDefinition sourceHitbox : legacy.hitboxes) {
            Hitbox hitbox = new Hitbox();
            hitbox.id = sourceHitbox.id;
            hitbox.name = sourceHitbox.name;
            hitbox.shape = sourceHitbox.shape;
            hitbox.damage = sourceHitbox.attackDamage;
            hitbox.radius = sourceHitbox.radius;
            hitbox.width = sourceHitbox.width;
            hitbox.height = sourceHitbox.height;
            hitbox.depth = sourceHitbox.depth;
            hitbox.thickness = sourceHitbox.thickness;
            hitbox.yaw = sourceHitbox.yaw;
            hitbox.pitch = sourceHitbox.pitch;
            hitbox.offsetX = sourceHitbox.offsetX;
            hitbox.offsetY = sourceHitbox.offsetY;
            hitbox.offsetZ = sourceHitbox.offsetZ;
            hitbox.sweepSteps = sourceHitbox.sweepSteps;
            hitbox.arcStartYaw = sourceHitbox.arcStartH;
            hitbox.arcStartPitch = sourceHitbox.arcStartV;
            hitbox.arcEndYaw = sourceHitbox.arcEndH;
            hitbox.arcEndPitch = sourceHitbox.arcEndV;
            hitbox.effectId = sourceHitbox.effectId;
            hitbox.effectAmplifier = sourceHitbox.effectAmplifier;
            hitbox.effectDurationTicks = sourceHitbox.effectDurationTicks;
            hitbox.effectShowParticles = sourceHitbox.effectShowParticles;
            hitbox.effectAmbient = sourceHitbox.effectAmbient;
            for (MobProfileDocument.Vec3Def point : sourceHitbox.points) {
                hitbox.points.add(new Point(point.x, point.y, point.z));
            }
            document.hitboxes.add(hitbox);
        }

        document.patterns.clear();
        // A legacy pattern has no stages, so its whole duration becomes the action stage with
        // zero-tick windup and recovery, and all its events go into that action stage.
        for (MobProfileDocument.MobPattern sourcePattern : legacy.patterns) {
            Pattern pattern = new Pattern();
            pattern.id = sourcePattern.id;
            pattern.name = sourcePattern.name;
            pattern.enabled = sourcePattern.enabled;
            pattern.cooldownTicks = sourcePattern.cooldownTicks;
            pattern.priority = sourcePattern.priority;
            pattern.maxDistance = sourcePattern.range;
            pattern.windup.ticks = 0;
            pattern.action.ticks = Math.max(1, sourcePattern.durationTicks);
            pattern.recovery.ticks = 0;
            // The legacy weight becomes the base score with a floor of 1.0, so weight 0 still
            // scores 1.
            pattern.score.base = Math.max(1.0D, sourcePattern.weight);
            pattern.tags = new ArrayList<>(sourcePattern.tags);
            if (sourcePattern.nextPatternId != null && !sourcePattern.nextPatternId.isBlank()) {
                // A non-blank next pattern becomes one combo that always fires with no delay.
                pattern.combos.add(new Combo(sourcePattern.nextPatternId, 100.0D, 0));
            }
            for (MobProfileDocument.MobEvent sourceEvent : sourcePattern.events) {
                TimelineEvent event = new TimelineEvent();
                event.id = sourceEvent.id;
                event.at = Math.max(0, sourceEvent.timeTicks);
                event.interval = Math.max(0, sourceEvent.repeatEveryTicks);
                // Count is how many times the event fires: interval 5 over a repeat span of 20
                // gives 20/5+1 = 5 (ticks 0, 5, 10, 15, 20); a span of 22 also gives 5 through
                // integer division. With no interval the event fires once.
                event.count = event.interval > 0 ? Math.max(1, sourceEvent.repeatDurationTicks / event.interval + 1) : 1;
                for (MobProfileDocument.MobAction sourceAction : sourceEvent.actions) {
                    Action action = new Action();
                    // Only the three mapped legacy types become native action types; all others
                    // are kept, trimmed and lowercased.
                    action.type = legacyActionType(sourceAction.type);
                    action.params = sourceAction.params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(sourceAction.params);
                    // Checked against the raw legacy type. A missing skillId is taken from the
                    // action's spellId, or from the profile's primary spell when that is blank
                    // too, and the spell level fills a missing level.
                    if ("irons_spellbooks:cast_spell".equals(sourceAction.type)) {
                        NpcSpellConfig spell = legacy.primarySpellConfig();
                        if (action.text("skillId", "").isBlank()) {
                            action.params.put("skillId", action.text("spellId", spell.spellId));
                        }
                        action.params.putIfAbsent("level", spell.level);
                    }
                    // putIfAbsent also replaces a key mapped to null, so the action always ends
                    // with a hitboxId, "" when the source had none.
                    if ("drm:hitbox_attack".equals(sourceAction.type)) {
                        Object hitboxId = sourceAction.params == null ? null : sourceAction.params.get("hitboxId");
                        action.params.putIfAbsent("hitboxId", hitboxId == null ? "" : String.valueOf(hitboxId));
                    }
                    event.actions.add(action);
                }
                pattern.action.events.add(event);
            }
            document.patterns.add(pattern);
        }
        document.death.enabled = legacy.afterActions.enabled;
        // The starter hitbox and pattern are added only when the legacy profile had no patterns;
        // default phases are added because a new document starts with none.
        document.ensureDefaults(document.patterns.isEmpty());
        // Clamping last renames duplicate ids and pulls copied legacy values into this format's
        // ranges.
        document.clamp();
        return document;
    }

    /**
     * Fills only lists that are empty, never touching existing entries. The two default phases
     * switch to phase 2 once health drops to 58% or below.
     */
    public void ensureDefaults(boolean includeStarterPattern) {
        if (phases == null) phases = new ArrayList<>();
        if (hitboxes == null) hitboxes = new ArrayList<>();
        if (patterns == null) patterns = new ArrayList<>();
        if (phases.isEmpty()) {
            phases.add(new Phase(1, "phase_1", "Phase 1", 1.0D, ""));
            phases.add(new Phase(2, "phase_2", "Phase 2", 0.58D, ""));
        }
        // The starter hitbox is a sweep dealing 6 damage, with every other field at the class
        // default.
        if (includeStarterPattern && hitboxes.isEmpty()) {
            Hitbox hitbox = new Hitbox();
            hitbox.id = "slash";
            hitbox.name = "Slash";
            hitbox.shape = "sweep";
            hitbox.damage = 6.0D;
            hitboxes.add(hitbox);
        }
        // The starter pattern is for 0 to 4 blocks: 8 windup ticks facing the target with an
        // end_rod telegraph, a 12-tick action that holds position and hits with "slash" at tick 5,
        // then 10 recovery ticks.
        if (includeStarterPattern && patterns.isEmpty()) {
            Pattern pattern = new Pattern();
            pattern.id = "basic_slash";
            pattern.name = "Basic Slash";
            pattern.role = "melee";
            pattern.minDistance = 0.0D;
            pattern.maxDistance = 4.0D;
            pattern.windup.ticks = 8;
            pattern.windup.faceTarget = true;
            pattern.windup.telegraph.particle = "minecraft:end_rod";
            pattern.action.ticks = 12;
            pattern.action.movement.type = "hold";
            pattern.action.animation.provider = "drm_behavior";
            pattern.action.animation.id = "attack";
            TimelineEvent hit = new TimelineEvent();
            hit.id = "hit";
            hit.at = 5;
            Action action = new Action();
            action.type = Action.HITBOX;
            action.params.put("hitboxId", "slash");
            hit.actions.add(action);
            pattern.action.events.add(hit);
            pattern.recovery.ticks = 10;
            patterns.add(pattern);
        }
    }

    /**
     * Writes one stage into the legacy event list, shifted by the stage's start tick: first
     * synthesized face, hold and animation events at the stage start, then the stage's own events
     * at offset plus their tick.
     */
    private static void appendLegacyStage(MobProfileDocument.MobPattern target, Stage stage, int offset, Pattern sourcePattern) {
        if (stage == null) return;
        if (stage.faceTarget) {
            // Synthesized ids include the offset, so the face events of stages starting at
            // different ticks get different ids such as "face_0" and "face_8".
            MobProfileDocument.MobEvent event = legacyEvent("face_" + offset, offset);
            event.actions.add(MobProfileDocument.MobAction.simple("drm:face_target"));
            target.events.add(event);
        }
        // Either a "hold" movement type or the stopHorizontal flag produces a hold-position event.
        if ("hold".equals(stage.movement.type) || stage.stopHorizontal) {
            MobProfileDocument.MobEvent event = legacyEvent("hold_" + offset, offset);
            event.actions.add(MobProfileDocument.MobAction.simple("drm:hold_position"));
            target.events.add(event);
        }
        // Only configured animations from the drm_behavior or better_combat providers produce a
        // legacy event; any other provider produces none.
        if (stage.animation != null
                && BattleworkAnimationPolicy.isConfigured(stage.animation)
                && ("drm_behavior".equals(stage.animation.provider)
                || "better_combat".equals(stage.animation.provider))) {
            MobProfileDocument.MobEvent event = legacyEvent("animation_" + offset, offset);
            MobProfileDocument.MobAction action;
            if ("better_combat".equals(stage.animation.provider)) {
                action = MobProfileDocument.MobAction.simple("bettercombat:play_animation");
                action.put("animation", stage.animation.id);
                // Duration is the stage length, raised to 1 so a zero-tick stage still plays for a
                // tick.
                action.put("durationTicks", Math.max(1, stage.ticks));
                action.put("speedMultiplier", stage.animation.speed);
                action.put("fadeTicks", stage.animation.fadeTicks);
            } else {
                action = MobProfileDocument.MobAction.simple("drm:play_model_behavior");
                action.put("behavior", stage.animation.id);
                action.put("durationTicks", Math.max(1, stage.ticks));
            }
            event.actions.add(action);
            target.events.add(event);
        }
        for (TimelineEvent source : stage.events) {
            MobProfileDocument.MobEvent event = legacyEvent(source.id, offset + source.at);
            event.repeatEveryTicks = source.interval;
            // Inverse of the count rule in fromLegacy: interval 5 and count 5 give a span of 20,
            // which converts back to count 5.
            event.repeatDurationTicks = source.interval <= 0 ? 0 : source.interval * Math.max(0, source.count - 1);
            for (Action sourceAction : source.actions) {
                event.actions.add(sourceAction.toLegacy());
            }
            target.events.add(event);
        }
    }

    /**
     * Builds an empty event at a non-negative tick whose label repeats the cleaned id; a blank id
     * becomes "event".
     */
    private static MobProfileDocument.MobEvent legacyEvent(String id, int tick) {
        MobProfileDocument.MobEvent event = new MobProfileDocument.MobEvent();
        event.id = cleanId(id, "event");
        event.label = event.id;
        event.timeTicks = Math.max(0, tick);
        event.actions.clear();
        return event;
    }

    /**
     * The three mapped ids become native action types; other types pass through trimmed and
     * lowercased, so "drm:face_target" stays as it is rather than becoming FACE_TARGET.
     */
    private static String legacyActionType(String type) {
        String clean = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        if ("drm:hitbox_attack".equals(clean)) return Action.HITBOX;
        if ("bettercombat:play_animation".equals(clean)) return Action.ANIMATION;
        if ("irons_spellbooks:cast_spell".equals(clean)) return Action.SKILL;
        return clean;
    }

    /**
     * Cuts strings longer than MAX_JSON_CHARS; a cut string is usually no longer valid JSON, and
     * fromJson then falls back to empty().
     */
    public static String networkJson(String json) {
        String clean = json == null ? "" : json;
        return clean.length() <= MAX_JSON_CHARS ? clean : clean.substring(0, MAX_JSON_CHARS);
    }

    /**
     * Returns "" when the object is null, the key is missing, or the value cannot be read as a
     * string, such as an object, array or JSON null.
     */
    private static String text(JsonObject object, String key) {
        try {
            return object != null && object.has(key) ? object.get(key).getAsString() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Lowercases and replaces every character outside a-z, 0-9 and _ . : / - with an underscore,
     * then collapses runs of underscores. "  My Boss!! " becomes "my_boss_". The result is cut to
     * 96 characters, and only an empty result falls back.
     */
    static String cleanId(String value, String fallback) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:/-]", "_");
        while (clean.contains("__")) clean = clean.replace("__", "_");
        if (clean.length() > 96) clean = clean.substring(0, 96);
        return clean.isBlank() ? fallback : clean;
    }

    /**
     * Trims, uses the fallback when blank, and cuts the result, fallback included, to max
     * characters.
     */
    private static String cleanText(String value, String fallback, int max) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) clean = fallback;
        return clean.length() <= max ? clean : clean.substring(0, max);
    }

    /**
     * NaN and infinities become the fallback, then the value is held to [min, max]; the fallback
     * is clamped too, so finite(NaN, 32, 40, 128) returns 40.
     */
    private static double finite(double value, double fallback, double min, double max) {
        double clean = Double.isFinite(value) ? value : fallback;
        return Math.max(min, Math.min(max, clean));
    }

    /**
     * When min exceeds max this returns min; callers that pass a lower bound taken from another
     * field keep that field within the same upper limit first.
     */
    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Always returns a new list, empty for null, so later trims and removals never touch the
     * source.
     */
    private static <T> List<T> mutable(List<T> values) {
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    /**
     * Removes from the end, so the first max entries are kept in order.
     */
    private static <T> void trim(List<T> values, int max) {
        while (values.size() > max) values.remove(values.size() - 1);
    }

    /**
     * The accessor pair lets normalizeUniqueIds work on any element type: phases, hitboxes and
     * patterns pass method references, while particle effects and hit regions pass lambdas on
     * their id field.
     */
    @FunctionalInterface
    private interface IdGetter<T> { String get(T value); }
    @FunctionalInterface
    private interface IdSetter<T> { void set(T target, String newValue); }

    /**
     * The first holder of an id keeps it and later duplicates get _2, _3 and on: three "slash"
     * entries become slash, slash_2, slash_3. Suffixes are checked against ids already taken, so
     * ["a", "a", "a_2"] gives a, a_2, a_2_2. Elements must not be null; every caller removes nulls
     * beforehand.
     */
    private static <T> void normalizeUniqueIds(List<T> values, IdGetter<T> getter, IdSetter<T> setter, String fallback) {
        Set<String> used = new LinkedHashSet<>();
        for (int index = 0; index < values.size(); index++) {
            T value = values.get(index);
            // The index-based fallback, such as "phase_3", applies only when an id cleans to
            // blank.
            String base = cleanId(getter.get(value), fallback + "_" + (index + 1));
            String unique = base;
            int suffix = 2;
            // A base that ends in "_" takes the number directly, so no "__" is left for a later
            // clean to collapse.
            while (!used.add(unique)) unique = (base.endsWith("_") ? base : base + "_") + suffix++;
            setter.set(value, unique);
        }
    }

    /**
     * Combat-wide settings; clamp orders the engage delays, rebuilds null subsections and
     * normalizes hit regions.
     */
    public static final class CombatRules {
        public boolean suppressNativeAttacks = true;
        public boolean suppressCustomNpcScripts = false;
        /**
         * Engage delay is a range; clamp keeps the maximum at or above the minimum.
         */
        public int engageDelayMin = 10;
        public int engageDelayMax = 18;
        public int combatResetDelayTicks = 100;
        public int retryDelayTicks = 10;
        public Targeting targeting = new Targeting();
        public Parry parry = new Parry();
        public BattleworkBgm.Config bgm = new BattleworkBgm.Config();
        /** "disabled" or "advanced". */
        public String hitDetectionType = "disabled";
        public List<HitRegion> hitRegions = new ArrayList<>();
        public BattleworkArenaRules arena = new BattleworkArenaRules();

        /**
         * Only the exact value "advanced" enables it; clamp reduces every other value to
         * "disabled".
         */
        public boolean advancedHitDetection() { return "advanced".equals(hitDetectionType); }

        void clamp() {
            engageDelayMin = clampInt(engageDelayMin, 0, 1200);
            // Clamped after the minimum so it can use the minimum as its lower bound: min 30 and
            // max 20 become 30 and 30.
            engageDelayMax = clampInt(engageDelayMax, engageDelayMin, 1200);
            combatResetDelayTicks = clampInt(combatResetDelayTicks, 1, 12000);
            retryDelayTicks = clampInt(retryDelayTicks, 1, 1200);
            targeting = targeting == null ? new Targeting() : targeting;
            parry = parry == null ? new Parry() : parry;
            targeting.clamp();
            parry.clamp();
            bgm = bgm == null ? new BattleworkBgm.Config() : bgm;
            bgm.clamp();
            // Cleaning first accepts variants such as " Advanced ".
            hitDetectionType = "advanced".equals(cleanId(hitDetectionType, "disabled")) ? "advanced" : "disabled";
            hitRegions = mutable(hitRegions);
            hitRegions.removeIf(Objects::isNull);
            // At most 16 regions after nulls are removed; duplicate ids are renamed with the
            // fallback "part".
            trim(hitRegions, 16);
            for (HitRegion value : hitRegions) value.clamp();
            normalizeUniqueIds(hitRegions, value -> value.id, (value, unique) -> value.id = unique, "part");
            arena = arena == null ? new BattleworkArenaRules() : arena;
            arena.clamp();
        }
    }

    /** A box in the actor's body-yaw frame that takes hits, breaks and may swap the model. */
    public static final class HitRegion {
        public String id = "part";
        public double x = 0.0D;
        public double y = 1.0D;
        public double z = 0.0D;
        public double width = 0.6D;
        public double height = 0.6D;
        public double depth = 0.6D;
        public String bone = "";
        /** 0 = the region never breaks. */
        public double breakDamage = 0.0D;
        public String hitAnimation = "";
        public String breakAnimation = "";
        public int animationTicks = 20;
        public String replacementModel = "";
        public String replacementAnimation = "";
        /** Current model → replacement model; a model without an entry uses replacementModel. */
        public Map<String, String> replacementModels = new LinkedHashMap<>();
        /** Optional Spawn Projectile action fired from the break point. */
        public Action breakProjectile;

        /**
         * Centre within 64 blocks on each axis and each size at least 0.01, so a region can never
         * collapse to zero.
         */
        void clamp() {
            id = cleanId(id, "part");
            x = finite(x, 0.0D, -64.0D, 64.0D);
            y = finite(y, 1.0D, -64.0D, 64.0D);
            z = finite(z, 0.0D, -64.0D, 64.0D);
            width = finite(width, 0.6D, 0.01D, 64.0D);
            height = finite(height, 0.6D, 0.01D, 64.0D);
            depth = finite(depth, 0.6D, 0.01D, 64.0D);
            bone = cleanText(bone, "", 96);
            // Negative values become 0, the never-breaks value.
            breakDamage = finite(breakDamage, 0.0D, 0.0D, 100000.0D);
            hitAnimation = cleanText(hitAnimation, "", 160);
            breakAnimation = cleanText(breakAnimation, "", 160);
            animationTicks = clampInt(animationTicks, 0, 1200);
            replacementModel = cleanText(replacementModel, "", 512);
            replacementAnimation = cleanText(replacementAnimation, "", 512);
            replacementModels = replacementModels == null ? new LinkedHashMap<>() : new LinkedHashMap<>(replacementModels);
            // The map is copied so entries with a null key or null value can be removed.
            replacementModels.entrySet().removeIf(entry -> entry.getKey() == null || entry.getValue() == null);
            // The projectile action is clamped only when present; null is left as null.
            if (breakProjectile != null) breakProjectile.clamp();
        }
    }

    /**
     * Target search and chase settings; clamp bounds the numbers and leaves the flags as loaded.
     */
    public static final class Targeting {
        public boolean scanWhenNoTarget = true;
        public double scanRange = 32.0D;
        public boolean requireLineOfSight = false;
        public double fovDegrees = 160.0D;
        public boolean chaseTarget = true;
        public boolean faceTarget = true;
        public double chaseSpeed = 1.0D;
        public double preferredDistance = 2.0D;

        void clamp() {
            // Scan range 1 to 128, field of view 1 to 360 degrees, chase speed 0.1 to 4, preferred
            // distance 0 to 128.
            scanRange = finite(scanRange, 32.0D, 1.0D, 128.0D);
            fovDegrees = finite(fovDegrees, 160.0D, 1.0D, 360.0D);
            chaseSpeed = finite(chaseSpeed, 1.0D, 0.1D, 4.0D);
            preferredDistance = finite(preferredDistance, 2.0D, 0.0D, 128.0D);
        }
    }

    /**
     * Parry rules; clamp reduces the mode to one of four values and bounds the windows, angles and
     * multipliers.
     */
    public static final class Parry {
        /** "off", "magic", "melee", or "magic_and_melee". */
        public String mode = "magic_and_melee";
        public boolean magicProjectileDeflect = true;
        public boolean betterCombatMelee = true;
        public int inputWindowTicks = 6;
        public int cooldownTicks = 18;
        public double frontAngleDegrees = 100.0D;
        public double maxDistance = 3.2D;
        public int staggerTicks = 40;
        public int riposteWindowTicks = 50;
        public double riposteDamageMultiplier = 2.5D;
        public boolean usePosture = false;
        public double maxPosture = 100.0D;

        void clamp() {
            // Cleaning means "Magic" is accepted as "magic"; any value outside the three active
            // modes becomes "off".
            mode = switch (cleanId(mode, "off")) {
                case "magic", "melee", "magic_and_melee" -> cleanId(mode, "off");
                default -> "off";
            };
            inputWindowTicks = clampInt(inputWindowTicks, 1, 40);
            cooldownTicks = clampInt(cooldownTicks, 0, 1200);
            frontAngleDegrees = finite(frontAngleDegrees, 100.0D, 1.0D, 360.0D);
            maxDistance = finite(maxDistance, 3.2D, 0.5D, 16.0D);
            staggerTicks = clampInt(staggerTicks, 0, 600);
            riposteWindowTicks = clampInt(riposteWindowTicks, 0, 600);
            riposteDamageMultiplier = finite(riposteDamageMultiplier, 2.5D, 1.0D, 20.0D);
            maxPosture = finite(maxPosture, 100.0D, 1.0D, 100000.0D);
        }
    }

    /**
     * Pattern selection tuning. The phase 2 and 3 combo limits use -1 to fall back to maxCombo,
     * and clamp keeps that value.
     */
    public static final class PatternManager {
        public int globalCooldownTicks = 0;
        public boolean avoidImmediateRepeat = true;
        /** Max combo-link depth. */
        public int maxCombo = 3;
        /** -1 = use base maxCombo. */
        public int maxComboPhase2 = -1;
        public int maxComboPhase3 = -1;
        /**
         * selectionFloor and randomFactor are held to 0..1, the penalties to 0..4 and the mobility
         * bonus to 0..10.
         */
        public double selectionFloor = 0.68D;
        public double samePatternPenalty = 0.20D;
        public double recentPatternPenalty = 0.55D;
        public double sameRolePenalty = 0.45D;
        public double randomFactor = 0.12D;
        public int mobilityUrgencyTicks = 80;
        public double mobilityBonus = 0.80D;
        public int maxStationaryStreak = 2;
        public double stationaryChainPenalty = 0.25D;
        public int recoveryMin = 8;
        public int recoveryMax = 14;

        void clamp() {
            globalCooldownTicks = clampInt(globalCooldownTicks, 0, 1200);
            maxCombo = clampInt(maxCombo, 0, 16);
            maxComboPhase2 = clampInt(maxComboPhase2, -1, 16);
            maxComboPhase3 = clampInt(maxComboPhase3, -1, 16);
            selectionFloor = finite(selectionFloor, 0.68D, 0.0D, 1.0D);
            samePatternPenalty = finite(samePatternPenalty, 0.20D, 0.0D, 4.0D);
            recentPatternPenalty = finite(recentPatternPenalty, 0.55D, 0.0D, 4.0D);
            sameRolePenalty = finite(sameRolePenalty, 0.45D, 0.0D, 4.0D);
            randomFactor = finite(randomFactor, 0.12D, 0.0D, 1.0D);
            mobilityUrgencyTicks = clampInt(mobilityUrgencyTicks, 1, 1200);
            mobilityBonus = finite(mobilityBonus, 0.80D, 0.0D, 10.0D);
            maxStationaryStreak = clampInt(maxStationaryStreak, 0, 32);
            stationaryChainPenalty = finite(stationaryChainPenalty, 0.25D, 0.0D, 4.0D);
            recoveryMin = clampInt(recoveryMin, 0, 1200);
            // Recovery is a range; the maximum is raised to the minimum when lower.
            recoveryMax = clampInt(recoveryMax, recoveryMin, 1200);
        }
    }

    /**
     * A health phase; index runs 1 to 16 and phaseFor compares enterAtHealthRatio with the current
     * health ratio.
     */
    public static final class Phase {
        public int index = 1;
        public String id = "phase_1";
        public String name = "Phase 1";
        public boolean enabled = true;
        public double enterAtHealthRatio = 1.0D;
        public String transitionPatternId = "";

        public Phase() {}
        /**
         * Builds without clamping; values are normalized on the document's next clamp.
         */
        public Phase(int index, String id, String name, double threshold, String transition) {
            this.index = index; this.id = id; this.name = name; this.enterAtHealthRatio = threshold; this.transitionPatternId = transition;
        }
        void clamp() {
            index = clampInt(index, 1, 16);
            // The fallback uses the clamped index, so a blank id with index 0 becomes "phase_1".
            id = cleanId(id, "phase_" + index);
            name = cleanText(name, "Phase " + index, 64);
            // Held to 0..1; a non-finite ratio becomes 1.0, so that phase applies from full
            // health.
            enterAtHealthRatio = finite(enterAtHealthRatio, 1.0D, 0.0D, 1.0D);
            transitionPatternId = cleanId(transitionPatternId, "");
        }
        String id() { return id; }
        void setId(String value) { id = value; }
    }

    /**
     * One attack: selection limits, scoring, three timed stages and follow-up combos.
     */
    public static final class Pattern {
        public String id = "pattern";
        public String name = "Pattern";
        public boolean enabled = true;
        public String role = "general";
        public PatternTrigger trigger = new PatternTrigger();
        public int priority = 0;
        public int minPhase = 1;
        public int maxPhase = 16;
        public double minDistance = 0.0D;
        public double maxDistance = 32.0D;
        public double maxVertical = 32.0D;
        public double minBossHealth = 0.0D;
        public double maxBossHealth = 1.0D;
        public double minTargetHealth = 0.0D;
        public double maxTargetHealth = 1.0D;
        public boolean requiresLineOfSight = false;
        public boolean targetRequired = true;
        public boolean mobility = false;
        public boolean stationary = false;
        public boolean uninterruptible = false;
        public boolean parryable = true;
        /** Posture damage dealt by a successful player Parry while this pattern is active. */
        public double postureDamageOnParry = 25.0D;
        public int cooldownTicks = 20;
        public int recoveryTicks = 8;
        /** -1 disables the min/max recovery range. */
        public int recoveryMinTicks = -1;
        public int recoveryMaxTicks = -1;
        /** Base combo-link chance. */
        public double comboChancePercent = 100.0D;
        public double comboChancePhase2 = -1.0D;
        public double comboChancePhase3 = -1.0D;
        public String positioning = "neutral";
        public List<Condition> conditions = new ArrayList<>();
        public Score score = new Score();
        public Stage windup = Stage.windup();
        public Stage action = Stage.action();
        public Stage recovery = Stage.recovery();
        public List<Combo> combos = new ArrayList<>();
        public List<String> tags = new ArrayList<>();
        public double canvasX = 0.0D;
        public double canvasY = 0.0D;

        void clamp() {
            id = cleanId(id, "pattern");
            name = cleanText(name, "Pattern", 96);
            role = cleanId(role, "general");
            trigger = trigger == null ? new PatternTrigger() : trigger;
            trigger.clamp();
            priority = clampInt(priority, -1000, 1000);
            minPhase = clampInt(minPhase, 1, 16);
            // Each upper bound is clamped against its lower bound: minimum distance 10 with
            // maximum 3 gives maximum 10, and phases and health ratios work the same way.
            maxPhase = clampInt(maxPhase, minPhase, 16);
            minDistance = finite(minDistance, 0.0D, 0.0D, 128.0D);
            maxDistance = finite(maxDistance, 32.0D, minDistance, 128.0D);
            maxVertical = finite(maxVertical, 32.0D, 0.0D, 128.0D);
            minBossHealth = finite(minBossHealth, 0.0D, 0.0D, 1.0D);
            maxBossHealth = finite(maxBossHealth, 1.0D, minBossHealth, 1.0D);
            minTargetHealth = finite(minTargetHealth, 0.0D, 0.0D, 1.0D);
            maxTargetHealth = finite(maxTargetHealth, 1.0D, minTargetHealth, 1.0D);
            postureDamageOnParry = finite(postureDamageOnParry, 25.0D, 0.0D, 100000.0D);
            cooldownTicks = clampInt(cooldownTicks, 0, 36000);
            recoveryTicks = clampInt(recoveryTicks, 0, 1200);
            recoveryMinTicks = clampInt(recoveryMinTicks, -1, 1200);
            // A negative minimum turns off the recovery range, so the maximum is forced to -1;
            // otherwise it is kept at or above the minimum.
            recoveryMaxTicks = recoveryMinTicks < 0 ? -1 : clampInt(recoveryMaxTicks, recoveryMinTicks, 1200);
            comboChancePercent = finite(comboChancePercent, 100.0D, 0.0D, 100.0D);
            // -1 means no phase-specific chance, and clamp keeps that value.
            comboChancePhase2 = finite(comboChancePhase2, -1.0D, -1.0D, 100.0D);
            comboChancePhase3 = finite(comboChancePhase3, -1.0D, -1.0D, 100.0D);
            positioning = cleanId(positioning, "neutral");
            score = score == null ? new Score() : score;
            windup = windup == null ? Stage.windup() : windup;
            action = action == null ? Stage.action() : action;
            recovery = recovery == null ? Stage.recovery() : recovery;
            // Combos are capped at 32 and tags at 64 before nulls and blank tags are removed;
            // pattern conditions have no cap here.
            combos = mutable(combos);
            conditions = mutable(conditions);
            tags = mutable(tags);
            trim(combos, 32);
            trim(tags, 64);
            combos.removeIf(Objects::isNull);
            conditions.removeIf(Objects::isNull);
            tags.removeIf(value -> value == null || value.isBlank());
            score.clamp();
            // A stage with a blank id gets its slot name, such as "windup".
            windup.clamp("windup");
            action.clamp("action");
            recovery.clamp("recovery");
            for (Combo value : combos) value.clamp();
            for (Condition value : conditions) value.clamp();
            canvasX = finite(canvasX, 0.0D, -100000.0D, 100000.0D);
            canvasY = finite(canvasY, 0.0D, -100000.0D, 100000.0D);
        }

        /**
         * Sum of the three stage lengths, never under 1 even when every stage has zero ticks.
         */
        public int totalTicks() { return Math.max(1, windup.ticks + action.ticks + recovery.ticks); }
        String id() { return id; }
        void setId(String value) { id = value; }
    }

    /**
     * Decides how a pattern starts. Only "manager" leaves it to the selector; passive() is true
     * for every other value, including types not listed in TYPES, since clamp does not check
     * against that list.
     */
    public static final class PatternTrigger {
        public static final List<String> TYPES = List.of(
                "manager", "health_below", "melee_damage", "ranged_damage",
                "any_damage", "hit_region", "hit_count", "damage_sum", "evade", "guard");

        public String type = "manager";
        public double chancePercent = 100.0D;
        public double chancePhase2 = -1.0D;
        public double chancePhase3 = -1.0D;
        public double healthRatio = 0.50D;
        public double minimumDamage = 1.0D;
        public int cooldownTicks = 100;
        public int queueTicks = 200;
        public boolean oncePerCombat = true;
        /** "queue" or "skip". */
        public String busyPolicy = "queue";
        public boolean interruptActive = false;
        public boolean cancelDamage = false;
        public double frontAngleDegrees = 360.0D;
        public int windowTicks = 20;
        public double threshold = 1.0D;
        public double thresholdPhase2 = -1.0D;
        public double thresholdPhase3 = -1.0D;
        public String successState = "";
        /** Region id a hit_region trigger waits for. */
        public String hitRegion = "";

        public boolean passive() { return !"manager".equals(type); }
        void clamp() {
            type = cleanId(type, "manager");
            chancePercent = finite(chancePercent, 100.0D, 0.0D, 100.0D);
            chancePhase2 = finite(chancePhase2, -1.0D, -1.0D, 100.0D);
            chancePhase3 = finite(chancePhase3, -1.0D, -1.0D, 100.0D);
            healthRatio = finite(healthRatio, 0.50D, 0.01D, 1.0D);
            minimumDamage = finite(minimumDamage, 1.0D, 0.0D, 100000.0D);
            // The trigger cooldown cannot go below 20 ticks, unlike the pattern cooldown, which
            // can reach 0.
            cooldownTicks = clampInt(cooldownTicks, 20, 36000);
            queueTicks = clampInt(queueTicks, 1, 1200);
            // Only the exact lowercase "skip" is kept; anything else, "Skip" included, becomes
            // "queue".
            busyPolicy = "skip".equals(busyPolicy) ? "skip" : "queue";
            frontAngleDegrees = finite(frontAngleDegrees, 360.0D, 1.0D, 360.0D);
            windowTicks = clampInt(windowTicks, 1, 1200);
            threshold = finite(threshold, 1.0D, 0.0D, 100000.0D);
            // -1 on the phase thresholds means no override, and clamp keeps that value.
            thresholdPhase2 = finite(thresholdPhase2, -1.0D, -1.0D, 100000.0D);
            thresholdPhase3 = finite(thresholdPhase3, -1.0D, -1.0D, 100000.0D);
            successState = cleanId(successState, "");
            hitRegion = cleanId(hitRegion, "");
        }
    }

    /**
     * Optional stat overrides, all zero and disabled by default; clamp only keeps each value
     * finite and within its range.
     */
    public static final class NpcCombatStats {
        public boolean enabled;
        public double maxHealth;
        public double movementSpeed;
        public double phase2MovementSpeed;
        public double phase3MovementSpeed;
        public double followRange;
        public double idleRegenPerSecond;
        public double combatRegenPerSecond;

        void clamp() {
            maxHealth = finite(maxHealth, 0.0D, 0.0D, 1_000_000.0D);
            movementSpeed = finite(movementSpeed, 0.0D, 0.0D, 8.0D);
            phase2MovementSpeed = finite(phase2MovementSpeed, 0.0D, 0.0D, 8.0D);
            phase3MovementSpeed = finite(phase3MovementSpeed, 0.0D, 0.0D, 8.0D);
            followRange = finite(followRange, 0.0D, 0.0D, 2048.0D);
            idleRegenPerSecond = finite(idleRegenPerSecond, 0.0D, 0.0D, 100_000.0D);
            combatRegenPerSecond = finite(combatRegenPerSecond, 0.0D, 0.0D, 100_000.0D);
        }
    }

    /**
     * Scoring inputs; the distance and health thresholds use -1 to mean off, and most bonuses may
     * be negative.
     */
    public static final class Score {
        public double base = 10.0D;
        public double idealDistance = -1.0D;
        public double distancePeak = 0.0D;
        public double phase2Bonus = 0.0D;
        public double phase3Bonus = 0.0D;
        public double missingBossHealth = 0.0D;
        public double lowTargetAt = -1.0D;
        public double lowTargetBonus = 0.0D;
        public double closeAt = -1.0D;
        public double closeBonus = 0.0D;
        public double farAt = -1.0D;
        public double farBonus = 0.0D;
        public double noLineOfSightBonus = 0.0D;
        public double lineOfSightBonus = 0.0D;
        public double mobilityAgeRate = 0.0D;
        public double mobilityAgeCap = 30.0D;
        public double stationaryStreakRate = 0.0D;
        public double closingAt = -1.0D;
        public double closingBonus = 0.0D;
        public double retreatingAt = -1.0D;
        public double retreatingBonus = 0.0D;
        public double targetSpeedRate = 0.0D;
        public double targetSpeedCap = 0.0D;
        public Map<String, Double> phaseWeights = new LinkedHashMap<>();

        void clamp() {
            base = finite(base, 10.0D, 0.0D, 100000.0D);
            idealDistance = finite(idealDistance, -1.0D, -1.0D, 128.0D);
            distancePeak = finite(distancePeak, 0.0D, -100000.0D, 100000.0D);
            phase2Bonus = finite(phase2Bonus, 0.0D, -100000.0D, 100000.0D);
            phase3Bonus = finite(phase3Bonus, 0.0D, -100000.0D, 100000.0D);
            missingBossHealth = finite(missingBossHealth, 0.0D, -100000.0D, 100000.0D);
            lowTargetAt = finite(lowTargetAt, -1.0D, -1.0D, 1.0D);
            lowTargetBonus = finite(lowTargetBonus, 0.0D, -100000.0D, 100000.0D);
            closeAt = finite(closeAt, -1.0D, -1.0D, 128.0D);
            closeBonus = finite(closeBonus, 0.0D, -100000.0D, 100000.0D);
            farAt = finite(farAt, -1.0D, -1.0D, 128.0D);
            farBonus = finite(farBonus, 0.0D, -100000.0D, 100000.0D);
            noLineOfSightBonus = finite(noLineOfSightBonus, 0.0D, -100000.0D, 100000.0D);
            lineOfSightBonus = finite(lineOfSightBonus, 0.0D, -100000.0D, 100000.0D);
            mobilityAgeRate = finite(mobilityAgeRate, 0.0D, -1000.0D, 1000.0D);
            mobilityAgeCap = finite(mobilityAgeCap, 30.0D, 0.0D, 100000.0D);
            stationaryStreakRate = finite(stationaryStreakRate, 0.0D, -1000.0D, 1000.0D);
            closingAt = finite(closingAt, -1.0D, -1.0D, 8.0D);
            closingBonus = finite(closingBonus, 0.0D, -100000.0D, 100000.0D);
            retreatingAt = finite(retreatingAt, -1.0D, -1.0D, 8.0D);
            retreatingBonus = finite(retreatingBonus, 0.0D, -100000.0D, 100000.0D);
            targetSpeedRate = finite(targetSpeedRate, 0.0D, -1000.0D, 1000.0D);
            targetSpeedCap = finite(targetSpeedCap, 0.0D, 0.0D, 100000.0D);
            phaseWeights = phaseWeights == null ? new LinkedHashMap<>() : new LinkedHashMap<>(phaseWeights);
            // A null weight becomes 1.0 and every weight is held to 0..100.
            phaseWeights.replaceAll((key, value) -> finite(value == null ? 1.0D : value, 1.0D, 0.0D, 100.0D));
        }
    }

    /**
     * One timed section of a pattern; the factories give the default lengths of 8, 12 and 8 ticks,
     * and only the windup faces the target.
     */
    public static final class Stage {
        public String id = "stage";
        public int ticks = 1;
        public boolean faceTarget = false;
        public boolean stopHorizontal = false;
        public Movement movement = new Movement();
        public Animation animation = new Animation();
        public Telegraph telegraph = new Telegraph();
        public List<TimelineEvent> events = new ArrayList<>();

        static Stage windup() { Stage value = new Stage(); value.id = "windup"; value.ticks = 8; value.faceTarget = true; return value; }
        static Stage action() { Stage value = new Stage(); value.id = "action"; value.ticks = 12; return value; }
        static Stage recovery() { Stage value = new Stage(); value.id = "recovery"; value.ticks = 8; return value; }

        void clamp(String fallback) {
            id = cleanId(id, fallback);
            // A stage may last zero ticks; legacy conversion then puts all its events at the
            // stage's start tick.
            ticks = clampInt(ticks, 0, 1200);
            movement = movement == null ? new Movement() : movement;
            animation = animation == null ? new Animation() : animation;
            telegraph = telegraph == null ? new Telegraph() : telegraph;
            events = mutable(events);
            BattleworkDocument.trim(events, MAX_EVENTS_PER_STAGE);
            events.removeIf(Objects::isNull);
            movement.clamp();
            animation.clamp();
            telegraph.clamp();
            for (TimelineEvent value : events) {
                value.clamp();
                // After TimelineEvent caps each start at 1200, it is capped again at the stage
                // length: an event at tick 30 in a 12-tick stage moves to tick 12.
                value.at = clampInt(value.at, 0, Math.max(0, ticks));
            }
            // Runs after the nested clamps, so it sees a normalized animation and event list.
            BattleworkAnimationPolicy.ensureComposition(this);
        }
    }

    public static final class Movement {
        public String type = "none";
        public double speed = 0.0D;
        public String direction = "toward";
        public double radius = 6.0D;
        public double distance = 4.0D;
        public int durationTicks = 20;
        public double arriveDistance = 1.5D;
        public double slowDistance = 4.0D;
        public int leadTicks = 0;
        public boolean tracking = false;
        public int switchTicks = 6;
        public double verticalPower = 0.72D;
        public List<MotionSegment> segments = new ArrayList<>();

        void clamp() {
            // Unknown movement types fall back to "none"; cleaning first accepts case and spacing
            // variants such as "Dash".
            type = switch (cleanId(type, "none")) {
                case "none", "hold", "walk", "dash", "impulse_dash", "teleport", "orbit", "zigzag", "jump", "timed", "toward", "away", "left", "right" ->
                        cleanId(type, "none");
                default -> "none";
            };
            speed = finite(speed, 0.0D, 0.0D, 8.0D);
            direction = cleanId(direction, "toward");
            radius = finite(radius, 6.0D, 0.0D, 64.0D);
            distance = finite(distance, 4.0D, 0.0D, 32.0D);
            durationTicks = clampInt(durationTicks, 1, 1200);
            arriveDistance = finite(arriveDistance, 1.5D, 0.0D, 64.0D);
            // The slow-down distance is held at or above the arrive distance.
            slowDistance = finite(slowDistance, 4.0D, arriveDistance, 128.0D);
            leadTicks = clampInt(leadTicks, 0, 40);
            switchTicks = clampInt(switchTicks, 1, 200);
            verticalPower = finite(verticalPower, 0.72D, -4.0D, 4.0D);
            segments = mutable(segments);
            // At most 64 segments, trimmed before nulls are removed.
            BattleworkDocument.trim(segments, 64);
            segments.removeIf(Objects::isNull);
            for (MotionSegment value : segments) value.clamp();
        }
    }

    /** One timed movement segment inside a stage. */
    public static final class MotionSegment {
        public int start = 1;
        public int end = 1;
        public String type = "hold";
        public double speed = 0.0D;
        public String direction = "toward";
        public double distance = 4.0D;
        public double verticalPower = 0.35D;
        public int durationTicks = 20;

        /**
         * Keeps end at or above start within 0..1200; unlike Movement, the segment type is only
         * cleaned, not limited to a list.
         */
        void clamp() {
            start = clampInt(start, 0, 1200);
            end = clampInt(end, start, 1200);
            distance = finite(distance, 4.0D, 0.0D, 32.0D);
            verticalPower = finite(verticalPower, 0.35D, -4.0D, 4.0D);
            durationTicks = clampInt(durationTicks, 1, 1200);

            type = cleanId(type, "hold");
            speed = finite(speed, 0.0D, 0.0D, 8.0D);
            direction = cleanId(direction, "toward");
        }
    }

    /** Provider-scoped animation reference. */
    public static final class Animation {
        public boolean explicitSelection = false;
        /** Provider name, normalized by BattleworkAnimationPolicy. */
        public String provider = "none";
        public String id = "";
        /** Playback mode, normalized by BattleworkAnimationPolicy. */
        public String playback = "once";
        public double speed = 1.0D;
        public int fadeTicks = 2;

        /**
         * The provider is normalized first, so the "none" and "vanilla_swing" checks below see
         * normalized names.
         */
        void clamp() {
            provider = BattleworkAnimationPolicy.normalizeProvider(provider);
            id = cleanText(id, "", 160);
            playback = BattleworkAnimationPolicy.normalizePlayback(playback);
            speed = finite(speed, 1.0D, 0.05D, 8.0D);
            fadeTicks = clampInt(fadeTicks, 0, 40);
            // "none" clears the id, and vanilla_swing is fixed to a main-hand swing played once
            // with no fade.
            if ("none".equals(provider)) id = "";
            if ("vanilla_swing".equals(provider)) {
                id = "main_hand";
                playback = "once";
                fadeTicks = 0;
            }
        }
    }

    public static final class Telegraph {
        public String particle = "";
        public int interval = 1;
        public int count = 1;
        public double spread = 0.0D;
        public double yOffset = 0.55D;
        public double speed = 0.01D;
        /** Draws the ground outline of a hitbox; a blank hitboxId follows the next hitbox action. */
        public boolean linkHitbox = false;
        public String hitboxId = "";
        /** Grows an inner outline toward the hit. */
        public boolean progressive = false;

        /**
         * Interval and count stay at least 1; the hitbox id is cleaned like any other id, so blank
         * remains blank.
         */
        void clamp() {
            particle = cleanText(particle, "", 160);
            interval = clampInt(interval, 1, 200);
            count = clampInt(count, 1, 256);
            spread = finite(spread, 0.0D, 0.0D, 32.0D);
            yOffset = finite(yOffset, 0.55D, -16.0D, 16.0D);
            speed = finite(speed, 0.01D, 0.0D, 8.0D);
            hitboxId = cleanId(hitboxId, "");
        }
    }

    /**
     * One timed entry of a stage or death sequence. In legacy conversion an interval of 0 means it
     * fires once; otherwise it fires count times, interval ticks apart.
     */
    public static final class TimelineEvent {
        public String id = "event";
        public int at = 0;
        public int interval = 0;
        public int count = 1;
        public double chancePercent = 100.0D;
        public List<Action> actions = new ArrayList<>();
        public List<Condition> conditions = new ArrayList<>();

        void clamp() {
            id = cleanId(id, "event");
            at = clampInt(at, 0, 1200);
            interval = clampInt(interval, 0, 1200);
            // Count runs 1 to 1024; the start tick is later narrowed again by the owning stage or
            // death sequence.
            count = clampInt(count, 1, 1024);
            chancePercent = finite(chancePercent, 100.0D, 0.0D, 100.0D);
            actions = mutable(actions);
            trim(actions, MAX_ACTIONS_PER_EVENT);
            actions.removeIf(Objects::isNull);
            conditions = mutable(conditions);
            trim(conditions, 16);
            conditions.removeIf(Objects::isNull);
            for (Action value : actions) value.clamp();
            for (Condition value : conditions) value.clamp();
        }
    }

    /**
     * A typed step with a free-form parameter map; the getters below read parameters loosely, with
     * fallbacks.
     */
    public static final class Action {
        public static final String HITBOX = "lorvifen_battleworks:hitbox";
        public static final String SKILL = "lorvifen_battleworks:skill";
        public static final String ANIMATION = "lorvifen_battleworks:animation";
        public static final String FACE_TARGET = "lorvifen_battleworks:face_target";
        public static final String HOLD = "lorvifen_battleworks:hold";
        public static final String MOVEMENT = "lorvifen_battleworks:movement";
        public static final String PULL_TARGET = "lorvifen_battleworks:pull_target";
        public static final String MOVE_TARGET_RELATIVE = "lorvifen_battleworks:move_target_relative";
        public static final String MOVE_TARGET_ABSOLUTE = "lorvifen_battleworks:move_target_absolute";
        public static final String HEAL = "lorvifen_battleworks:heal";
        public static final String APPLY_EFFECT = "lorvifen_battleworks:apply_effect";
        public static final String SET_STATE = "lorvifen_battleworks:set_state";
        public static final String LAUNCH_TARGET = "lorvifen_battleworks:launch_target";
        public static final String TETHER_TARGET = "lorvifen_battleworks:tether_target";
        public static final String CANCEL_SKILL = "lorvifen_battleworks:cancel_skill";
        public static final String CANCEL_TETHER = "lorvifen_battleworks:cancel_tether";
        public static final String IGNITE = "lorvifen_battleworks:ignite";
        public static final String SHIELD_PUNISH = "lorvifen_battleworks:shield_punish";
        public static final String SPAWN_PROJECTILE = "lorvifen_battleworks:spawn_projectile";
        public static final String RELEASE_PROJECTILES = "lorvifen_battleworks:release_projectiles";
        public static final String REMOVE_PROJECTILES = "lorvifen_battleworks:remove_projectiles";
        public static final String SUMMON_CLONE = "lorvifen_battleworks:summon_clone";
        public static final String DISMISS_SUMMONS = "lorvifen_battleworks:dismiss_summons";
        public static final String SAVE_POSITION = "lorvifen_battleworks:save_position";
        public static final String CLEAR_POSITION = "lorvifen_battleworks:clear_position";
        public static final String HITBOX_AT_POSITION = "lorvifen_battleworks:hitbox_at_position";
        public static final String MOVE_TO_POSITION = "lorvifen_battleworks:move_to_position";
        public static final String PARTICLE_SHAPE = "lorvifen_battleworks:particle_shape";

        public String type = "lorvifen_battleworks:noop";
        public double chancePercent = 100.0D;
        public Map<String, Object> params = new LinkedHashMap<>();

        /**
         * The parameter map is copied, then rewritten by the type-specific helpers and
         * BattleworkFx, so parameters are already normalized before the size limit.
         */
        void clamp() {
            type = cleanId(type, "lorvifen_battleworks:noop");
            chancePercent = finite(chancePercent, 100.0D, 0.0D, 100.0D);
            params = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
            if (Action.MOVEMENT.equals(type)) BattleworkMotion.Spec.action(this).write(this);
            if (Action.PULL_TARGET.equals(type)) BattleworkTargetMovement.PullSpec.action(this).write(this);
            if (Action.MOVE_TARGET_RELATIVE.equals(type)) BattleworkTargetMovement.RelativeSpec.action(this).write(this);
            if (Action.MOVE_TARGET_ABSOLUTE.equals(type)) BattleworkTargetMovement.AbsoluteSpec.action(this).write(this);
            BattleworkFx.clamp(this);
            // A skill given only as spellId gets the same value copied into skillId.
            if (Action.SKILL.equals(type) && text("skillId", "").isBlank() && !text("spellId", "").isBlank()) {
                params.put("skillId", text("spellId", ""));
            }
            if (Action.ANIMATION.equals(type)) {
                params.put("playback", BattleworkAnimationPolicy.normalizePlayback(text("playback", "once")));
            }
            // Above 64 entries only the first 64 are kept, keys cleaned and cut to 64 characters;
            // a null or blank key becomes "param", so clashing keys can merge and leave fewer than
            // 64 entries.
            if (params.size() <= 64) return;
            Map<String, Object> limited = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (limited.size() >= 64) break;
                limited.put(cleanText(entry.getKey(), "param", 64), entry.getValue());
            }
            params = limited;
        }

        /** Expects a roll in [0, 1). */
        public boolean passesChance(double roll) {
            double chance = finite(chancePercent, 100.0D, 0.0D, 100.0D);
            return chance >= 100.0D || chance > 0.0D && roll >= 0.0D && roll < chance / 100.0D;
        }

        /**
         * Values become strings and are trimmed; numbers that Gson read into this map are Doubles,
         * so a level of 3 reads back as "3.0".
         */
        public String text(String key, String fallback) {
            Object value = params.get(key);
            String clean = value == null ? "" : String.valueOf(value).trim();
            return clean.isBlank() ? fallback : clean;
        }

        /**
         * A missing key turns into the string "null", which fails to parse and returns the
         * fallback, as do booleans and non-finite values.
         */
        public double decimal(String key, double fallback) {
            Object value = params.get(key);
            if (value instanceof Number number) {
                return Double.isFinite(number.doubleValue()) ? number.doubleValue() : fallback;
            }
            try {
                double parsed = Double.parseDouble(String.valueOf(value));
                return Double.isFinite(parsed) ? parsed : fallback;
            } catch (RuntimeException ignored) {
                return fallback;
            }
        }

        /**
         * Rounds with Math.round: 2.5 gives 3 and -2.5 gives -2.
         */
        public int integer(String key, int fallback) { return (int) Math.round(decimal(key, fallback)); }

        /**
         * Accepts true/yes/on/1 and false/no/off/0 in any case; any other value returns the
         * fallback.
         */
        public boolean bool(String key, boolean fallback) {
            Object value = params.get(key);
            if (value instanceof Boolean bool) return bool;
            String clean = value == null ? "" : String.valueOf(value).trim().toLowerCase(Locale.ROOT);
            return switch (clean) {
                case "true", "yes", "on", "1" -> true;
                case "false", "no", "off", "0" -> false;
                default -> fallback;
            };
        }

        /**
         * Maps native types back to legacy ids. A skill becomes a cast-spell action only when its
         * skillId starts with the irons_spellbooks namespace; all other types keep their own id.
         */
        MobProfileDocument.MobAction toLegacy() {
            String legacyType = switch (type) {
                case HITBOX -> "drm:hitbox_attack";
                case FACE_TARGET -> "drm:face_target";
                case HOLD -> "drm:hold_position";
                case ANIMATION -> "bettercombat:play_animation";
                case SKILL -> text("skillId", "").startsWith("irons_spellbooks:")
                        ? "irons_spellbooks:cast_spell" : type;
                default -> type;
            };
            MobProfileDocument.MobAction action = MobProfileDocument.MobAction.simple(legacyType);
            // Every parameter is copied in order; for a cast spell, spellId is then set from
            // skillId, replacing any spellId already copied.
            for (Map.Entry<String, Object> entry : params.entrySet()) action.put(entry.getKey(), entry.getValue());
            if (Action.SKILL.equals(type) && legacyType.equals("irons_spellbooks:cast_spell")) {
                action.put("spellId", text("skillId", ""));
            }
            return action;
        }
    }

    /**
     * A follow-up link; chance defaults to 0, and a negative delayMinTicks turns off the delay
     * range, as with recovery in Pattern.
     */
    public static final class Combo {
        public String patternId = "";
        public double chancePercent = 0.0D;
        public int delayTicks = 0;
        public int delayMinTicks = -1;
        public int delayMaxTicks = -1;
        public List<Condition> conditions = new ArrayList<>();

        public Combo() {}
        public Combo(String patternId, double chancePercent, int delayTicks) {
            this.patternId = patternId; this.chancePercent = chancePercent; this.delayTicks = delayTicks;
        }

        void clamp() {
            patternId = cleanId(patternId, "");
            chancePercent = finite(chancePercent, 0.0D, 0.0D, 100.0D);
            delayTicks = clampInt(delayTicks, 0, 1200);
            delayMinTicks = clampInt(delayMinTicks, -1, 1200);
            delayMaxTicks = delayMinTicks < 0 ? -1 : clampInt(delayMaxTicks, delayMinTicks, 1200);
            conditions = mutable(conditions);
            trim(conditions, 16);
            conditions.removeIf(Objects::isNull);
            for (Condition value : conditions) value.clamp();
        }
    }

    public static final class Condition {
        public String type = "state";
        public String key = "";
        public String operator = "eq";
        public double value = 1.0D;
        public int minPhase = 1;
        public int maxPhase = 16;
        public boolean negate;

        void clamp() {
            // Unknown condition types fall back to "state" and unknown operators to "eq"; negate
            // is left as loaded.
            type = switch (cleanId(type, "state")) {
                case "state", "action_succeeded", "action_failed", "skill_available",
                        "phase", "on_ground", "boss_health", "target_health",
                        "missing_boss_health", "summon_count", "projectile_count",
                        "position_exists", "target_distance", "target_vertical", "random" ->
                        cleanId(type, "state");
                default -> "state";
            };
            key = cleanText(key, "", 192);
            operator = switch (cleanId(operator, "eq")) {
                case "eq", "neq", "gt", "gte", "lt", "lte" -> cleanId(operator, "eq");
                default -> "eq";
            };
            value = finite(value, 1.0D, -100000.0D, 100000.0D);
            minPhase = clampInt(minPhase, 1, 16);
            maxPhase = clampInt(maxPhase, minPhase, 16);
        }
    }

    /**
     * An attack volume; clamp limits the shape to six names and bounds its sizes, angles and
     * effect settings.
     */
    public static final class Hitbox {
        public String id = "hitbox";
        public String name = "Hitbox";
        /** "sphere", "cylinder", "box", "sweep", "polygon", or "capsule". */
        public String shape = "box";
        public double damage = 4.0D;
        public double radius = 0.9D;
        public double width = 1.5D;
        public double height = 1.8D;
        public double depth = 1.5D;
        public double thickness = 0.75D;
        public double yaw = 0.0D;
        public double pitch = 0.0D;
        public double offsetX = 0.0D;
        public double offsetY = 0.0D;
        public double offsetZ = 1.0D;
        public int sweepSteps = 6;
        public double arcStartYaw = 90.0D;
        public double arcStartPitch = 20.0D;
        public double arcEndYaw = -90.0D;
        public double arcEndPitch = -20.0D;
        public boolean lockedTargetOnly = false;
        public String effectId = "";
        public int effectAmplifier = 0;
        public int effectDurationTicks = 100;
        public boolean effectShowParticles = true;
        public boolean effectAmbient = false;
        public List<Point> points = new ArrayList<>();

        void clamp() {
            id = cleanId(id, "hitbox");
            name = cleanText(name, "Hitbox", 96);
            shape = switch (cleanId(shape, "box")) {
                case "sphere", "cylinder", "box", "sweep", "polygon", "capsule" -> cleanId(shape, "box");
                default -> "box";
            };
            damage = finite(damage, 4.0D, 0.0D, 2048.0D);
            radius = finite(radius, 0.9D, 0.01D, 64.0D);
            width = finite(width, 1.5D, 0.01D, 64.0D);
            height = finite(height, 1.8D, 0.01D, 64.0D);
            depth = finite(depth, 1.5D, 0.01D, 64.0D);
            thickness = finite(thickness, 0.75D, 0.01D, 64.0D);
            yaw = finite(yaw, 0.0D, -3600.0D, 3600.0D);
            pitch = finite(pitch, 0.0D, -3600.0D, 3600.0D);
            offsetX = finite(offsetX, 0.0D, -64.0D, 64.0D);
            offsetY = finite(offsetY, 0.0D, -64.0D, 64.0D);
            offsetZ = finite(offsetZ, 1.0D, -64.0D, 64.0D);
            // A sweep uses 2 to 12 steps.
            sweepSteps = clampInt(sweepSteps, 2, 12);
            arcStartYaw = finite(arcStartYaw, 90.0D, -3600.0D, 3600.0D);
            arcStartPitch = finite(arcStartPitch, 20.0D, -3600.0D, 3600.0D);
            arcEndYaw = finite(arcEndYaw, -90.0D, -3600.0D, 3600.0D);
            arcEndPitch = finite(arcEndPitch, -20.0D, -3600.0D, 3600.0D);

            effectId = cleanText(effectId, "", 160);
            effectAmplifier = clampInt(effectAmplifier, 0, 255);
            // Effect duration runs 1 to 72,000 ticks.
            effectDurationTicks = clampInt(effectDurationTicks, 1, 20 * 60 * 60);
            points = mutable(points);
            // At most 12 points are kept, trimmed before nulls are removed, each held within 64
            // blocks per axis.
            BattleworkDocument.trim(points, 12);
            points.removeIf(Objects::isNull);
            for (Point point : points) point.clamp();
        }
        String id() { return id; }
        void setId(String value) { id = value; }
    }

    public static final class Point {
        public double x;
        public double y;
        public double z;
        public Point() {}
        public Point(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
        void clamp() {
            x = finite(x, 0.0D, -64.0D, 64.0D);
            y = finite(y, 0.0D, -64.0D, 64.0D);
            z = finite(z, 0.0D, -64.0D, 64.0D);
        }
    }

    /**
     * Runs when enabled; each event start is capped at durationTicks after the event's own clamp,
     * so an event at tick 90 in a 60-tick sequence moves to tick 60.
     */
    public static final class DeathSequence {
        public boolean enabled = false;
        public int durationTicks = 60;
        public boolean lockCorpse = true;
        public List<TimelineEvent> events = new ArrayList<>();

        void clamp() {
            durationTicks = clampInt(durationTicks, 1, 1200);
            events = mutable(events);
            BattleworkDocument.trim(events, MAX_EVENTS_PER_STAGE);
            events.removeIf(Objects::isNull);
            for (TimelineEvent value : events) {
                value.clamp();
                value.at = clampInt(value.at, 0, durationTicks);
            }
        }
    }
}
