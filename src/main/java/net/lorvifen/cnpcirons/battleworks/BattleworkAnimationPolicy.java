/*
 * Holds pure rules for choosing and composing battlework animations, with no game dependencies.
 * Free-form provider and playback strings are normalized to a fixed vocabulary. isConfigured and
 * playbackKey build on that to decide whether a stage carries a playable animation and which clip
 * it is. The tick helpers use equal playback keys to treat adjacent windup, action and recovery
 * stages as one continuous clip, and shouldStartStage uses the same key so that clip is not
 * restarted. ensureComposition mutates a hitbox stage so it always ends up animated: an explicit
 * choice comes first, then a timeline animation action, then a vanilla swing.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.List;
import java.util.Locale;

/**
 * Pure, dependency-free animation composition rules.
 */
public final class BattleworkAnimationPolicy {
    public static final String PROVIDER_NONE = "none";
    public static final String PROVIDER_VANILLA_SWING = "vanilla_swing";
    public static final String PROVIDER_DRM_BEHAVIOR = "drm_behavior";
    public static final String PROVIDER_GECKOLIB = "geckolib";
    public static final String PROVIDER_ENTITY = "entity";
    public static final String PROVIDER_PLAYER_ANIMATOR = "player_animator";
    public static final String PROVIDER_BETTER_COMBAT = "better_combat";

    public static final String VANILLA_MAIN_HAND = "main_hand";
    public static final String ONE_SHOT_PLAYBACK = "once";

    /**
     * Order matters: nextProvider cycles through this list and wraps from the last entry back to
     * none.
     */
    public static final List<String> PROVIDERS = List.of(
            PROVIDER_NONE, PROVIDER_VANILLA_SWING, PROVIDER_DRM_BEHAVIOR, PROVIDER_GECKOLIB,
            PROVIDER_ENTITY, PROVIDER_PLAYER_ANIMATOR, PROVIDER_BETTER_COMBAT);

    private BattleworkAnimationPolicy() {
    }

    /**
     * Input is trimmed and lowercased first. Blank and unknown names both collapse to none, so the
     * result is always an entry of PROVIDERS.
     */
    public static String normalizeProvider(String provider) {
        return switch (clean(provider)) {
            case "vanilla", "vanilla_attack", "swing", PROVIDER_VANILLA_SWING -> PROVIDER_VANILLA_SWING;
            case "behavior", "model", PROVIDER_DRM_BEHAVIOR -> PROVIDER_DRM_BEHAVIOR;
            case "gecko", "geckolib" -> PROVIDER_GECKOLIB;
            case "native_entity", PROVIDER_ENTITY -> PROVIDER_ENTITY;
            case "player_animation", "playeranimation", PROVIDER_PLAYER_ANIMATOR -> PROVIDER_PLAYER_ANIMATOR;
            case "bettercombat", PROVIDER_BETTER_COMBAT -> PROVIDER_BETTER_COMBAT;
            case PROVIDER_NONE, "" -> PROVIDER_NONE;
            default -> PROVIDER_NONE;
        };
    }

    /**
     * Only the loop and hold spellings are recognized; anything else, including null, plays once.
     */
    public static String normalizePlayback(String playback) {
        return switch (clean(playback)) {
            case "loop" -> "loop";
            case "hold_last", "holdlast", "hold" -> "hold_last";
            default -> ONE_SHOT_PLAYBACK;
        };
    }

    /**
     * For example, "gecko" normalizes to geckolib at index 3 and returns entity, while
     * better_combat at index 6 wraps to none.
     */
    public static String nextProvider(String current) {
        int index = PROVIDERS.indexOf(normalizeProvider(current));
        return PROVIDERS.get((Math.max(0, index) + 1) % PROVIDERS.size());
    }

    /**
     * A vanilla swing needs no clip id and none plays nothing, so only the remaining providers
     * require an id.
     */
    public static boolean requiresAnimationId(String provider) {
        String normalized = normalizeProvider(provider);
        return !PROVIDER_NONE.equals(normalized) && !PROVIDER_VANILLA_SWING.equals(normalized);
    }

    public static boolean isConfigured(BattleworkDocument.Animation animation) {
        if (animation == null) return false;
        String provider = normalizeProvider(animation.provider);
        if (PROVIDER_NONE.equals(provider)) return false;
        // A provider that requires an id counts as configured only when the id is non-blank.
        return !requiresAnimationId(provider) || (animation.id != null && !animation.id.isBlank());
    }

    /** Provider, clip id, playback, speed and fade of a configured animation; empty when unconfigured. */
    public static String playbackKey(BattleworkDocument.Animation animation) {
        if (!isConfigured(animation)) return "";
        String id = animation.id == null ? "" : animation.id.trim().toLowerCase(Locale.ROOT);
        // A non-finite speed falls back to 1.0; otherwise speed is clamped to 0.05..8.0, so a
        // speed of 20 yields the same key as 8.
        double speed = Double.isFinite(animation.speed) ? Math.max(0.05, Math.min(8.0, animation.speed)) : 1.0;
        int fade = Math.max(0, Math.min(40, animation.fadeTicks));
        // Speed is written as its raw bit pattern in hex so keys compare exactly, without rounding
        // from decimal formatting; fade is clamped to 0..40 ticks.
        return normalizeProvider(animation.provider) + '|' + id + '|'
                + normalizePlayback(animation.playback) + '|' + Long.toHexString(Double.doubleToLongBits(speed))
                + '|' + fade;
    }

    /**
     * Counts ticks from the given stage through each following stage with the same playback key,
     * so one clip can span several stages. If windup 5 and action 8 share a key and recovery
     * differs, the result is 13 from stage 0 and 8 from stage 1.
     */
    public static int contiguousStageTicks(BattleworkDocument.Pattern pattern, int stageIndex) {
        // Stage indices map 0 to windup, 1 to action and 2 to recovery; any other index yields the
        // minimum of 1.
        if (pattern == null || stageIndex < 0 || stageIndex > 2) return 1;
        BattleworkDocument.Stage[] stages = {pattern.windup, pattern.action, pattern.recovery};
        String key = playbackKey(stages[stageIndex].animation);
        // A stage with no animation counts only its own length.
        if (key.isBlank()) return Math.max(1, stages[stageIndex].ticks);
        int ticks = 0;
        for (int i = stageIndex; i < stages.length
                && key.equals(playbackKey(stages[i].animation)); ++i) {
            ticks += Math.max(0, stages[i].ticks);
        }
        return Math.max(1, ticks);
    }

    /**
     * With windup 5, action 8 and recovery 10, the result from stage 1 is 18; results never drop
     * below 1.
     */
    public static int remainingPatternTicks(BattleworkDocument.Pattern pattern, int stageIndex) {
        if (pattern == null || stageIndex < 0 || stageIndex > 2) return 1;
        BattleworkDocument.Stage[] stages = {pattern.windup, pattern.action, pattern.recovery};
        int ticks = 0;
        for (int i = stageIndex; i < stages.length; ++i) {
            ticks += Math.max(0, stages[i].ticks);
        }
        return Math.max(1, ticks);
    }

    public static int remainingPatternTicksAt(BattleworkDocument.Pattern pattern, int stageIndex,
                                              int stageTick) {
        if (pattern == null || stageIndex < 0 || stageIndex > 2) return 1;
        BattleworkDocument.Stage[] stages = {pattern.windup, pattern.action, pattern.recovery};
        // Elapsed ticks are subtracted only from the current stage, floored at zero: stage 1 of
        // the example at tick 3 leaves 5 + 10 = 15.
        int ticks = Math.max(0, stages[stageIndex].ticks - Math.max(0, stageTick));
        for (int i = stageIndex + 1; i < stages.length; ++i) {
            ticks += Math.max(0, stages[i].ticks);
        }
        return Math.max(1, ticks);
    }

    /**
     * True only when the stage has a configured clip that differs from the active one, so a clip
     * continuing across stages is not restarted.
     */
    public static boolean shouldStartStage(BattleworkDocument.Stage stage, String activePlaybackKey) {
        String next = stage == null ? "" : playbackKey(stage.animation);
        return !next.isBlank() && !next.equals(activePlaybackKey == null ? "" : activePlaybackKey);
    }

    public static boolean stageMayReplaceAuthoredAnimation(int nowTick, int leaseUntilTick) {
        // A stage animation may take over once the authored animation's lease has run out.
        return nowTick >= leaseUntilTick;
    }

    public static boolean stageOwnsAnimation(BattleworkDocument.Stage stage) {
        return stage != null && isConfigured(stage.animation);
    }

    /**
     * Scans every event for either hitbox action type, skipping null events and null actions.
     */
    public static boolean hasHitbox(BattleworkDocument.Stage stage) {
        if (stage == null || stage.events == null) return false;
        for (BattleworkDocument.TimelineEvent event : stage.events) {
            if (event == null || event.actions == null) continue;
            for (BattleworkDocument.Action action : event.actions) {
                if (action != null && ("lorvifen_battleworks:hitbox".equals(action.type)
                        || "lorvifen_battleworks:hitbox_at_position".equals(action.type))) return true;
            }
        }
        return false;
    }

    /**
     * Gives a hitbox stage an animation: migrates a timeline animation action if present,
     * otherwise falls back to a main-hand swing.
     */
    public static void ensureComposition(BattleworkDocument.Stage stage) {
        if (stage == null || !hasHitbox(stage)) return;
        // clamp runs before any check so the selection tests see sanitized values.
        if (stage.animation == null) stage.animation = new BattleworkDocument.Animation();
        stage.animation.clamp();
        // An explicit selection is kept even when it is unconfigured, so neither migration nor the
        // fallback overrides that choice.
        if (stage.animation.explicitSelection) return;
        if (!isConfigured(stage.animation)) migrateTimelineAnimation(stage);
        if (!isConfigured(stage.animation)) {
            // Last resort: a one-shot main-hand swing at normal speed with no fade.
            stage.animation.provider = PROVIDER_VANILLA_SWING;
            stage.animation.id = VANILLA_MAIN_HAND;
            stage.animation.playback = ONE_SHOT_PLAYBACK;
            stage.animation.speed = 1.0;
            stage.animation.fadeTicks = 0;
        }
    }

    /**
     * Takes the first animation action whose values produce a configured animation. Each candidate
     * overwrites the stage fields before the test. If none qualifies, the stage keeps the last
     * candidate's values until the caller's swing fallback replaces all of them.
     */
    private static void migrateTimelineAnimation(BattleworkDocument.Stage stage) {
        for (BattleworkDocument.TimelineEvent event : stage.events) {
            if (event == null || event.actions == null) continue;
            for (BattleworkDocument.Action action : event.actions) {
                if (action == null || !"lorvifen_battleworks:animation".equals(action.type)) continue;
                // Provider defaults to drm_behavior and is stored as written; isConfigured
                // normalizes it when checking.
                stage.animation.provider = action.text("provider", PROVIDER_DRM_BEHAVIOR);
                // The clip id comes from the animation key, then the behavior key, then the
                // literal "attack".
                stage.animation.id = action.text("animation", action.text("behavior", "attack"));
                stage.animation.playback = normalizePlayback(action.text("playback", ONE_SHOT_PLAYBACK));
                stage.animation.speed = action.decimal("speed", 1.0);
                stage.animation.fadeTicks = action.integer("fadeTicks", 2);
                stage.animation.clamp();
                if (isConfigured(stage.animation)) return;
            }
        }
    }

    /** DRM is provider agnostic; exclusive entity renderers cannot share a model slot. */
    public static boolean compatibleWithModel(String animationProvider, String modelProvider) {
        String animation = normalizeProvider(animationProvider);
        // The model provider is only trimmed and lowercased, not normalized, so aliases never
        // match and only canonical names such as geckolib or entity do.
        String model = clean(modelProvider);
        return switch (animation) {
            // DRM behaviors and none work with any model.
            case PROVIDER_NONE, PROVIDER_DRM_BEHAVIOR -> true;
            case PROVIDER_GECKOLIB -> PROVIDER_GECKOLIB.equals(model);
            case PROVIDER_ENTITY -> PROVIDER_ENTITY.equals(model);
            // A vanilla swing works on any model except geckolib.
            case PROVIDER_VANILLA_SWING -> !PROVIDER_GECKOLIB.equals(model);
            // player_animator and better_combat clips need a model that is neither geckolib nor
            // entity.
            case PROVIDER_PLAYER_ANIMATOR, PROVIDER_BETTER_COMBAT -> !PROVIDER_GECKOLIB.equals(model)
                    && !PROVIDER_ENTITY.equals(model);
            default -> false;
        };
    }

    /**
     * Null is treated as an empty string.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
