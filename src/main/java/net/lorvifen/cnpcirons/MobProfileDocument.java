/*
 * The drm.mob_profile.v1 document: one mob's stats, appearance, targeting, hit reaction, patterns,
 * passives, death follow-ups and primary spell settings. Every field is public and edited in place
 * by the editor screens; the nested types hold the sections. JSON is written and read with Gson
 * under the field names, so a key missing from a file keeps the field's default. clamp() repairs a
 * document in place: null sections and lists are replaced, lists are capped, numbers are kept in
 * their ranges and blank ids get generated ones. toJson clamps before writing, so copy() is a
 * JSON round trip that gives an independent, clamped document. On the network a document travels
 * as its JSON text, cut to MAX_JSON_CHARS like every other profile JSON.
 */
package net.lorvifen.cnpcirons;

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

import net.minecraft.network.FriendlyByteBuf;

public final class MobProfileDocument {
    /**
     * clamp writes this value back over whatever schema string a file carried, so every document
     * written by toJson names this schema.
     */
    public static final String SCHEMA = "drm.mob_profile.v1";
    /** The JSON packets write profile text with this limit. */
    public static final int MAX_JSON_CHARS = 262144;
    /**
     * Caps that clamp enforces by dropping entries from the end of each list; the caps for
     * passives, after-action steps, flows and flow steps are literals inside the clamp methods
     * instead.
     */
    public static final int MAX_PATTERNS = 128;
    public static final int MAX_HITBOXES = 128;
    public static final int MAX_EVENTS = 128;
    public static final int MAX_ACTIONS = 32;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public String schema = SCHEMA;
    /** Blank until the profile is named; callers that need a name fill it from the file path. */
    public String profileId = "";
    /**
     * clamp resets a blank name to "Mob Profile" and cuts any name to 96 characters.
     */
    public String displayName = "Mob Profile";
    /** A file without the flag loads as disabled. */
    public boolean enabled = false;
    /** Optional NPC model snapshot. */
    public JsonObject drmNpcModel;

    /**
     * Sections are created eagerly so a new document can be edited at once; a JSON null for any of
     * them is replaced by a fresh default in clamp.
     */
    public Base base = new Base();
    public Appearance appearance = new Appearance();
    public Combat combat = new Combat();
    public Targeting targeting = new Targeting();
    public Movement movement = new Movement();
    public HitReaction hitReaction = new HitReaction();
    public AfterActions afterActions = new AfterActions();
    public PatternFlow patternFlow = new PatternFlow();
    public PatternManager patternManager = new PatternManager();
    /**
     * The three top-level lists keep file order; clamp drops nulls and caps them, and for hitboxes
     * and patterns it makes ids unique so findHitbox and findPattern resolve each id to one entry.
     */
    public List<HitboxDefinition> hitboxes = new ArrayList<>();
    public List<MobPattern> patterns = new ArrayList<>();
    public List<MobPassive> passives = new ArrayList<>();
    /**
     * fromLegacy stores the converted config here, and primarySpellConfig hands out copies of it.
     */
    public NpcSpellConfig ironsSpell = new NpcSpellConfig();

    /**
     * Clamping the fresh document runs every section's repair once, giving the same state that
     * blank or unreadable JSON loads as; fromJson returns this for every kind of failure.
     */
    public static MobProfileDocument empty() {
        MobProfileDocument value = new MobProfileDocument();
        value.clamp();
        return value;
    }

    /**
     * Converts a legacy per-NPC spell config into a profile that keeps its settings: the config
     * becomes the primary spell, and its flags, range and approach choice fill the matching
     * profile sections.
     */
    public static MobProfileDocument fromLegacy(NpcSpellConfig config) {
        MobProfileDocument value = new MobProfileDocument();
        // Copying keeps the caller's config untouched, and clamping the copy first means the flags
        // and range read below are already repaired; a null config converts as a default one.
        NpcSpellConfig source = config == null ? new NpcSpellConfig() : config.copy();
        source.clamp();
        value.enabled = source.enabled;
        value.combat.magicProvider = "irons_spellbooks";
        // The auto-cast and fallback flags each set two combat fields together, so both switches
        // of each pair agree after conversion.
        value.combat.magicAutoCastEnabled = source.autoCastInRange;
        value.combat.useIronSpells = source.autoCastInRange;
        value.combat.basicAttackEnabled = source.fallbackVanillaAttack;
        value.combat.useVanillaMelee = source.fallbackVanillaAttack;
        // The spell range feeds both the aggro range and the scan range; the final clamp then pins
        // each to 1..128.
        value.combat.aggroRange = source.range;
        value.targeting.scanRange = source.range;
        value.movement.approachTarget = source.approachTarget;
        // The clamped copy itself becomes the primary spell, so later edits to the document do not
        // reach the caller's object.
        value.ironsSpell = source;
        value.clamp();
        return value;
    }

    public static MobProfileDocument fromJson(String json) {
        String safeJson = json == null ? "" : json;
        if (safeJson.isBlank()) return empty();
        try {
            JsonElement parsed = JsonParser.parseString(safeJson);
            // A JSON array, string or number is valid JSON but not a document, so it loads as
            // empty rather than reaching Gson.
            if (parsed == null || !parsed.isJsonObject()) return empty();
            // Gson fills a new document that already holds its field defaults, so absent keys keep
            // them and unknown keys are ignored; explicit nulls in sections and lists are repaired
            // by the clamp that follows.
            MobProfileDocument value = GSON.fromJson(parsed, MobProfileDocument.class);
            if (value == null) return empty();
            value.clamp();
            return value;
        } catch (RuntimeException ignored) {
            return empty();
        }
    }

    public String toJson() {
        // clamp runs on this object, not a copy, so serializing also repairs the caller's document
        // in place, including dropping nulls and renaming duplicate ids.
        clamp();
        return GSON.toJson(this);
    }

    public MobProfileDocument copy() {
        // Going through text rather than copying fields means nested lists, param maps and the
        // model JsonObject all come back as new objects, at the cost of a full serialize and
        // parse.
        return fromJson(toJson());
    }

    public static String networkJson(String json) {
        // A null text is sent as empty text; longer texts are cut to exactly MAX_JSON_CHARS
        // characters, the limit write passes to writeUtf and read passes to readUtf.
        String clean = json == null ? "" : json;
        return clean.length() <= MAX_JSON_CHARS ? clean : clean.substring(0, MAX_JSON_CHARS);
    }

    /** Writes the document as its JSON text; read consumes exactly this. */
    public void write(FriendlyByteBuf buffer) {
        // toJson clamps first, so sending a document also repairs the sender's copy as a side
        // effect.
        buffer.writeUtf(networkJson(toJson()), MAX_JSON_CHARS);
    }

    public static MobProfileDocument read(FriendlyByteBuf buffer) {
        // Whatever text arrives goes through fromJson, so the receiver always gets a clamped
        // document, an empty one when the text is blank or unreadable.
        return fromJson(buffer.readUtf(MAX_JSON_CHARS));
    }

    /**
     * Null sections are replaced before their own clamp runs, lists are made mutable before nulls
     * are removed, and trimming happens before the per-entry clamp so dropped entries are not
     * repaired. uniqueIds runs last because entry clamps turn blank ids into the default ids:
     * pattern ids "", "slash", "slash" become "pattern", "slash", "slash_2".
     */
    public void clamp() {
        schema = SCHEMA;
        profileId = cleanText(profileId, "", 96);
        displayName = cleanText(displayName, "Mob Profile", 96);
        base = base == null ? new Base() : base;
        appearance = appearance == null ? new Appearance() : appearance;
        combat = combat == null ? new Combat() : combat;
        targeting = targeting == null ? new Targeting() : targeting;
        movement = movement == null ? new Movement() : movement;
        hitReaction = hitReaction == null ? new HitReaction() : hitReaction;
        afterActions = afterActions == null ? new AfterActions() : afterActions;
        patternFlow = patternFlow == null ? new PatternFlow() : patternFlow;
        patternManager = patternManager == null ? new PatternManager() : patternManager;
        ironsSpell = ironsSpell == null ? new NpcSpellConfig() : ironsSpell;
        base.clamp();
        appearance.clamp();
        combat.clamp();
        targeting.clamp();
        movement.clamp();
        hitReaction.clamp();
        afterActions.clamp();
        patternFlow.clamp();
        patternManager.clamp();
        ironsSpell.clamp();
        hitboxes = mutable(hitboxes);
        patterns = mutable(patterns);
        passives = mutable(passives);
        hitboxes.removeIf(Objects::isNull);
        patterns.removeIf(Objects::isNull);
        passives.removeIf(Objects::isNull);
        trim(hitboxes, MAX_HITBOXES);
        trim(patterns, MAX_PATTERNS);
        // Passives carry no id, so they are only capped at 64 and clamped, with no id pass.
        trim(passives, 64);
        for (HitboxDefinition value : hitboxes) value.clamp();
        for (MobPattern value : patterns) value.clamp();
        for (MobPassive value : passives) value.clamp();
        // Ids are made unique per list, so a hitbox and a pattern may share the same id.
        uniqueIds(hitboxes, value -> value.id, (value, id) -> value.id = id, "hitbox");
        uniqueIds(patterns, value -> value.id, (value, id) -> value.id = id, "pattern");
    }

    /** The spell settings the profile casts with, as a copy the caller may change freely. */
    public NpcSpellConfig primarySpellConfig() {
        // A default config stands in when the field was set to null and not yet clamped.
        return ironsSpell == null ? new NpcSpellConfig() : ironsSpell.copy();
    }

    public MobPattern findPattern(String patternId) {
        // The query is trimmed and compared exactly, so case matters; a null or blank id finds
        // nothing, and the first match wins, which after clamp is the only one.
        String clean = patternId == null ? "" : patternId.trim();
        if (clean.isBlank() || patterns == null) return null;
        for (MobPattern value : patterns) if (value != null && clean.equals(value.id)) return value;
        return null;
    }

    public HitboxDefinition findHitbox(String hitboxId) {
        // Works like findPattern over the hitbox list; hitbox actions name these ids through their
        // params.
        String clean = hitboxId == null ? "" : hitboxId.trim();
        if (clean.isBlank() || hitboxes == null) return null;
        for (HitboxDefinition value : hitboxes) if (value != null && clean.equals(value.id)) return value;
        return null;
    }

    public void setDrmNpcModel(JsonObject model) {
        // Stores a deep copy, so later changes to the caller's object do not reach the document;
        // null clears the model. clamp never touches this field.
        drmNpcModel = model == null ? null : model.deepCopy();
    }

    public boolean hasDrmNpcModel() {
        // An empty object counts as no model.
        return drmNpcModel != null && !drmNpcModel.isEmpty();
    }

    /** A deep copy of the stored model, or null when there is none. */
    public JsonObject drmNpcModelSnapshot() {
        return drmNpcModel == null ? null : drmNpcModel.deepCopy();
    }

    /**
     * Trims, substitutes the fallback when the result is blank, then cuts to max characters; the
     * fallback itself is cut but not trimmed. For example ("  Boss  ", "Mob Profile", 96) gives
     * "Boss", (null, "Mob Profile", 96) gives "Mob Profile", and a 120-character name keeps its
     * first 96.
     */
    static String cleanText(String value, String fallback, int max) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) clean = fallback == null ? "" : fallback;
        return clean.length() <= max ? clean : clean.substring(0, max);
    }

    /**
     * NaN and infinities take the fallback, then the value is pinned into [min, max], fallback
     * included; with min above max the result is min. finite(NaN, 20, 1, 4096) is 20, finite(-5,
     * 20, 1, 4096) is 1 and finite(9000, 20, 1, 4096) is 4096.
     */
    static double finite(double value, double fallback, double min, double max) {
        double clean = Double.isFinite(value) ? value : fallback;
        return Math.max(min, Math.min(max, clean));
    }

    /**
     * Pins into [min, max]; clampInt(0, 1, 200) is 1, which is how aiTick can never reach zero.
     */
    static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Keeps a list the editor may hold a reference to; only null or fixed lists are replaced. */
    private static <T> List<T> mutable(List<T> values) {
        // Any ArrayList, including one Gson built, is returned as is; other kinds, such as
        // immutable lists from List.of, are copied so removeIf and trim can change them.
        if (values instanceof ArrayList<T>) return values;
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    /**
     * Drops entries from the end, so the first max entries survive in their original order.
     */
    private static <T> void trim(List<T> values, int max) {
        while (values.size() > max) values.remove(values.size() - 1);
    }

    /** Trims entries and drops blank and repeated ones, in place when the list allows it. */
    private static List<String> cleanList(List<String> values, int maxEntries, int maxChars) {
        List<String> out = mutable(values);
        // The LinkedHashSet keeps first-seen order and rejects repeats after cleaning, so " a" and
        // "a" collapse into one entry.
        Set<String> seen = new LinkedHashSet<>();
        for (String value : out) {
            String clean = cleanText(value, "", maxChars);
            // Once maxEntries distinct values are held, later entries are ignored: with a maximum
            // of 2, [" a", "a", "", "b", "c"] gives ["a", "b"].
            if (!clean.isBlank() && seen.size() < maxEntries) seen.add(clean);
        }
        // The list is rewritten only when the cleaned result differs, so a list that is already
        // clean is left exactly as it was.
        if (!out.equals(new ArrayList<>(seen))) {
            out.clear();
            out.addAll(seen);
        }
        return out;
    }

    /**
     * These small interfaces let uniqueIds read and write the id field of any element type through
     * lambdas.
     */
    @FunctionalInterface
    private interface IdGetter<T> { String get(T value); }
    @FunctionalInterface
    private interface IdSetter<T> { void set(T target, String id); }

    /** Blank ids become fallback_N and repeated ids get _2, _3 and so on. */
    private static <T> void uniqueIds(List<T> values, IdGetter<T> getter, IdSetter<T> setter, String fallback) {
        // used records ids in list order, so the first holder of an id keeps it and later holders
        // are renamed.
        Set<String> used = new LinkedHashSet<>();
        for (int index = 0; index < values.size(); index++) {
            T value = values.get(index);
            // The fallback carries the 1-based position, so a blank id at index 2 with fallback
            // "flow" gives "flow_3"; for types whose clamp already fills a default id, that
            // default is the base instead.
            String base = cleanText(getter.get(value), fallback + "_" + (index + 1), 96);
            String unique = base;
            int suffix = 2;
            while (!used.add(unique)) unique = base + "_" + suffix++;
            setter.set(value, unique);
        }
    }

    public static final class Base {
        public double health = 20.0D;
        public double walkSpeed = 0.25D;
        public double armor = 0.0D;
        public double attackDamage = 4.0D;
        /** Ticks between pattern scans and tick passives. */
        public int aiTick = 10;
        /** Range given to newly made patterns. */
        public double patternDistance = 3.0D;

        void clamp() {
            // Non-finite values return to the field default; health has a floor of 1 while walk
            // speed, armor and damage may be 0.
            health = finite(health, 20.0D, 1.0D, 4096.0D);
            walkSpeed = finite(walkSpeed, 0.25D, 0.0D, 32.0D);
            armor = finite(armor, 0.0D, 0.0D, 2048.0D);
            attackDamage = finite(attackDamage, 4.0D, 0.0D, 2048.0D);
            // A floor of 1 keeps the interval positive; 200 ticks is the slowest allowed.
            aiTick = clampInt(aiTick, 1, 200);
            patternDistance = finite(patternDistance, 3.0D, 0.0D, 128.0D);
        }
    }

    public static final class Appearance {
        /** "texture", "player" or "url". */
        public String textureMode = "texture";
        public String textureId = "";
        public String texturePlayer = "";
        public String textureUrl = "";
        /** Legacy GeckoLib fields, moved into the NPC model settings when first applied. */
        public boolean useGeckoLibModel = false;
        public String geckoModelId = "";
        public String geckoAnimationFile = "";
        public String geckoIdleAnimation = "";
        public String geckoWalkAnimation = "";
        public String geckoAttackAnimation = "";
        public String geckoHurtAnimation = "";
        public double scale = 1.0D;

        void clamp() {
            String mode = cleanText(textureMode, "texture", 16);
            // The mode check is case-sensitive, so unknown modes, "Player" included, fall back to
            // "texture"; the other texture fields are kept whatever the mode, so switching modes
            // loses none of them.
            textureMode = "player".equals(mode) || "url".equals(mode) ? mode : "texture";
            textureId = cleanText(textureId, "", 512);
            texturePlayer = cleanText(texturePlayer, "", 64);
            textureUrl = cleanText(textureUrl, "", 1024);
            geckoModelId = cleanText(geckoModelId, "", 512);
            geckoAnimationFile = cleanText(geckoAnimationFile, "", 512);
            geckoIdleAnimation = cleanText(geckoIdleAnimation, "", 96);
            geckoWalkAnimation = cleanText(geckoWalkAnimation, "", 96);
            geckoAttackAnimation = cleanText(geckoAttackAnimation, "", 96);
            geckoHurtAnimation = cleanText(geckoHurtAnimation, "", 96);
            scale = finite(scale, 1.0D, 0.05D, 16.0D);
        }
    }

    public static final class Combat {
        public boolean suppressNativeAttacks = false;
        public boolean basicAttackEnabled = true;
        public double aggroRange = 24.0D;
        public boolean magicAutoCastEnabled = false;
        public String magicProvider = "irons_spellbooks";
        public boolean useIronSpells = false;
        public boolean useVanillaMelee = true;

        void clamp() {
            // Only the range and provider id need repair, since booleans cannot hold invalid
            // values; a blank provider falls back to "irons_spellbooks".
            aggroRange = finite(aggroRange, 24.0D, 1.0D, 128.0D);
            magicProvider = cleanText(magicProvider, "irons_spellbooks", 96);
        }
    }

    public static final class Targeting {
        public boolean scanWhenNoTarget = true;
        public double scanRange = 24.0D;
        public boolean lineOfSight = false;
        public double awarenessFovDegrees = 160.0D;
        public double instantCombatAngleDegrees = 60.0D;
        public int detectToCombatTicks = 0;
        public boolean targetEntityRulesEnabled = false;
        public List<String> targetEntityIds = new ArrayList<>();
        public boolean targetTagRulesEnabled = false;
        public List<String> targetIncludeTags = new ArrayList<>();
        public List<String> targetExcludeTags = new ArrayList<>();
        public boolean targetTagsAttackSameFaction = false;

        void clamp() {
            scanRange = finite(scanRange, 24.0D, 1.0D, 128.0D);
            awarenessFovDegrees = finite(awarenessFovDegrees, 160.0D, 1.0D, 360.0D);
            instantCombatAngleDegrees = finite(instantCombatAngleDegrees, 60.0D, 0.0D, 180.0D);
            // A detection delay of 0 up to 600 ticks is allowed.
            detectToCombatTicks = clampInt(detectToCombatTicks, 0, 600);
            // Entity ids allow 256 entries of up to 256 characters and the tag lists 64 of up to
            // 128; lists that are already ArrayLists are cleaned in place.
            targetEntityIds = cleanList(targetEntityIds, 256, 256);
            targetIncludeTags = cleanList(targetIncludeTags, 64, 128);
            targetExcludeTags = cleanList(targetExcludeTags, 64, 128);
        }
    }

    public static final class Movement {
        public boolean approachTarget = true;

        /**
         * Empty because the section's only field is a boolean, which needs no repair.
         */
        void clamp() {
        }
    }

    public static final class HitReaction {
        /** "knockback", "stagger" or "none". */
        public String mode = "knockback";
        public int staggerTicks = 10;
        public int cooldownTicks = 20;
        public double minimumDamage = 0.0D;
        public boolean interruptPattern = true;
        public String behavior = "hurt";

        void clamp() {
            // Unlike the appearance mode, this one is lowercased first, so "Stagger" becomes
            // "stagger"; anything unknown becomes "knockback".
            String clean = cleanText(mode, "knockback", 16).toLowerCase(Locale.ROOT);
            mode = "stagger".equals(clean) || "none".equals(clean) ? clean : "knockback";
            // staggerTicks is kept at least 1 whatever the mode, and the cooldown ranges 0..1200
            // ticks.
            staggerTicks = clampInt(staggerTicks, 1, 200);
            cooldownTicks = clampInt(cooldownTicks, 0, 1200);
            minimumDamage = finite(minimumDamage, 0.0D, 0.0D, 2048.0D);
            // behavior is free text of up to 64 characters, reset to "hurt" when blank.
            behavior = cleanText(behavior, "hurt", 64);
        }
    }

    /** Follow-up workflow run once when the NPC dies. */
    public static final class AfterActions {
        public boolean enabled = false;
        public List<AfterActionStep> steps = new ArrayList<>();
        /** Older flat list of action types. */
        public List<MobAction> actions = new ArrayList<>();

        void clamp() {
            // Steps and the flat action list are repaired separately, each capped at 64; only
            // steps get ids, made unique so nextOnSuccess and nextOnFailure each name a single
            // step.
            steps = mutable(steps);
            actions = mutable(actions);
            steps.removeIf(Objects::isNull);
            actions.removeIf(Objects::isNull);
            trim(steps, 64);
            trim(actions, 64);
            for (AfterActionStep value : steps) value.clamp();
            for (MobAction value : actions) value.clamp();
            uniqueIds(steps, value -> value.id, (value, id) -> value.id = id, "after_step");
        }
    }

    public static final class AfterActionStep {
        public String id = "after_step";
        public boolean enabled = true;
        /** "action", "event", "item" or "experience". */
        public String kind = "action";
        public int delayTicks = 0;
        /**
         * "always", "killer_present", "killer_player", "killer_health_below", "killer_has_tag",
         * "npc_has_tag", "random_chance" or "mod_loaded".
         */
        public String condition = "always";
        public double conditionValue = 100.0D;
        public String conditionText = "";
        public boolean invertCondition = false;
        /** Step id to continue with; blank means the next step in the list. */
        public String nextOnSuccess = "";
        public String nextOnFailure = "";
        public int experience = 0;
        public ItemReward reward = new ItemReward();
        public String eventId = "";
        public MobAction action = MobAction.simple("drm:play_model_behavior");

        /**
         * Builds a step with only the kind set: the kind is trimmed and null or blank gives
         * "action", but no other check happens until clamp.
         */
        public static AfterActionStep of(String kind) {
            AfterActionStep step = new AfterActionStep();
            step.kind = kind == null || kind.isBlank() ? "action" : kind.trim();
            return step;
        }

        void clamp() {
            String cleanKind = cleanText(kind, "action", 16);
            // The kind check is case-sensitive, so of("Item") ends up as "action" once clamped.
            kind = "experience".equals(cleanKind) || "item".equals(cleanKind) || "event".equals(cleanKind) ? cleanKind : "action";
            delayTicks = clampInt(delayTicks, 0, 36000);
            // The condition is only trimmed and cut to 32 characters, not checked against the
            // known names, so an unknown condition survives clamping.
            condition = cleanText(condition, "always", 32);
            // conditionValue is pinned to 0..100 for every condition type.
            conditionValue = finite(conditionValue, 100.0D, 0.0D, 100.0D);
            conditionText = cleanText(conditionText, "", 128);
            // Step references are only cleaned, not checked against the ids present in the list.
            nextOnSuccess = cleanText(nextOnSuccess, "", 96);
            nextOnFailure = cleanText(nextOnFailure, "", 96);
            experience = clampInt(experience, 0, 1000000);
            // reward and action are created on demand, so every step has both sub-objects whatever
            // its kind, and the unused ones still round-trip through JSON.
            reward = reward == null ? new ItemReward() : reward;
            reward.clamp();
            eventId = cleanText(eventId, "", 128);
            action = action == null ? MobAction.simple("drm:play_model_behavior") : action;
            action.clamp();
        }
    }

    public static final class ItemReward {
        public String itemId = "";
        public int count = 1;
        /** "killer" gives the items to a killing player; anything else drops them. */
        public String recipient = "drop";

        void clamp() {
            itemId = cleanText(itemId, "", 256);
            count = clampInt(count, 1, 4096);
            // "killer" is matched case-sensitively after trimming; every other value, blank
            // included, becomes "drop".
            recipient = "killer".equals(cleanText(recipient, "drop", 16)) ? "killer" : "drop";
        }
    }

    /** Pattern choice used when no pattern-manager flow applies. */
    public static final class PatternFlow {
        /** "weighted_random", "sequence", "chain_combo" or anything else for priority then weight. */
        public String mode = "weighted_random";
        public boolean avoidImmediateRepeat = true;
        public int globalCooldownTicks = 0;

        void clamp() {
            // The mode is stored as given after trimming and cutting to 32 characters; no value is
            // rejected.
            mode = cleanText(mode, "weighted_random", 32);
            globalCooldownTicks = clampInt(globalCooldownTicks, 0, 2400);
        }
    }

    public static final class PatternManager {
        public String activeFlowId = "main";
        /**
         * Starts with one default flow "main"; when a file has a flows key Gson replaces this
         * list, so a file with an empty flows array keeps no flows.
         */
        public List<PatternFlowPlan> flows = new ArrayList<>(List.of(new PatternFlowPlan()));

        /** The flow named by activeFlowId, else the first flow, or null without flows. */
        public PatternFlowPlan activeFlow() {
            if (flows == null || flows.isEmpty()) return null;
            for (PatternFlowPlan flow : flows) {
                // The id match is exact and case-sensitive.
                if (flow != null && flow.id != null && flow.id.equals(activeFlowId)) return flow;
            }
            // Falls back to the first non-null flow; nulls are skipped because this can run before
            // clamp removes them.
            for (PatternFlowPlan flow : flows) if (flow != null) return flow;
            return null;
        }

        public void clamp() {
            flows = mutable(flows);
            flows.removeIf(Objects::isNull);
            trim(flows, 32);
            for (PatternFlowPlan value : flows) value.clamp();
            // Ids are made unique before the lookup so the active id resolves to exactly one flow.
            uniqueIds(flows, value -> value.id, (value, id) -> value.id = id, "flow");
            PatternFlowPlan active = activeFlow();
            // An active id that matches no flow is rewritten to the resolved flow's id, so flows
            // "main" and "boss" with activeFlowId "phase2" end up active on "main"; with no flows
            // the id is only cleaned, defaulting to "main".
            activeFlowId = active == null ? cleanText(activeFlowId, "main", 96) : active.id;
        }
    }

    /** One flow of the pattern manager: when it applies and which patterns it runs. */
    public static final class PatternFlowPlan {
        public String id = "main";
        public String name = "";
        /** "weighted_random", "sequence", "chain_combo" or anything else for priority then weight. */
        public String mode = "weighted_random";
        public int globalCooldownTicks = 0;
        public boolean avoidImmediateRepeat = true;
        /** "stop" ends a chain at a step that cannot run; "skip" moves past it. */
        public String comboFailurePolicy = "stop";
        /**
         * "general", "self_health_below", "target_health_below", "self_has_tag", "target_has_tag"
         * or "npc_weapon_changed".
         */
        public String eventType = "general";
        public double eventPercent = 50.0D;
        public String eventTag = "";
        public String eventItemId = "";
        /** Editor canvas offset of the flow. */
        public double canvasX = 0.0D;
        public double canvasY = 0.0D;
        public List<PatternStep> steps = new ArrayList<>();

        void clamp() {
            // A blank flow id becomes "main" here, and PatternManager's uniqueIds then renames
            // repeats, so two blank flows become "main" and "main_2".
            id = cleanText(id, "main", 96);
            name = cleanText(name, "", 96);
            mode = cleanText(mode, "weighted_random", 32);
            globalCooldownTicks = clampInt(globalCooldownTicks, 0, 2400);
            // Only an exact "skip" after trimming is kept; every other value becomes "stop".
            comboFailurePolicy = "skip".equals(cleanText(comboFailurePolicy, "stop", 16)) ? "skip" : "stop";
            // eventType is only trimmed and cut, while eventPercent is pinned to 0..100 for every
            // type.
            eventType = cleanText(eventType, "general", 32);
            eventPercent = finite(eventPercent, 50.0D, 0.0D, 100.0D);
            eventTag = cleanText(eventTag, "", 128);
            eventItemId = cleanText(eventItemId, "", 256);
            canvasX = finite(canvasX, 0.0D, -4096.0D, 4096.0D);
            canvasY = finite(canvasY, 0.0D, -4096.0D, 4096.0D);
            // Steps carry no id, so they are capped at 64 and clamped but not deduplicated; two
            // steps may name the same pattern.
            steps = mutable(steps);
            steps.removeIf(Objects::isNull);
            trim(steps, 64);
            for (PatternStep value : steps) value.clamp();
        }
    }

    public static final class PatternStep {
        public String patternId = "";
        public boolean enabled = true;
        public int weight = 1;
        public int priority = 0;
        public int cooldownTicks = 0;
        public int chancePercent = 100;
        /** Wait after this step's pattern ends before a chain continues. */
        public int transitionDelayTicks = 0;
        /** Editor canvas offset of the step card. */
        public double canvasX = 0.0D;
        public double canvasY = 0.0D;

        void clamp() {
            // patternId may stay blank and is not checked against the document's patterns.
            patternId = cleanText(patternId, "", 96);
            // A weight of 0 is allowed and priority may go down to -1000.
            weight = clampInt(weight, 0, 1000);
            priority = clampInt(priority, -1000, 1000);
            cooldownTicks = clampInt(cooldownTicks, 0, 2400);
            chancePercent = clampInt(chancePercent, 0, 100);
            transitionDelayTicks = clampInt(transitionDelayTicks, 0, 1200);
            canvasX = finite(canvasX, 0.0D, -4096.0D, 4096.0D);
            canvasY = finite(canvasY, 0.0D, -4096.0D, 4096.0D);
        }
    }

    /** A reusable hitbox shape that hitbox actions name by id. */
    public static final class HitboxDefinition {
        public String id = "hitbox";
        public String name = "Hitbox";
        /** "box", "capsule", "sphere", "cylinder", "sweep" or "polygon". */
        public String shape = "box";
        public double attackDamage = 4.0D;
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
        public double arcStartH = 90.0D;
        public double arcStartV = 20.0D;
        public double arcEndH = -90.0D;
        public double arcEndV = -20.0D;
        /** Free-text effect and debuff notes the hitbox editor keeps with the shape. */
        public String effect = "";
        public String debuff = "";
        public String effectId = "";
        public int effectAmplifier = 0;
        public int effectDurationTicks = 100;
        public boolean effectShowParticles = true;
        public boolean effectAmbient = false;
        /** Sweep or polygon points, at most 12. */
        public List<Vec3Def> points = new ArrayList<>();

        void clamp() {
            // A blank id becomes "hitbox" here, so the document's uniqueIds sees "hitbox" rather
            // than a blank and numbers repeats as hitbox_2, hitbox_3.
            id = cleanText(id, "hitbox", 96);
            // A new hitbox is named "Hitbox", but a blank name stays blank through clamp.
            name = cleanText(name, "", 96);
            // The shape is lowercased before matching, so "Sphere" is kept as "sphere"; unknown
            // shapes become "box".
            String cleanShape = cleanText(shape, "box", 16).toLowerCase(Locale.ROOT);
            shape = switch (cleanShape) {
                case "capsule", "sphere", "cylinder", "sweep", "polygon" -> cleanShape;
                default -> "box";
            };
            attackDamage = finite(attackDamage, 4.0D, 0.0D, 2048.0D);
            // Every size has a floor of 0.05, so no shape collapses to zero; angles span -360..360
            // and offsets -32..32.
            radius = finite(radius, 0.9D, 0.05D, 32.0D);
            width = finite(width, 1.5D, 0.05D, 64.0D);
            height = finite(height, 1.8D, 0.05D, 64.0D);
            depth = finite(depth, 1.5D, 0.05D, 64.0D);
            thickness = finite(thickness, 0.75D, 0.05D, 16.0D);
            yaw = finite(yaw, 0.0D, -360.0D, 360.0D);
            pitch = finite(pitch, 0.0D, -360.0D, 360.0D);
            offsetX = finite(offsetX, 0.0D, -32.0D, 32.0D);
            offsetY = finite(offsetY, 0.0D, -32.0D, 32.0D);
            offsetZ = finite(offsetZ, 1.0D, -32.0D, 32.0D);
            // A sweep keeps between 2 and 12 steps.
            sweepSteps = clampInt(sweepSteps, 2, 12);
            arcStartH = finite(arcStartH, 90.0D, -360.0D, 360.0D);
            arcStartV = finite(arcStartV, 20.0D, -360.0D, 360.0D);
            arcEndH = finite(arcEndH, -90.0D, -360.0D, 360.0D);
            arcEndV = finite(arcEndV, -20.0D, -360.0D, 360.0D);
            effect = cleanText(effect, "", 256);
            debuff = cleanText(debuff, "", 256);
            effectId = cleanText(effectId, "", 256);
            // effectId is only cleaned, not checked; the amplifier ranges 0..255 and the duration
            // at least 1 tick.
            effectAmplifier = clampInt(effectAmplifier, 0, 255);
            effectDurationTicks = clampInt(effectDurationTicks, 1, 36000);
            points = mutable(points);
            points.removeIf(Objects::isNull);
            // The point cap is read from MobHitboxExecutor's constant rather than a local one.
            trim(points, MobHitboxExecutor.MAX_HITBOX_POINTS);
            for (Vec3Def value : points) value.clamp();
        }
    }

    public static final class Vec3Def {
        public double x;
        public double y;
        public double z;

        /**
         * Gson builds points through this no-argument constructor, so coordinates missing from a
         * file stay 0.
         */
        public Vec3Def() {
        }

        public Vec3Def(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        void clamp() {
            // Non-finite coordinates become 0 and each is pinned to -32..32, the same range as the
            // hitbox offsets.
            x = finite(x, 0.0D, -32.0D, 32.0D);
            y = finite(y, 0.0D, -32.0D, 32.0D);
            z = finite(z, 0.0D, -32.0D, 32.0D);
        }
    }

    public static final class MobPattern {
        public String id = "pattern";
        public String name = "Pattern";
        public boolean enabled = true;
        public MobTrigger trigger = new MobTrigger();
        public int weight = 1;
        public int priority = 0;
        /** Start range in blocks; 0 means any distance. */
        public double range = 3.0D;
        public int chancePercent = 100;
        public int cooldownTicks = 40;
        public int durationTicks = 20;
        /** "default", "hold", "approach", "retreat" or "strafe". */
        public String movementPolicy = "default";
        public double movementSpeed = 1.0D;
        /** Animation clip played by hitbox attacks that name none. */
        public String animation = "";
        public String nextPatternId = "";
        public List<String> tags = new ArrayList<>();
        public List<MobCondition> conditions = new ArrayList<>();
        public List<MobEvent> events = new ArrayList<>();

        void clamp() {
            // A blank id becomes "pattern", so several blank-id patterns come out as "pattern",
            // "pattern_2" and so on after the document's id pass.
            id = cleanText(id, "pattern", 96);
            name = cleanText(name, "", 96);
            trigger = trigger == null ? new MobTrigger() : trigger;
            trigger.clamp();
            weight = clampInt(weight, 0, 1000);
            priority = clampInt(priority, -1000, 1000);
            // A range of 0 is kept, up to 128.
            range = finite(range, 3.0D, 0.0D, 128.0D);
            chancePercent = clampInt(chancePercent, 0, 100);
            cooldownTicks = clampInt(cooldownTicks, 0, 2400);
            // durationTicks has a floor of 1 and a ceiling of 1200.
            durationTicks = clampInt(durationTicks, 1, 1200);
            // The movement policy is only trimmed and cut to 16 characters, not checked against
            // the named policies.
            movementPolicy = cleanText(movementPolicy, "default", 16);
            movementSpeed = finite(movementSpeed, 1.0D, 0.0D, 32.0D);
            animation = cleanText(animation, "", 160);
            nextPatternId = cleanText(nextPatternId, "", 96);
            // Tags are cleaned like the targeting lists: trimmed, blank and repeated entries
            // dropped, at most 32 of up to 64 characters.
            tags = cleanList(tags, 32, 64);
            conditions = mutable(conditions);
            events = mutable(events);
            conditions.removeIf(Objects::isNull);
            events.removeIf(Objects::isNull);
            trim(conditions, 16);
            trim(events, MAX_EVENTS);
            for (MobCondition value : conditions) value.clamp();
            for (MobEvent value : events) value.clamp();
            // Event ids are made unique within this pattern only; another pattern may reuse the
            // same ids.
            uniqueIds(events, value -> value.id, (value, eventId) -> value.id = eventId, "event");
        }
    }

    public static final class MobTrigger {
        /** "target_in_range" or "always"; other types never start the pattern. */
        public String type = "target_in_range";

        void clamp() {
            // The type is only trimmed and cut to 64 characters; unknown types are kept as
            // written.
            type = cleanText(type, "target_in_range", 64);
        }
    }

    public static final class MobCondition {
        /**
         * "distance", "self_health_below", "target_health_below", "not_casting",
         * "has_line_of_sight" or "provider_available".
         */
        public String type = "distance";
        public double min = 0.0D;
        public double max = 128.0D;
        public double percent = 50.0D;
        /** Provider id for "provider_available"; blank means the profile's magic provider. */
        public String targetType = "";

        void clamp() {
            type = cleanText(type, "distance", 64);
            // min is repaired first so it can serve as max's lower bound: min 200 with max 50 ends
            // with max 200, so max is never below min.
            min = finite(min, 0.0D, 0.0D, 1024.0D);
            max = finite(max, 128.0D, min, 1024.0D);
            percent = finite(percent, 50.0D, 0.0D, 100.0D);
            targetType = cleanText(targetType, "", 96);
        }
    }

    /** Actions run at timeTicks, or every repeatEveryTicks for repeatDurationTicks after it. */
    public static final class MobEvent {
        public String id = "event";
        public String label = "";
        public int timeTicks = 0;
        public int repeatEveryTicks = 0;
        public int repeatDurationTicks = 0;
        /** "target", "rescan", "owner" or "self". */
        public String targetPolicy = "target";
        public List<MobAction> actions = new ArrayList<>();

        void clamp() {
            id = cleanText(id, "event", 96);
            label = cleanText(label, "", 96);
            // All three timings range 0..1200 ticks.
            timeTicks = clampInt(timeTicks, 0, 1200);
            repeatEveryTicks = clampInt(repeatEveryTicks, 0, 1200);
            repeatDurationTicks = clampInt(repeatDurationTicks, 0, 1200);
            targetPolicy = cleanText(targetPolicy, "target", 16);
            actions = mutable(actions);
            actions.removeIf(Objects::isNull);
            // Only the first MAX_ACTIONS actions are kept.
            trim(actions, MAX_ACTIONS);
            for (MobAction value : actions) value.clamp();
        }
    }

    /** An action type with free parameters, e.g. drm:hitbox_attack with hitboxId. */
    public static final class MobAction {
        public String type = "drm:noop";
        /**
         * Values are untyped; after a JSON load they hold Gson's generic forms, with numbers as
         * Double by default, so readers should not expect Integer.
         */
        public Map<String, Object> params = new LinkedHashMap<>();

        public static MobAction simple(String type) {
            MobAction action = new MobAction();
            // A null type becomes blank, which clamp turns into "drm:noop".
            action.type = type == null ? "" : type.trim();
            return action;
        }

        public MobAction put(String key, Object value) {
            if (params == null) params = new LinkedHashMap<>();
            // A null key is ignored; a null value is stored but dropped at the next clamp.
            if (key != null) params.put(key, value);
            return this;
        }

        void clamp() {
            type = cleanText(type, "drm:noop", 128);
            // A map of another class, such as one Gson builds while reading, is copied into a
            // LinkedHashMap that keeps its iteration order.
            if (!(params instanceof LinkedHashMap<String, Object>)) {
                params = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
            }
            params.entrySet().removeIf(entry -> entry.getKey() == null || entry.getValue() == null);
            // Over 64 entries, a new map with the first 64 in iteration order replaces the old
            // one, so 70 entries keep the first 64 and a caller holding the old map no longer sees
            // the document's map.
            if (params.size() <= 64) return;
            Map<String, Object> limited = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (limited.size() >= 64) break;
                limited.put(entry.getKey(), entry.getValue());
            }
            params = limited;
        }
    }

    /** Events run when the trigger ("tick", "damaged" or "death") fires and the conditions hold. */
    public static final class MobPassive {
        public boolean enabled = true;
        public String trigger = "tick";
        public List<MobCondition> conditions = new ArrayList<>();
        public List<MobEvent> events = new ArrayList<>();

        void clamp() {
            // The trigger is only trimmed and cut to 32 characters; unknown trigger text is kept.
            trigger = cleanText(trigger, "tick", 32);
            conditions = mutable(conditions);
            events = mutable(events);
            conditions.removeIf(Objects::isNull);
            events.removeIf(Objects::isNull);
            trim(conditions, 16);
            trim(events, MAX_EVENTS);
            for (MobCondition value : conditions) value.clamp();
            // Unlike pattern events, passive events get no id pass, so two events in one passive
            // may share an id.
            for (MobEvent value : events) value.clamp();
        }
    }
}
