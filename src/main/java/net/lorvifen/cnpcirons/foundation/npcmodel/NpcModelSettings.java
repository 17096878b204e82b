/*
 * Holds one NPC's model setup: which provider renders it, the model and animation asset paths, a
 * texture mode, a scale, and a map from behavior ids to animation bindings. Objects come from the
 * constructor, from fromJson or from fromLegacyAppearance, and each of these ends in clamp(),
 * which forces every field into its allowed set or range. toJson clamps before writing, so copy()
 * is a JSON round trip that yields an independent, clamped object. resolvedBehavior is the lookup
 * used for playback, falling back from a specific behavior to walk, attack or hurt and finally to
 * idle. The private readers wrap Gson access so that missing or mistyped fields yield fallbacks
 * instead of exceptions.
 */
package net.lorvifen.cnpcirons.foundation.npcmodel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class NpcModelSettings {
    /**
     * clamp() always resets schema to this value, and toJson writes the constant, so a schema read
     * from JSON never survives.
     */
    public static final String SCHEMA = "drm.npc_model.v3";
    public static final String PROVIDER_CUSTOM_NPCS = "customnpcs";
    public static final String PROVIDER_GECKOLIB = "geckolib";
    public static final String PROVIDER_ENTITY = "entity";
    public static final String ENTITY_TEXTURE_NATIVE = "native";
    public static final String ENTITY_TEXTURE_OVERRIDE = "override";
    public static final int MAX_PATH_CHARS = 512;
    public static final int MAX_CLIP_CHARS = 96;
    public static final int MAX_BEHAVIOR_ID_CHARS = 64;
    public static final int MAX_BEHAVIORS = 64;

    public static final String BEHAVIOR_IDLE = "idle";
    public static final String BEHAVIOR_WALK = "walk";
    public static final String BEHAVIOR_SPRINT = "sprint";
    public static final String BEHAVIOR_ATTACK = "attack";
    public static final String BEHAVIOR_HURT = "hurt";
    public static final String BEHAVIOR_DEATH = "death";

    public String schema = SCHEMA;
    public String provider = PROVIDER_CUSTOM_NPCS;
    public String model = "";
    public String animation = "";
    public String entityTextureMode = ENTITY_TEXTURE_NATIVE;
    /**
     * Insertion order is kept and is the order toJson writes. Keys are normalized ids, at most
     * MAX_BEHAVIORS of them. The map is final, so it is cleared and refilled in place rather than
     * replaced.
     */
    public final Map<String, NpcAnimationBinding> behaviors = new LinkedHashMap<>();
    public double assetScale = 1.0;

    /**
     * Every new object starts with the six default bindings, so lookups of the standard ids never
     * miss on fresh settings.
     */
    public NpcModelSettings() {
        installDefaultBehaviors();
    }

    public static NpcModelSettings defaults() { return new NpcModelSettings(); }

    /**
     * A present "behaviors" object replaces the defaults entirely, so {"behaviors":{}} ends with
     * an empty map. Only when that object is absent are the flat legacy clip fields read.
     */
    public static NpcModelSettings fromJson(JsonObject object) {
        NpcModelSettings settings = defaults();
        if (object == null) return settings;
        settings.schema = text(object, "schema", SCHEMA);
        settings.provider = text(object, "provider", PROVIDER_CUSTOM_NPCS);
        settings.model = text(object, "model", "");
        settings.animation = text(object, "animation", "");
        settings.entityTextureMode = text(object, "entityTextureMode", ENTITY_TEXTURE_NATIVE);
        settings.assetScale = number(object, "assetScale", 1.0);
        JsonObject configuredBehaviors = childOrNull(object, "behaviors");
        if (configuredBehaviors != null) {
            settings.behaviors.clear();
            for (Map.Entry<String, JsonElement> entry : configuredBehaviors.entrySet()) {
                String behaviorId = normalizeBehaviorId(entry.getKey());
                // A key such as "!!!" normalizes to "" and is dropped. Keys that collapse to the
                // same id overwrite each other, last one winning. Once 64 ids are held, later
                // entries are skipped, even ones that repeat a kept id.
                if (!behaviorId.isBlank() && settings.behaviors.size() < MAX_BEHAVIORS) {
                    settings.behaviors.put(behaviorId, NpcAnimationBinding.fromJson(entry.getValue()));
                }
            }
        } else settings.readLegacyClips(object);
        settings.clamp();
        return settings;
    }

    /**
     * Legacy data is used only when useGeckoLibModel is true; otherwise plain defaults with the
     * customnpcs provider are returned.
     */
    public static NpcModelSettings fromLegacyAppearance(JsonObject appearance) {
        NpcModelSettings settings = defaults();
        if (appearance == null || !bool(appearance, "useGeckoLibModel", false)) return settings;
        settings.provider = PROVIDER_GECKOLIB;
        settings.model = text(appearance, "geckoModelId", "");
        settings.animation = text(appearance, "geckoAnimationFile", "");
        settings.setClip(BEHAVIOR_IDLE, text(appearance, "geckoIdleAnimation", BEHAVIOR_IDLE));
        settings.setClip(BEHAVIOR_WALK, text(appearance, "geckoWalkAnimation", BEHAVIOR_WALK));
        // Sprint copies walk's clip and death copies hurt's clip, so walk and hurt must be set
        // first.
        settings.setClip(BEHAVIOR_SPRINT, settings.clip(BEHAVIOR_WALK));
        settings.setClip(BEHAVIOR_ATTACK, text(appearance, "geckoAttackAnimation", BEHAVIOR_ATTACK));
        settings.setClip(BEHAVIOR_HURT, text(appearance, "geckoHurtAnimation", BEHAVIOR_HURT));
        settings.setClip(BEHAVIOR_DEATH, settings.clip(BEHAVIOR_HURT));
        settings.assetScale = number(appearance, "scale", 1.0);
        settings.clamp();
        return settings;
    }

    /**
     * This clamps, and so mutates, the object before writing. The flat "clips" object repeats four
     * clips (not sprint or death) for readers of the older layout. fromJson ignores it whenever
     * "behaviors" is present.
     */
    public JsonObject toJson() {
        clamp();
        JsonObject object = new JsonObject();
        object.addProperty("schema", SCHEMA);
        object.addProperty("provider", provider);
        object.addProperty("model", model);
        object.addProperty("animation", animation);
        object.addProperty("entityTextureMode", entityTextureMode);
        JsonObject behaviorObject = new JsonObject();
        for (Map.Entry<String, NpcAnimationBinding> entry : behaviors.entrySet()) behaviorObject.add(entry.getKey(), entry.getValue().toJson());
        object.add("behaviors", behaviorObject);
        JsonObject clips = new JsonObject();
        clips.addProperty(BEHAVIOR_IDLE, clip(BEHAVIOR_IDLE));
        clips.addProperty(BEHAVIOR_WALK, clip(BEHAVIOR_WALK));
        clips.addProperty(BEHAVIOR_ATTACK, clip(BEHAVIOR_ATTACK));
        clips.addProperty(BEHAVIOR_HURT, clip(BEHAVIOR_HURT));
        object.add("clips", clips);
        object.addProperty("assetScale", assetScale);
        return object;
    }

    /**
     * Also clamps this object as a side effect of toJson.
     */
    public NpcModelSettings copy() { return fromJson(toJson()); }

    public boolean usesGeckoLib() {
        return PROVIDER_GECKOLIB.equals(provider) && !model.isBlank();
    }

    public boolean usesModdedEntity() {
        return PROVIDER_ENTITY.equals(provider) && !model.isBlank();
    }

    public boolean usesEntityTextureOverride() {
        return usesModdedEntity() && ENTITY_TEXTURE_OVERRIDE.equals(entityTextureMode);
    }

    /**
     * Any non-null binding whose provider field is not "model" counts, even when the main provider
     * is customnpcs.
     */
    public boolean hasRuntimeIntegration() {
        if (usesGeckoLib() || usesModdedEntity()) return true;
        for (NpcAnimationBinding binding : behaviors.values()) {
            if (binding != null && !"model".equals(binding.provider)) return true;
        }
        return false;
    }

    public NpcAnimationBinding behavior(String behaviorId) {
        return behaviors.get(normalizeBehaviorId(behaviorId));
    }

    /**
     * Example: "attack.heavy" with no usable binding falls to "attack". "sprint" with a blank clip
     * falls to "walk". An id such as "jump" goes straight to idle. If idle is unusable too, the
     * result is null.
     */
    public NpcAnimationBinding resolvedBehavior(String behaviorId) {
        String normalized = normalizeBehaviorId(behaviorId);
        NpcAnimationBinding direct = usable(behaviors.get(normalized));
        if (direct != null) return direct;
        if (BEHAVIOR_SPRINT.equals(normalized)) direct = usable(behaviors.get(BEHAVIOR_WALK));
        else if (normalized.startsWith("attack.")) direct = usable(behaviors.get(BEHAVIOR_ATTACK));
        else if (BEHAVIOR_DEATH.equals(normalized)) direct = usable(behaviors.get(BEHAVIOR_HURT));
        if (direct != null) return direct;
        return usable(behaviors.get(BEHAVIOR_IDLE));
    }

    /**
     * This is an exact lookup with no fallback; an absent binding gives "".
     */
    public String clip(String behaviorId) {
        NpcAnimationBinding binding = behavior(behaviorId);
        return binding == null ? "" : binding.clip;
    }

    /**
     * A missing binding is created from that id's default before its clip is replaced, so its
     * other settings start from defaults. A null clip is stored as "".
     */
    public void setClip(String behaviorId, String clip) {
        String normalized = normalizeBehaviorId(behaviorId);
        if (normalized.isBlank()) return;
        NpcAnimationBinding binding = behaviors.computeIfAbsent(normalized, ignored -> defaultBinding(normalized));
        binding.clip = clip == null ? "" : clip;
        binding.clamp();
    }

    /**
     * Example: provider "GeckoLib" becomes "geckolib", while "bedrock" becomes "customnpcs". Any
     * texture mode other than "override" becomes "native". Backslashes in paths become forward
     * slashes.
     */
    public void clamp() {
        schema = SCHEMA;
        provider = safe(provider, 32).toLowerCase(Locale.ROOT);
        if (!PROVIDER_GECKOLIB.equals(provider) && !PROVIDER_ENTITY.equals(provider)) provider = PROVIDER_CUSTOM_NPCS;
        entityTextureMode = safe(entityTextureMode, 16).toLowerCase(Locale.ROOT);
        if (!ENTITY_TEXTURE_OVERRIDE.equals(entityTextureMode)) entityTextureMode = ENTITY_TEXTURE_NATIVE;
        model = safe(model, MAX_PATH_CHARS).replace('\\', '/');
        animation = safe(animation, MAX_PATH_CHARS).replace('\\', '/');
        // The retired humanoid model also discards all custom bindings and reinstalls the
        // defaults. The jar fist replacement keeps the bindings. The last branch swaps only the
        // animation file when the model is not one of the two retired ones.
        if (isRetiredHumanoidModel(model)) {
            model = "geometry/default_zombie.geo.json";
            animation = "animations/default_zombie.animation.json";
            behaviors.clear();
            installDefaultBehaviors();
        } else if (isRetiredJarFistModel(model)) {
            model = "geometry/jar_fist/jar_fist.geo.json";
            animation = "animations/jar_fist/jar_fist.animation.json";
        } else if ("animations/default_humanoid.animation.json".equalsIgnoreCase(animation)) {
            animation = "animations/default_zombie.animation.json";
        }
        // Keys are normalized again because entries may have been added directly to the public
        // map. Null bindings become fresh ones. Colliding keys keep the later binding, and the
        // 64-entry cap applies as in fromJson.
        Map<String, NpcAnimationBinding> cleanBehaviors = new LinkedHashMap<>();
        for (Map.Entry<String, NpcAnimationBinding> entry : behaviors.entrySet()) {
            String id = normalizeBehaviorId(entry.getKey());
            if (id.isBlank() || cleanBehaviors.size() >= MAX_BEHAVIORS) continue;
            NpcAnimationBinding binding = entry.getValue() == null ? new NpcAnimationBinding() : entry.getValue();
            binding.clamp();
            cleanBehaviors.put(id, binding);
        }
        behaviors.clear();
        behaviors.putAll(cleanBehaviors);
        // NaN or infinite values reset to 1.0, and anything else is bounded, e.g. 20 becomes 16
        // and 0 becomes 0.05.
        if (!Double.isFinite(assetScale)) assetScale = 1.0;
        assetScale = Math.max(0.05, Math.min(16.0, assetScale));
    }

    private void installDefaultBehaviors() {
        behaviors.put(BEHAVIOR_IDLE, defaultBinding(BEHAVIOR_IDLE));
        behaviors.put(BEHAVIOR_WALK, defaultBinding(BEHAVIOR_WALK));
        behaviors.put(BEHAVIOR_SPRINT, defaultBinding(BEHAVIOR_SPRINT));
        behaviors.put(BEHAVIOR_ATTACK, defaultBinding(BEHAVIOR_ATTACK));
        behaviors.put(BEHAVIOR_HURT, defaultBinding(BEHAVIOR_HURT));
        behaviors.put(BEHAVIOR_DEATH, defaultBinding(BEHAVIOR_DEATH));
    }

    /**
     * Each clip is read from the nested "clips" object, then from the flat "*Clip" key, then from
     * a default. Example: {"walkClip":"run"} sets both walk and sprint to "run". Hurt defaults to
     * "death".
     */
    private void readLegacyClips(JsonObject object) {
        JsonObject clips = child(object, "clips");
        setClip(BEHAVIOR_IDLE, text(clips, BEHAVIOR_IDLE, text(object, "idleClip", BEHAVIOR_IDLE)));
        setClip(BEHAVIOR_WALK, text(clips, BEHAVIOR_WALK, text(object, "walkClip", BEHAVIOR_WALK)));
        setClip(BEHAVIOR_SPRINT, clip(BEHAVIOR_WALK));
        setClip(BEHAVIOR_ATTACK, text(clips, BEHAVIOR_ATTACK, text(object, "attackClip", "attack1")));
        setClip(BEHAVIOR_HURT, text(clips, BEHAVIOR_HURT, text(object, "hurtClip", "death")));
        setClip(BEHAVIOR_DEATH, clip(BEHAVIOR_HURT));
    }

    /**
     * Sprint reuses the walk clip at 1.3 times speed. Any id without its own case, including ids
     * that are not standard, gets the idle binding.
     */
    private static NpcAnimationBinding defaultBinding(String behaviorId) {
        NpcAnimationBinding binding = switch (normalizeBehaviorId(behaviorId)) {
            case BEHAVIOR_WALK -> NpcAnimationBinding.of("walk", "loop", "customnpcs_movement");
            case BEHAVIOR_SPRINT -> {
                NpcAnimationBinding sprint = NpcAnimationBinding.of("walk", "loop", "customnpcs_movement");
                sprint.speedMultiplier = 1.3;
                yield sprint;
            }
            case BEHAVIOR_ATTACK -> NpcAnimationBinding.of("attack1", "once", "fixed");
            case BEHAVIOR_HURT -> NpcAnimationBinding.of("death", "once", "fixed");
            case BEHAVIOR_DEATH -> NpcAnimationBinding.of("death", "hold_last", "fixed");
            default -> NpcAnimationBinding.of("idle", "loop", "fixed");
        };
        return binding;
    }

    /**
     * A missing binding, or one with a blank clip, counts as absent, so resolvedBehavior moves on
     * to its next fallback.
     */
    private static NpcAnimationBinding usable(NpcAnimationBinding binding) {
        return binding == null || binding.clip == null || binding.clip.isBlank() ? null : binding;
    }

    /**
     * The value is trimmed and cut to 64 characters, then lowercased. Only a-z, 0-9 and the
     * characters _ - . : are kept. Example: " Attack.Heavy! " becomes "attack.heavy". Because the
     * cut comes first, the result never exceeds 64 characters.
     */
    public static String normalizeBehaviorId(String value) {
        String clean = safe(value, MAX_BEHAVIOR_ID_CHARS).toLowerCase(Locale.ROOT);
        StringBuilder normalized = new StringBuilder(clean.length());
        for (int i = 0; i < clean.length(); i++) {
            char character = clean.charAt(i);
            if ((character >= 'a' && character <= 'z') || (character >= '0' && character <= '9') || character == '_' || character == '-' || character == '.' || character == ':')
                normalized.append(character);
        }
        return normalized.toString();
    }

    private static boolean isRetiredHumanoidModel(String value) {
        return "geometry/default_humanoid.geo.json".equalsIgnoreCase(value);
    }

    private static boolean isRetiredJarFistModel(String value) {
        return "geometry/real_jar_fist.geo.json".equalsIgnoreCase(value);
    }

    /**
     * An empty object in place of a missing one lets text() return its fallback for every key.
     */
    private static JsonObject child(JsonObject object, String key) {
        JsonObject child = childOrNull(object, key);
        return child == null ? new JsonObject() : child;
    }

    private static JsonObject childOrNull(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * A JSON number comes back as its text. An element that Gson cannot read as a string throws,
     * and the fallback is used instead.
     */
    static String text(JsonObject object, String key, String fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsString(); } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * A numeric string such as "2.5" is parsed by Gson. Text that is not a number throws, and the
     * fallback is used instead.
     */
    static double number(JsonObject object, String key, double fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsDouble(); } catch (RuntimeException ignored) { return fallback; }
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) return fallback;
        try { return element.getAsBoolean(); } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Null becomes "", and other values are trimmed before being cut to maxChars.
     */
    static String safe(String value, int maxChars) {
        String clean = value == null ? "" : value.trim();
        return clean.length() <= maxChars ? clean : clean.substring(0, maxChars);
    }
}
