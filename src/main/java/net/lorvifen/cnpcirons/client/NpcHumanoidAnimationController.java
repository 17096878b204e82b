/*
 * Plays PlayerAnimator keyframe clips on the model parts of CustomNPCs entities on the client.
 * signal turns an id, or the equipped weapon's next BetterCombat attack, into a keyframe animation
 * and forces it to play once. It then starts that animation on a per-entity State in one of two
 * weakly keyed stores: live states expire after the clip's duration and preview states don't.
 * apply picks the store by whether NpcHumanoidClientAnimation reports a finite preview tick. It
 * advances the state's animation stack either to that preview tick or by the entity's elapsed
 * ticks, then copies the pose onto six humanoid parts. A live state is removed once its stack
 * stops or its time runs out.
 */
package net.lorvifen.cnpcirons.client;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.SpeedModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.fabricmc.loader.api.FabricLoader;

/** Plays PlayerAnimator and BetterCombat clips on CustomNPCs. */
final class NpcHumanoidAnimationController {

    /**
     * Weak keys, so an entity no longer referenced elsewhere takes its state with it.
     */
    private static final WeakHashMap<LivingEntity, State> STATES = new WeakHashMap<>();
    /**
     * Kept apart from STATES, so a preview signal never replaces or expires a live one.
     */
    private static final WeakHashMap<LivingEntity, State> PREVIEW_STATES = new WeakHashMap<>();

    // Each "equipped_weapon" signal advances through the equipped weapon's
    // declared BetterCombat attack combo.
    private static final WeakHashMap<LivingEntity, Integer> EQUIPPED_COMBO_INDEX = new WeakHashMap<>();

    private NpcHumanoidAnimationController() {}

    static boolean signal(LivingEntity entity, String animationId, int clockDurationTicks, float requestedSpeed, int requestedFadeTicks) {
        return signal(STATES, entity, animationId, clockDurationTicks, requestedSpeed, requestedFadeTicks, true);
    }

    static boolean signalPreview(LivingEntity entity, String animationId, int clockDurationTicks, float requestedSpeed, int requestedFadeTicks) {
        return signal(PREVIEW_STATES, entity, animationId, clockDurationTicks, requestedSpeed, requestedFadeTicks, false);
    }

    static void clearPreview(LivingEntity entity) {
        if (entity != null) PREVIEW_STATES.remove(entity);
    }

    private static boolean signal(WeakHashMap<LivingEntity, State> store,
                                  LivingEntity entity, String animationId, int clockDurationTicks,
                                  float requestedSpeed, int requestedFadeTicks, boolean expire) {
        // Null and anything outside the CustomNPCs entity package are rejected before any lookup.
        if (!isCustomNpc(entity)) return false;
        String requestedAnimation = resolveAnimationId(entity, animationId);
        Identifier id;
        // An id that doesn't parse makes the signal fail instead of throwing.
        try { id = Identifier.parse(requestedAnimation); }
        catch (RuntimeException ignored) { return false; }
        KeyframeAnimation animation = oneShot(resolve(id));
        if (animation == null) return false;
        // An existing state is reused, so a new signal replaces the running clip on the same layer
        // with the requested fade.
        State state = store.computeIfAbsent(entity, ignored -> new State());
        state.animationId = id;
        // For example, a 30-tick clip at speed 0.5 lasts 60 ticks, so a live signal expires 3000
        // ms later; the 100 ms floor covers very short clips.
        int effectiveDuration = animationDurationTicks(animation, requestedSpeed);
        // Live signals expire after the clip's duration; preview signals never expire.
        state.untilMs = expire ? System.currentTimeMillis() + Math.max(100L, effectiveDuration * 50L) : Long.MAX_VALUE;
        // Also resets the tick baselines, so the first apply after a signal starts counting from
        // that frame.
        state.start(animation, requestedSpeed, requestedFadeTicks);
        return true;
    }

    /** Drops the live state once its animation has ended or expired. */
    static void finishAfterCurrent(LivingEntity entity) {
        State state = STATES.get(entity);
        if (state != null && (!state.stack.isActive() || System.currentTimeMillis() >= state.untilMs)) STATES.remove(entity);
    }

    static boolean hasActive(LivingEntity entity) {
        return activeState(entity) != null;
    }

    static boolean apply(LivingEntity entity,
                         ModelPart head,
                         ModelPart body,
                         ModelPart rightArm,
                         ModelPart leftArm,
                         ModelPart rightLeg,
                         ModelPart leftLeg,
                         float partialTick) {
        // NaN or infinite means no preview is running for this entity; activeState applies the
        // same test to choose its store.
        double previewTick = NpcHumanoidClientAnimation.previewAnimationTick(entity);
        State state = activeState(entity);
        if (state == null) return false;
        if (Double.isFinite(previewTick)) {
            tickToPreview(state, previewTick);
            // The fraction of the preview tick becomes the tick delta; for example 12.75 advances
            // the stack to tick 12 with a delta of 0.75.
            state.applier.setTickDelta((float) (previewTick - Math.floor(previewTick)));
        } else {
            tickToEntity(state, entity);
            state.applier.setTickDelta(partialTick(entity, partialTick));
        }
        if (!state.stack.isActive()) {
            // Only live states are dropped here; a finished preview state stays, so scrubbing
            // backwards can restart it.
            if (!Double.isFinite(previewTick)) STATES.remove(entity);
            return false;
        }

        // Each part is registered under two names, such as body and torso, so a clip keyed by
        // either name reaches it.
        updatePart(state, head, "head", "head");
        updatePart(state, body, "body", "torso");
        updatePart(state, rightArm, "rightArm", "right_arm");
        updatePart(state, leftArm, "leftArm", "left_arm");
        updatePart(state, rightLeg, "rightLeg", "right_leg");
        updatePart(state, leftLeg, "leftLeg", "left_leg");
        return true;
    }

    static String activeAnimationDebug(LivingEntity entity) {
        State state = activeState(entity);
        // Debug text giving the resolved id of the active clip, or animation=none.
        return state == null || state.animationId == null ? "animation=none"
                : "animation=" + state.animationId;
    }

    private static KeyframeAnimation resolve(Identifier id) {
        // PlayerAnimator's registry is tried first, and BetterCombat is consulted only when it is
        // installed.
        Optional<KeyframeAnimation> canonical = PlayerAnimationRegistry.getAnimationOptional(id);
        if (canonical.isPresent()) return canonical.get();
        if (!FabricLoader.getInstance().isModLoaded("bettercombat")) return null;
        try {
            // BetterCombat's private animation map is read by reflection.
            Field registryField = Class.forName("net.bettercombat.client.animation.AnimationRegistry")
                    .getDeclaredField("animations");
            registryField.setAccessible(true);
            Object values = registryField.get(null);
            if (!(values instanceof Map<?, ?> registry)) return null;
            String full = id.toString();
            int namespaceSeparator = full.indexOf(':');
            // For "ns:clip" the path is "clip"; an id with nothing after the colon keeps the full
            // string.
            String path = namespaceSeparator >= 0 && namespaceSeparator + 1 < full.length()
                    ? full.substring(namespaceSeparator + 1) : full;
            // Exact keys come first, full id and then path; a case-insensitive scan of all entries
            // follows, and the first keyframe value that matches wins.
            for (String candidate : new String[] { full, path }) {
                Object value = registry.get(candidate);
                if (value instanceof KeyframeAnimation animation) return animation;
            }
            for (Map.Entry<?, ?> candidate : registry.entrySet()) {
                String key = String.valueOf(candidate.getKey());
                if ((key.equalsIgnoreCase(full) || key.equalsIgnoreCase(path)) && candidate.getValue() instanceof KeyframeAnimation animation) return animation;
            }
            return null;
        } catch (Throwable ignored) {
            // BetterCombat is looked up reflectively; any failure just means no animation.
            return null;
        }
    }

    /**
     * Returns the input as it is when it is null or not infinite; otherwise it returns a
     * non-looping copy, or null if building the copy fails.
     */
    static KeyframeAnimation oneShot(KeyframeAnimation animation) {
        if (animation == null || !animation.isInfinite()) return animation;
        try {
            KeyframeAnimation.AnimationBuilder builder = animation.mutableCopy();
            builder.isLooped = false;
            // Playback returns to beginTick and stops one tick after endTick, so begin 0 and end
            // 20 give stopTick 21. An endTick of Integer.MAX_VALUE stays open-ended, and stopTick
            // is never below beginTick + 1.
            builder.returnTick = builder.beginTick;
            builder.stopTick = builder.endTick == Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(builder.beginTick + 1, builder.endTick + 1);
            return builder.build();
        } catch (RuntimeException ignored) { return null; }
    }

    private static String resolveAnimationId(LivingEntity entity, String requested) {
        // Null becomes empty; any id other than equipped_weapon is passed through trimmed.
        String trimmed = requested == null ? "" : requested.trim();
        if (!"equipped_weapon".equalsIgnoreCase(trimmed)) return trimmed;
        String weaponAttack = equippedWeaponAnimation(entity);
        // When no weapon attack animation is found, a default BetterCombat horizontal slash is
        // used.
        return weaponAttack.isBlank() ? "bettercombat:one_handed_slash_horizontal_right" : weaponAttack;
    }

    private static String equippedWeaponAnimation(LivingEntity entity) {
        if (entity == null || !FabricLoader.getInstance().isModLoaded("bettercombat")) return "";
        try {
            Class<?> registryClass = Class.forName("net.bettercombat.logic.WeaponRegistry");
            // Looks up BetterCombat's attributes for the main-hand item by reflection; missing
            // attributes or no attacks yield an empty string.
            Object attributes = registryClass.getMethod("getAttributes", ItemStack.class)
                    .invoke(null, entity.getMainHandItem());
            Object attacks = attributes == null ? null : attributes.getClass().getMethod("attacks").invoke(attributes);
            int count = attacks == null ? 0 : Array.getLength(attacks);
            if (count < 1) return "";
            // The index starts at -1, so the first signal picks attack 0, and with three attacks
            // successive signals give 0, 1, 2, 0. floorMod keeps the index in range when the
            // attack count changes.
            int next = Math.floorMod(EQUIPPED_COMBO_INDEX.getOrDefault(entity, -1) + 1, count);
            // Stored before the attack is read, so the combo advances even when this attack has no
            // animation.
            EQUIPPED_COMBO_INDEX.put(entity, next);
            Object attack = Array.get(attacks, next);
            Object animation = attack == null ? null : attack.getClass().getMethod("animation").invoke(attack);
            return animation == null ? "" : String.valueOf(animation).trim();
        } catch (ReflectiveOperationException | RuntimeException ignored) { return ""; }
    }

    private static void updatePart(State state, ModelPart part, String primary, String alias) {
        if (part == null) return;
        state.applier.updatePart(primary, part);
        // head passes the same name twice, so it is updated only once.
        if (!primary.equals(alias)) state.applier.updatePart(alias, part);
    }

    private static State activeState(LivingEntity entity) {
        // Null, non-CustomNPCs and dead entities have no active state.
        if (!isCustomNpc(entity) || !entity.isAlive()) return null;
        // In preview mode the preview store is used without any expiry checks.
        if (Double.isFinite(NpcHumanoidClientAnimation.previewAnimationTick(entity))) {
            return PREVIEW_STATES.get(entity);
        }
        State state = STATES.get(entity);
        // A live state is discarded as soon as its deadline passes or its stack stops.
        if (state == null || System.currentTimeMillis() > state.untilMs || !state.stack.isActive()) {
            STATES.remove(entity);
            return null;
        }
        return state;
    }

    private static void tickToEntity(State state, LivingEntity entity) {
        int currentTick = entity.tickCount;
        // The first call only records a baseline, so a newly started clip doesn't jump ahead by
        // the entity's whole age.
        if (state.lastEntityTick < 0) {
            state.lastEntityTick = currentTick;
            return;
        }
        // At most 5 stack ticks per call, so after 40 missed ticks the clip moves only 5; a tick
        // count that goes backwards gives 0 steps.
        int steps = Math.min(5, Math.max(0, currentTick - state.lastEntityTick));
        for (int i = 0; i < steps; i++) state.stack.tick();
        state.lastEntityTick = currentTick;
    }

    private static void tickToPreview(State state, double previewTick) {
        // Negative preview ticks clamp to 0.
        int targetTick = Math.max(0, (int) Math.floor(previewTick));
        if (state.lastPreviewTick < 0) state.lastPreviewTick = 0;
        // For example, if the last tick was 30 and the target is 10, the clip restarts and then
        // ticks 10 times from 0.
        if (targetTick < state.lastPreviewTick) {
            // Scrubbing backwards replays the clip from the start without a fade-in.
            state.restart(false);
            state.lastPreviewTick = 0;
        }
        int steps = Math.max(0, targetTick - state.lastPreviewTick);
        for (int i = 0; i < steps; i++) state.stack.tick();
        state.lastPreviewTick = targetTick;
    }

    private static float partialTick(LivingEntity entity, float renderPartialTick) {
        // Keeps only the part past the entity's tick count, clamped to 0..1: 120.4 with tickCount
        // 120 gives 0.4, and a non-finite result gives 0.
        float value = renderPartialTick - entity.tickCount;
        if (!Float.isFinite(value)) return 0.0F;
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Depends only on requestedSpeed: clamped to 0.05..8, with a non-finite value giving 1.
     */
    static float animationSpeed(KeyframeAnimation animation, int ignoredDurationTicks, float requestedSpeed) {
        return Float.isFinite(requestedSpeed) ? Math.max(0.05F, Math.min(8.0F, requestedSpeed)) : 1.0F;
    }

    static int animationDurationTicks(KeyframeAnimation animation, float requestedSpeed) {
        float speed = animationSpeed(animation, 0, requestedSpeed);
        // A null animation counts as one authored tick, and lengths below 1 also become 1.
        int authored = animation == null ? 1 : Math.max(1, animation.getLength());
        // Rounded up and at least 1; for example 25 ticks at speed 2 gives 13.
        return Math.max(1, (int) Math.ceil(authored / speed));
    }

    private static boolean isCustomNpc(LivingEntity entity) {
        // Matched by package-name prefix, so any entity class under noppes.npcs.entity counts.
        return entity != null && entity.getClass().getName().startsWith("noppes.npcs.entity.");
    }

    /**
     * Per-entity playback: one animation stack holding a single layer with a speed modifier, the
     * applier that reads poses from that stack, and the baselines used to count elapsed ticks.
     */
    private static final class State {
        final AnimationStack stack = new AnimationStack();
        final ModifierLayer<IAnimation> layer = new ModifierLayer<>();
        final SpeedModifier speedModifier = new SpeedModifier(1.0F);
        final AnimationApplier applier = new AnimationApplier(stack);
        int lastEntityTick = -1;
        long untilMs;
        Identifier animationId;
        KeyframeAnimation animation;
        int fadeTicks;
        int lastPreviewTick = -1;

        State() {
            layer.addModifierLast(speedModifier);
            // The layer that carries the speed modifier is added to the stack at priority 30.
            stack.addAnimLayer(30, layer);
        }

        void start(KeyframeAnimation animation, float requestedSpeed, int requestedFadeTicks) {
            this.animation = animation;
            // The fade is clamped to 0..20 ticks.
            this.fadeTicks = Math.max(0, Math.min(20, requestedFadeTicks));
            this.speedModifier.speed = animationSpeed(animation, 0, requestedSpeed);
            this.lastEntityTick = -1;
            this.lastPreviewTick = -1;
            restart(true);
        }

        /**
         * Replaces the layer's player with a fresh one at the clip's start, and fadeIn false makes
         * the fade zero ticks. Does nothing before a clip has been started.
         */
        void restart(boolean fadeIn) {
            if (animation == null) return;
            layer.replaceAnimationWithFade(
                    AbstractFadeModifier.standardFadeIn(fadeIn ? fadeTicks : 0, Ease.INOUTSINE),
                    new KeyframeAnimationPlayer(animation));
        }
    }
}
