/*
 * Drives a live model preview of a battle pattern at a given time by choosing which animation clip
 * should be playing and pushing it into one of four playback back ends. Each update finds the
 * current stage through the hitbox preview cursor and stretches the clip start back over earlier
 * stages that resolve to the same clip. It then lets the latest fired timeline action with a
 * playable animation take over. The chosen clip becomes a key string: a new key, or time moving
 * backward, restarts playback; otherwise the back end is advanced to the elapsed tick.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import net.lorvifen.cnpcirons.battleworks.BattleworkCastAnimation;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.client.DrmGeckoScenePreview;
import net.lorvifen.cnpcirons.client.animation.StandaloneHumanoidAnimations;
import net.lorvifen.cnpcirons.foundation.api.client.ModdedEntityAnimationRegistry;
import net.lorvifen.cnpcirons.foundation.client.npcmodel.NpcModelClientState;
import net.lorvifen.cnpcirons.foundation.npcmodel.ModdedEntityAnimationSupport;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettings;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.world.entity.LivingEntity;

final class BattleworkSimulationAnimation {
    /**
     * Identity of the clip last accepted by a back end; empty means nothing is playing.
     */
    private String key = "";
    /**
     * Elapsed tick the current clip was last advanced to; a smaller new value means preview time
     * moved backward and forces a restart.
     */
    private int advanced;
    /**
     * Set after any reflective, runtime or linkage failure; only the humanoid branch checks it,
     * and only reset clears it.
     */
    private boolean failed;
    private LivingEntity geckoActor;
    /**
     * Bumped by every reset and mixed into GeckoLib keys, so a clip or rest pose after a reset is
     * never taken for the one before it.
     */
    private long generation;
    private double playbackRate = 1.0D;
    private final BattleworkDocument.Pattern clipPattern = new BattleworkDocument.Pattern();

    /**
     * Only providers outside the clock-driven set use this: it goes into their key, so a change
     * restarts the clip, and it scales their signalled speed.
     */
    void playbackRate(double value) {
        playbackRate = value;
    }

    private Object playerBridge;

    private LivingEntity humanoidActor;

    /**
     * Wraps one animation as a 1200-tick windup with empty action and recovery, so any time up to
     * 1200 plays it from clip start zero.
     */
    boolean updateClip(LivingEntity actor, BattleworkDocument.Animation animation, double time) {
        clipPattern.id = "preview_clip";
        clipPattern.windup.ticks = 1_200;
        clipPattern.windup.animation = animation;
        clipPattern.action.ticks = 0;
        clipPattern.recovery.ticks = 0;
        return update(actor, clipPattern, time);
    }

    /**
     * Returns false on null input or when a back end fails; true otherwise, including when time is
     * outside the pattern.
     */
    boolean update(LivingEntity actor, BattleworkDocument.Pattern pattern, double time) {
        if (actor == null || pattern == null) {
            return false;
        }
        actor.tickCount = (int) Math.floor(time);
        BattleworkHitboxPatternPreview.Cursor cursor = BattleworkHitboxPatternPreview.cursor(pattern, time);
        if (cursor.stage() == null) {
            return true;
        }
        BattleworkPreviewAnimationController.PreviewSpec spec =
                BattleworkPreviewAnimationController.resolve(actor, cursor.stage().animation);
        int clipStart = cursor.stageOffset();
        BattleworkDocument.Stage[] stages = {pattern.windup, pattern.action, pattern.recovery};
        // Moves the clip start back over earlier stages with the same clip key; e.g. a 10-tick
        // windup and an action with the same clip give clipStart 0 instead of 10 at time 12, so
        // the clip plays through.
        for (int previous = cursor.stageIndex() - 1; previous >= 0; previous--) {
            BattleworkPreviewAnimationController.PreviewSpec previousSpec =
                    BattleworkPreviewAnimationController.resolve(actor, stages[previous].animation);
            if (!spec.playable() || !spec.key().equals(previousSpec.key())) {
                break;
            }
            clipStart -= stages[previous].ticks;
        }
        // Every action occurrence that has fired by now, no earlier than the current clip start
        // and within its stage, replaces the clip, so the latest one wins.
        for (BattleworkActionTimeline.Row row : BattleworkActionTimeline.rows(pattern)) {
            if (row.stageRow() || row.action() == null || row.event().chancePercent <= 0.0D) {
                continue;
            }
            BattleworkPreviewAnimationController.PreviewSpec skill =
                    "lorvifen_battleworks:skill".equals(row.action().type)
                            ? BattleworkPreviewAnimationController.resolve(actor, BattleworkCastAnimation.read(row.action()))
                            : BattleworkPreviewAnimationController.resolve(actor, row.action());
            if (!skill.playable()) {
                continue;
            }
            for (int occurrence = 0; occurrence < Math.max(1, row.event().count); occurrence++) {
                // Without a positive interval only the first occurrence counts, whatever the
                // count.
                if (occurrence > 0 && row.event().interval <= 0) break;
                int tick = row.tick(occurrence);
                // An action at the stage's first tick playing the stage's own clip is skipped, so
                // it cannot cut a clip carried over from earlier stages.
                if (row.event().at == 0
                        && occurrence == 0
                        && skill.key().equals(BattleworkPreviewAnimationController.resolve(actor, row.stage().animation).key())) {
                    continue;
                }
                if (tick < clipStart
                        || tick > time
                        || tick > row.offset() + row.stage().ticks) continue;
                spec = skill;
                clipStart = tick;
            }
        }
        // With nothing playable, a running clip is released; GeckoLib models are posed at rest
        // with an empty clip at time zero.
        if (!spec.playable()) {
            if (!key.isEmpty()) {
                reset();
            }
            NpcModelSettings settings = NpcModelClientState.settings(actor);
            if (settings != null && settings.usesGeckoLib()) {
                geckoActor = actor;
                return DrmGeckoScenePreview.time(actor, "", "rest:" + generation, 0.0D);
            }
            return true;
        }
        String next = pattern.id + ':' + clipStart + ':' + spec.key();
        // These providers are positioned from elapsed time directly, so the rate stays out of
        // their key.
        boolean clockDriven = spec.provider().equals("better_combat")
                || spec.provider().equals("player_animator")
                || spec.provider().equals("entity")
                || spec.provider().equals("geckolib");
        if (!clockDriven) {
            next += ":rate=" + playbackRate;
        }
        // Whole ticks since clip start, never negative; e.g. time 12.7 with clipStart 0 gives 12.
        int local = Math.max(0, (int) Math.floor(time - clipStart));
        boolean restart = !next.equals(key) || local < advanced;
        actor.tickCount = (int) time;
        try {
            if (spec.provider().equals("better_combat")
                    || spec.provider().equals("player_animator")) {
                if (failed) return false;
                if (playerBridge == null) {
                    playerBridge = StandaloneHumanoidAnimations.previewBridge(actor);
                }
                humanoidActor = actor;
                // On restart the bridge is cleared and given the new clip with the key as its
                // identifier, and stepping starts again from tick zero.
                if (restart) {
                    ReflectionAccess.getMethod(playerBridge.getClass(), "clear").invoke(playerBridge);
                    ReflectionAccess.getMethod(playerBridge.getClass(), "apply",
                                    LivingEntity.class, String.class, String.class, double.class, String.class)
                            .invoke(playerBridge, actor, spec.provider(), spec.clip(), spec.speed(), next);
                    advanced = 0;
                }
                if (!StandaloneHumanoidAnimations.advancePreview(playerBridge, actor, advanced, local)) return false;
                advanced = local;
            } else if (spec.provider().equals("entity")) {
                LivingEntity model = actor;
                if (model == null) return false;
                model.tickCount = actor.tickCount;
                if (restart) {
                    ModdedEntityAnimationRegistry.play(actor, model, spec.clip(), spec.playback(), spec.speed());
                }
                ModdedEntityAnimationSupport.setAnimationTick(model, (int) (local * spec.speed()));
                advanced = local;
            } else if (spec.provider().equals("geckolib")) {
                geckoActor = actor;
                // GeckoLib gets fractional elapsed time scaled by speed.
                if (!DrmGeckoScenePreview.time(actor, spec.clip(), generation + ":" + next,
                        Math.max(0.0D, time - clipStart) * spec.speed())) {
                    return false;
                }
                advanced = local;
            } else {
                // Other providers are signalled again on restart or when the actor has no current
                // animation, lasting the pattern's total ticks plus one.
                if (restart || NpcModelClientState.animation(actor.getId(), actor.tickCount) == null) {
                    NpcModelClientState.signalAnimation(actor.getId(), spec.provider(), spec.clip(), spec.playback(),
                            spec.speed() * playbackRate, pattern.totalTicks() + 1);
                }
                advanced = local;
            }
            // The key is stored only after a back end accepted the clip, so an early false return
            // forces a restart next call.
            key = next;
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            failed = true;
            return false;
        }
    }

    /**
     * Releases GeckoLib and humanoid state, clears the bridge ignoring reflective errors, and
     * returns every field but playbackRate to its start.
     */
    void reset() {
        if (geckoActor != null) DrmGeckoScenePreview.release(geckoActor);
        geckoActor = null;
        generation++;
        if (playerBridge != null) {
            try {
                ReflectionAccess.getMethod(playerBridge.getClass(), "clear").invoke(playerBridge);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        if (humanoidActor != null) StandaloneHumanoidAnimations.releasePreview(humanoidActor);
        humanoidActor = null;
        playerBridge = null;
        failed = false;
        key = "";
        advanced = 0;
    }
}
