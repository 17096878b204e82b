/*
 * Turns an animation request from a Battlework document into a PreviewSpec and plays it on a
 * preview actor. Requests come from a stage Animation or an animation Action. They are resolved
 * against the actor's model settings, using client state first and the model API second. The
 * provider is normalized, checked against the model's provider and reduced to a DRM route, or to
 * NONE when nothing can play. play then sends the spec to the standalone humanoid animations when
 * DRM is absent, to the GeckoLib scene preview for geckolib, or otherwise to the client model
 * animation signal. stop clears all three.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import net.lorvifen.cnpcirons.battleworks.BattleworkAnimationPolicy;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.client.DrmGeckoScenePreview;
import net.lorvifen.cnpcirons.client.animation.StandaloneHumanoidAnimations;
import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.client.npcmodel.NpcModelClientState;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcAnimationBinding;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelApi;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettings;
import net.minecraft.world.entity.LivingEntity;

/**
 * Resolves and plays animations on a preview actor.
 */
final class BattleworkPreviewAnimationController {
    /**
     * NONE marks a request that resolved to nothing playable; every playable spec uses DRM.
     */
    enum Route { NONE, DRM }

    /** Immutable, already-resolved preview request. */
    record PreviewSpec(Route route, String provider, String clip, String playback,
                       double speed, int fadeTicks) {

        static PreviewSpec none() {
            // Uses the same defaults as playable specs, but playable() is false, so play rejects
            // it.
            return new PreviewSpec(Route.NONE, "", "", "once", 1.0, 0);
        }

        boolean playable() {
            return route != Route.NONE;
        }

        String key() {
            // Joins every field into one string, so two specs with equal values produce the same
            // key.
            return route + ":" + provider + ":" + clip + ":" + playback + ":" + speed + ":" + fadeTicks;
        }
    }

    private BattleworkPreviewAnimationController() {}

    /** Resolve and immediately trigger one preview animation. */
    static boolean play(LivingEntity actor, BattleworkDocument.Animation animation, int durationTicks) {
        // Returns false when the resolved spec is NONE or its provider is unavailable.
        return play(actor, resolve(actor, animation), durationTicks);
    }

    /** Resolve and immediately trigger one animation action. */
    static boolean play(LivingEntity actor, BattleworkDocument.Action action, int durationTicks) {
        if (action == null || !"lorvifen_battleworks:animation".equals(action.type)) return false;
        // A "durationTicks" param on the action overrides the caller's duration and is raised to
        // at least 1.
        return play(actor, resolve(actor, action), Math.max(1, action.integer("durationTicks", durationTicks)));
    }

    static PreviewSpec resolve(LivingEntity actor, BattleworkDocument.Action action) {
        if (action == null || !"lorvifen_battleworks:animation".equals(action.type)) return PreviewSpec.none();
        String provider = action.text("provider", "drm_behavior");
        // The clip id falls back from "animation" to "behavior" and finally to "attack".
        String id = action.text("animation", action.text("behavior", "attack"));
        return resolve(actor, provider, id, action.text("playback", "once"),
                action.decimal("speed", 1.0), action.integer("fadeTicks", 2));
    }

    static PreviewSpec resolve(LivingEntity actor, BattleworkDocument.Animation animation) {
        if (animation == null) return PreviewSpec.none();
        return resolve(actor, animation.provider, animation.id, animation.playback,
                animation.speed, animation.fadeTicks);
    }

    static PreviewSpec resolve(LivingEntity actor, String provider, String id, String playback,
                               double speed, int fadeTicks) {
        // Prefer the client-side model settings, falling back to the model API.
        NpcModelSettings settings = actor == null ? null : NpcModelClientState.settings(actor);
        // The model API is queried only when the client has no settings for the actor.
        if (settings == null && actor != null) settings = NpcModelApi.settings(actor);
        return resolve(settings, provider, id, playback, speed, fadeTicks);
    }

    static PreviewSpec resolve(NpcModelSettings settings, String providerValue, String id, String playback,
                               double rawSpeed, int rawFade) {
        String provider = BattleworkAnimationPolicy.normalizeProvider(providerValue);
        if ("none".equals(provider)) return PreviewSpec.none();
        // Providers that need a clip id yield nothing for a null or blank id instead of playing a
        // default.
        if (BattleworkAnimationPolicy.requiresAnimationId(provider) && (id == null || id.isBlank())) return PreviewSpec.none();
        // Non-finite speeds become 1, and finite ones are clamped to [.05, 8]; 12 gives 8, and .01
        // gives .05.
        double speed = Double.isFinite(rawSpeed) ? Math.max(.05, Math.min(8, rawSpeed)) : 1;
        int fade = Math.max(0, Math.min(40, rawFade));
        // Every spec built here plays "once", whatever playback was requested.
        String play = "once";
        if ("vanilla_swing".equals(provider)) {
            // A vanilla swing is treated as the model's "attack" behavior binding.
            provider = "drm_behavior"; id = "attack";
        }
        if ("drm_behavior".equals(provider)) {
            NpcAnimationBinding binding = settings == null ? null : settings.behavior(id);
            if (!usable(binding)) return PreviewSpec.none();
            String resolvedProvider = binding.resolvedProvider(settings);
            // Bindings that resolve to "model" produce no spec, and neither do bindings whose
            // provider does not fit the model.
            if (!"model".equals(resolvedProvider)) {
                if (!BattleworkAnimationPolicy.compatibleWithModel(resolvedProvider, settings.provider)) {
                    return PreviewSpec.none();
                }
                // The binding's speed multiplier scales the clamped speed, and drm clamps the
                // product again: 1.5 × 2 gives 3, and 4 × 4 gives 16, clamped to 8.
                return drm(resolvedProvider, binding.clip, "once",
                        binding.speedMultiplier * speed, fade);
            }
            return PreviewSpec.none();
        }
        // Without settings, compatibility is checked against an empty model provider.
        if (!BattleworkAnimationPolicy.compatibleWithModel(
                provider, settings == null ? "" : settings.provider)) return PreviewSpec.none();
        if ("player_animator".equals(provider)
                || "better_combat".equals(provider)) {
            return drm(provider, id, play, speed, fade);
        }
        if ("geckolib".equals(provider)
                || "entity".equals(provider)) {
            return drm(provider, id, play, speed, fade);
        }
        // Providers not named above resolve to nothing.
        return PreviewSpec.none();
    }

    static boolean play(LivingEntity actor, PreviewSpec spec, int durationTicks) {
        // A spec whose provider the catalog reports unavailable is never played.
        if (actor == null || spec == null || !spec.playable()
                || !BattleworkAnimationCatalog.providerAvailable(spec.provider)) return false;
        if (!DrmAccess.available()) {
            // Without DRM, a key made from System.nanoTime() gives every preview call a distinct
            // request.
            return StandaloneHumanoidAnimations.play(actor, spec.provider, spec.clip, spec.speed,
                    durationTicks, false, "preview:" + System.nanoTime());
        }
        if ("geckolib".equals(spec.provider)) {
            // GeckoLib clips go through the scene preview, starting at time 0.0.
            return DrmGeckoScenePreview.time(actor, spec.clip, "play:" + System.nanoTime(), 0.0);
        }
        NpcModelClientState.signalAnimation(actor.getId(), spec.provider, spec.clip,
                spec.playback, spec.speed, Math.max(1, Math.min(600, durationTicks)));
        return true;
    }

    /**
     * Clears every preview animation state from the actor.
     */
    static void stop(LivingEntity actor) {
        // A null actor is a no-op. Otherwise all three playback backends are cleared, whichever
        // one started the animation.
        if (actor == null) return;
        StandaloneHumanoidAnimations.stop(actor);
        DrmGeckoScenePreview.release(actor);
        // Also drop the client model animation state kept under the actor's ID.
        NpcModelClientState.clearAnimation(actor.getId());
    }

    private static PreviewSpec drm(String provider, String clip, String playback,
                                   double speed, int fade) {
        // Speed is clamped again here because callers may pass a scaled value, as the behavior
        // binding branch does.
        return new PreviewSpec(Route.DRM, provider, clip, normalizePlayback(playback),
                Math.max(.05, Math.min(8, speed)), fade);
    }

    private static boolean usable(NpcAnimationBinding binding) {
        // A binding with a null or blank clip counts as missing.
        return binding != null && binding.clip != null && !binding.clip.isBlank();
    }

    private static String normalizePlayback(String value) {
        return BattleworkAnimationPolicy.normalizePlayback(value);
    }
}
