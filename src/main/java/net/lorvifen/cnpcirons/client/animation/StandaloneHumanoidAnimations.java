/*
 * Runs humanoid clip playback on the client while DrmAccess.available() is false; otherwise it
 * only registers core stacks with the NpcActorClientRegistry API. Clip requests arrive as JSON
 * keyed by entity id. If the entity is not loaded yet, they wait up to 40 ticks in a pending
 * queue. They are then resolved by provider into a library animation and started on a per-actor
 * backend. A client clock, reset on every world change, drives expiry and the render tick
 * HumanoidPoseRenderer uses to skip duplicate posing. Preview playback is left off the clock and
 * advanced frame by frame through advancePreview or PreviewBridge.
 */
package net.lorvifen.cnpcirons.client.animation;

import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.minecraft.world.entity.LivingEntity;

/**
 * Owns no-DRM humanoid renderer state and isolates animation-library adapters.
 */
public final class StandaloneHumanoidAnimations {
    /**
     * Per-actor playback. core states come from a registered stack factory and never expire;
     * preview states are not ticked by the clock; until is the clock tick that ends playback;
     * signature dedupes repeated requests; combo cycles weapon attacks; advanced counts ticks
     * since the clip started.
     */
    static final class State {
        final HumanoidAnimationBackend backend;
        boolean core, preview; long until; String signature = ""; int combo, advanced;
        State(HumanoidAnimationBackend value) { backend = value; }
    }
    /**
     * Weak keys let unloaded entities drop out without an explicit stop.
     */
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();
    /**
     * At most one waiting request per entity id; a newer one replaces it.
     */
    private static final Map<Integer, Pending> PENDING = new HashMap<>();
    /**
     * REPORTED holds messages already logged; CORE_FACTORIES holds provider ids whose stack
     * factory was already attempted.
     */
    private static final Set<String> REPORTED = new HashSet<>(), CORE_FACTORIES = new HashSet<>();
    /**
     * Clip request received before the client entity exists.
     */
    private record Pending(String uuid, String json, long until) { }
    /**
     * world is compared by identity to detect a level change; clock counts ticks since the last
     * change.
     */
    private static Object world; private static long clock;

    /** Utility class. */
    private StandaloneHumanoidAnimations() {}
    /** @return whether PlayerAnimLib is present */
    private static boolean pal() {
        // Library presence is probed by a class lookup on every call, and the result picks between
        // the two backend classes.
        return DrmAccess.type("com.zigythebird.playeranim.animation.PlayerAnimResources") != null;
    }
    /** Returns the actor's state, creating it with the available backend. */
    private static State state(LivingEntity actor) {
        var existing = STATES.get(actor); if (existing != null) return existing;
        // The backend is built reflectively, so only the adapter for the library that is present
        // gets loaded.
        String name = pal() ? "PalAnimationBackend" : "PlayerAnimatorBackend";
        var backend = DrmAccess.construct("net.lorvifen.cnpcirons.client.animation." + name);
        if (backend instanceof HumanoidAnimationBackend value) {
            var result = new State(value); STATES.put(actor, result); return result;
        }
        // play reports this exception and prepareCoreStack drops it.
        throw new IllegalStateException("Humanoid animation library unavailable");
    }
    public static HumanoidAnimationBackend backend(LivingEntity actor) {
        var value = STATES.get(actor); return value == null ? null : value.backend;
    }
    /** Combines the client clock with the actor's advanced ticks. */
    static long renderTick(LivingEntity actor) {
        // Actor ticks are packed below the clock, so a change in either gives a new value.
        // Example: clock 5 with 3 advanced ticks gives 5 * 1024 + 3 = 5123.
        var value = STATES.get(actor); return clock * 1024 + (value == null ? 0 : value.advanced);
    }
    public static boolean play(LivingEntity actor, String provider, String clip,
            double speed, int duration, boolean preview, String signature) {
        if (actor == null || clip == null || clip.isBlank() || DrmAccess.available()) return false;
        if (!provider.equals("player_animator") && !provider.equals("better_combat")) return false;
        // Called first so state from a previous level is dropped before this actor's state is
        // looked up.
        changeWorld(HumanoidClientAccess.world());
        try {
            var value = state(actor);
            // The same signature on a clip that is still running counts as already playing and is
            // not restarted.
            if (signature.equals(value.signature) && value.backend.active()) return true;
            String resolved = clip;
            if (provider.equals("better_combat") && clip.equals("equipped_weapon")) {
                Object attributes = DrmAccess.call(
                        "net.bettercombat.logic.WeaponRegistry", "getAttributes",
                        actor.getMainHandItem());
                var attacks = DrmAccess.on(attributes, "attacks");
                int count = attacks == null ? 0 : java.lang.reflect.Array.getLength(attacks);
                if (count == 0) return false;
                // combo rotates through the weapon's attacks. Example: with 3 attacks and combo 4,
                // floorMod(4, 3) = 1 picks the second attack and leaves combo at 5.
                var attack = java.lang.reflect.Array.get(
                        attacks, Math.floorMod(value.combo++, count));
                resolved = String.valueOf(DrmAccess.on(attack, "animation"));
            }
            Object animation = animation(provider, resolved);
            if (animation == null || !value.backend.start(
                    animation, (float) Math.max(0.05, Math.min(8, speed)))) return false;
            // advanced returns to 0, so renderTick and PreviewBridge count from the new clip's
            // start.
            value.signature = signature; value.preview = preview; value.advanced = 0;
            // Duration is clamped to 1..600 ticks past the current clock.
            value.until = clock + Math.max(1, Math.min(600, duration)); return true;
        } catch (RuntimeException | LinkageError unavailable) { report(unavailable); return false; }
    }
    /** Resolves a clip by name from the provider's animation registry. */
    private static Object animation(String provider, String clip) {
        if (provider.equals("better_combat")) {
            // For better_combat, the static animations field of its registry is tried first; a
            // missing class, field or clip falls back to the animation library's registry.
            var legacy = DrmAccess.type("net.bettercombat.client.animation.AnimationRegistry");
            if (legacy != null) {
                try {
                    Object result = lookup(legacy.getField("animations").get(null), clip);
                    if (result != null) return result;
                } catch (ReflectiveOperationException ignored) { }
            }
        }
        return lookup(DrmAccess.call(pal()
                ? "com.zigythebird.playeranim.animation.PlayerAnimResources"
                : "dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry",
                "getAnimations"), clip);
    }
    private static Object lookup(Object value, String clip) {
        if (!(value instanceof Map<?, ?> map)) return null;
        // Keys are matched by toString, so non-String keys compare by their text; the scan is
        // linear.
        for (var entry : map.entrySet())
            if (entry.getKey().toString().equals(clip)) return entry.getValue();
        return null;
    }
    /** Advances playing states and retries pending requests. */
    public static void tick(Object currentWorld) {
        changeWorld(currentWorld);
        // While DrmAccess.available() is true and PlayerAnimLib is present, stacks are registered
        // for rendered entities every tick.
        if (currentWorld != null && DrmAccess.available() && pal()) HumanoidClientAccess.prepareCoreStacks();
        clock += 1;
        for (var iterator = STATES.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next(); var value = entry.getValue();
            // Preview states neither expire nor tick here; advancePreview drives them.
            if (value.preview) continue;
            // Core states stay until the world changes; others stop once clock reaches until.
            // Example: a clip started at clock 100 with duration 20 ends on the tick where clock
            // becomes 120.
            if (!value.core && clock >= value.until) {
                value.backend.stop();
                iterator.remove();
                continue;
            }
            // advanced counts the ticks actually applied, which feeds renderTick.
            value.backend.tick(); value.advanced += 1;
        }
        for (var iterator = PENDING.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next(); var request = entry.getValue();
            // A request is dropped 40 ticks after queuing or once delivered; when receiveNow
            // returns false it stays for the next tick.
            if (clock >= request.until || receiveNow(entry.getKey(), request.uuid, request.json)) {
                iterator.remove();
            }
        }
    }
    public static void receive(int entityId, String actorId, String json) {
        // Requests are ignored entirely while DrmAccess.available() is true.
        if (DrmAccess.available()) return;
        changeWorld(HumanoidClientAccess.world());
        if (receiveNow(entityId, actorId, json)) {
            // A delivered request replaces any older one still queued for the same id.
            PENDING.remove(entityId);
        } else if (PENDING.size() < 512) {
            PENDING.put(entityId, new Pending(actorId, json, clock + 40));
        }
    }
    /** Drops all non-core state when the client world changes. */
    private static void changeWorld(Object currentWorld) {
        if (world == currentWorld) return;
        // Only non-core backends are stopped, but every entry, core ones included, is cleared
        // along with the queue, and clock restarts at 0.
        for (var value : STATES.values()) if (!value.core) value.backend.stop();
        STATES.clear(); PENDING.clear(); world = currentWorld; clock = 0;
    }
    /** @return false only while the target entity is not yet loaded */
    private static boolean receiveNow(int entityId, String actorId, String json) {
        var actor = HumanoidClientAccess.actor(entityId);
        if (actor == null) return false;
        // An entity id now held by a different UUID makes the request stale; returning true drops
        // it without retrying.
        if (!actor.getUUID().toString().equals(actorId)) return true;
        try {
            var request = JsonParser.parseString(json).getAsJsonObject();
            int duration = request.get("duration").getAsInt();
            // A duration of zero or less is a stop request.
            if (duration <= 0) { stop(actor); return true; }
            String provider = request.get("provider").getAsString();
            String clip = request.get("clip").getAsString();
            double speed = request.get("speed").getAsDouble();
            // Non-finite speeds and clips over 160 characters are dropped.
            if (!Double.isFinite(speed) || clip.length() > 160) return true;
            // The clock suffix makes a repeated JSON payload restart the clip, unless it repeats
            // within the same tick.
            play(actor, provider, clip, speed, duration, false, json + ":" + clock);
        } catch (RuntimeException invalid) { report(invalid); }
        return true;
    }
    public static void stop(LivingEntity actor) {
        var value = STATES.get(actor);
        // Core states stay unless they are marked preview; preview states can always be released.
        if (value != null && (!value.core || value.preview)) {
            STATES.remove(actor);
            value.backend.stop();
        }
    }
    public static void stop(int id) {
        PENDING.remove(id);
        // Matching by entity id also reaches states whose actor object is not the caller's.
        for (var iterator = STATES.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            if (entry.getKey().getId() == id && !entry.getValue().core) {
                entry.getValue().backend.stop(); iterator.remove();
            }
        }
    }
    /** Registers a core animation stack factory for the actor's provider once. */
    public static void prepareCoreStack(LivingEntity actor) {
        // Used only while DrmAccess.available() is true and PlayerAnimLib is present.
        if (!DrmAccess.available() || !pal()) return;
        String api = "net.lorvifen.gameeditor.api.client.NpcActorClientRegistry";
        // An actor that already has a registered stack needs nothing more.
        if (DrmAccess.call(api, "animationStack", actor) != null) return;
        Object extension = DrmAccess.call(
                "net.lorvifen.gameeditor.api.npc.NpcActorRegistry", "extension", actor);
        if (!(extension instanceof java.util.Optional<?> optional) || optional.isEmpty()) return;
        Object value = optional.get();
        String provider = String.valueOf(DrmAccess.on(value, "providerId"));
        // The provider is recorded before registration, so each provider id is attempted once,
        // even if building the stack then fails.
        if (provider.isBlank() || provider.equals("null") || !CORE_FACTORIES.add(provider)) return;
        try {
            // The factory creates the actor's state as core, so tick never expires it and
            // stop(actor) leaves it running unless it is in preview.
            java.util.function.Function<LivingEntity, Object> factory = entity -> {
                var state = state(entity);
                state.core = true;
                return state.backend.stack();
            };
            DrmAccess.call(api, "registerAnimationStack", provider, factory);
            // Requesting the stack right away makes the registry build it through the new factory.
            DrmAccess.call(api, "animationStack", actor);
        } catch (IllegalStateException ignored) {
        }
    }
    /**
     * Returns a local preview bridge, or the editor's runtime bridge when available.
     */
    public static Object previewBridge(LivingEntity actor) {
        if (DrmAccess.available()) {
            prepareCoreStack(actor);
            // Marking the state preview keeps tick from advancing it while the returned bridge
            // drives frames.
            var state = STATES.get(actor); if (state != null) state.preview = true;
            return DrmAccess.construct(
                    "net.lorvifen.gameeditor.client.npcmodel.PlayerAnimatorRuntimeBridge");
        }
        return new PreviewBridge();
    }
    /** Ticks the actor's preview animation from the previous to the target frame. */
    public static boolean advancePreview(
            Object stack, LivingEntity actor, int previousFrame, int targetFrame) {
        if (stack instanceof PreviewBridge bridge) return bridge.advance(actor, targetFrame);
        var state = STATES.get(actor);
        if (state != null) {
            state.preview = true;
            // Ticks once for each frame from previousFrame to targetFrame - 1, so 10 to 13 ticks
            // three times; a target at or below previousFrame ticks nothing.
            for (int frame = previousFrame; frame < targetFrame; frame += 1) state.backend.tick();
            state.advanced = targetFrame;
            return true;
        }
        // With no local state, the registry's stack is ticked reflectively with zeroed
        // AnimationData; without PlayerAnimLib, the legacy mob layer is ticked instead.
        if (pal()) {
            Object animationStack = DrmAccess.call(
                    "net.lorvifen.gameeditor.api.client.NpcActorClientRegistry",
                    "animationStack", actor);
            Object data = DrmAccess.construct(
                    "com.zigythebird.playeranimcore.animation.AnimationData",
                    0.0f, 0.0f, false);
            if (animationStack == null || data == null) return false;
            for (int frame = previousFrame; frame < targetFrame; frame += 1) {
                DrmAccess.on(animationStack, "tick", data);
            }
            return true;
        }
        Object legacyStack = DrmAccess.call(
                "me.Thelnfamous1.mobplayeranimator.api.MobAnimationAccess",
                "getMobAnimLayer", actor);
        if (legacyStack == null) return false;
        for (int frame = previousFrame; frame < targetFrame; frame += 1) {
            DrmAccess.on(legacyStack, "tick");
        }
        return true;
    }
    /** Discards only state installed by preview-mode playback. */
    public static void releasePreview(LivingEntity actor) {
        // stop removes the state because preview is set, even when it is core.
        var state = STATES.get(actor); if (state != null && state.preview) stop(actor);
    }
    /** No-DRM layer sampler that preserves intermediate animation ticks. */
    public static final class PreviewBridge {
        /**
         * Keyed by entity id; the values are the same State objects held in STATES.
         */
        private final Map<Integer, State> layers = new HashMap<>();

        /** Starts preview playback on the actor and tracks its state. */
        public void apply(LivingEntity actor, String provider, String clip,
                double speed, String signature) {
            // 600 ticks is the longest duration play allows, and the preview flag keeps tick from
            // expiring it.
            if (!play(actor, provider, clip, speed, 600, true, signature)) {
                throw new IllegalArgumentException("Humanoid clip unavailable: " + clip);
            }
            // If play fails, the exception is thrown first and nothing is recorded.
            layers.put(actor.getId(), STATES.get(actor));
        }

        boolean advance(LivingEntity actor, int targetFrame) {
            var state = layers.get(actor.getId());
            if (state == null) return false;
            // Catches up from the state's own count. Example: advanced 5 with target 8 ticks three
            // times; a lower target does nothing.
            for (; state.advanced < targetFrame; state.advanced += 1) state.backend.tick();
            return true;
        }

        /** Stops all layers installed by this preview bridge. */
        public void clear() {
            for (var iterator = STATES.entrySet().iterator(); iterator.hasNext();) {
                var entry = iterator.next();
                // State does not override equals, so membership is by identity.
                if (layers.containsValue(entry.getValue())) {
                    entry.getValue().backend.stop();
                    iterator.remove();
                }
            }
            layers.clear();
        }
    }
    /** Logs each distinct problem once. */
    private static void report(Throwable problem) {
        String message = problem.toString();
        // REPORTED grows with each distinct message, so a repeated problem is logged only once.
        if (REPORTED.add(message)) CnpcIronsSpellBridgeMod.log(
                "Humanoid animation unavailable: " + message);
    }
}
