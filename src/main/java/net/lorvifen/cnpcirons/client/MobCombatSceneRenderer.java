/*
 * Renders one frame of the combat simulator scene. It first advances the shared simulator state to
 * get the current tick, then asks the frame evaluator for that tick's hitboxes. It draws the
 * monster, an optional target and the hitbox wireframes inside a single scene callback. Flags set
 * inside that callback are captured through one-element arrays and returned, with the frame and
 * the chosen animation name, in a Result for the caller.
 */
package net.lorvifen.cnpcirons.client;

import net.lorvifen.cnpcirons.MobCombatFrameEvaluator;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

/**
 * Entity scene renderer for the mob combat simulator. The editor supplies all dependencies; this
 * class only projects hitboxes and draws entities for the current frame.
 */
final class MobCombatSceneRenderer {
    private MobCombatSceneRenderer() {}

    static Result render(GuiGraphicsExtractor graphics,
                         MobProfileDocument profile,
                         MobProfileDocument.MobPattern pattern,
                         MobProfileDocument.HitboxDefinition selectedDefinition,
                         MobProfileDocument.MobAction selectedAction,
                         MobCombatSimulatorLayout.Rect scene,
                         MobCombatSimulatorState state,
                         double monsterWidth,
                         double monsterHeight,
                         MobCombatFrameEvaluator.Target target,
                         LivingEntity monster,
                         LivingEntity targetEntity,
                         float monsterYawOffset,
                         float targetYawOffset) {
        // A null pattern or a non-positive duration becomes 1, so the state and the evaluator
        // never see a zero-length timeline.
        int duration = Math.max(1, pattern == null ? 1 : pattern.durationTicks);
        // The update must run before tick and animationTick so both read the same, already
        // advanced playback position.
        state.update(duration);
        int tick = state.tick(duration);
        double renderTick = state.animationTick(duration);
        MobCombatFrameEvaluator.Frame frame = MobCombatFrameEvaluator.evaluate(profile, pattern, tick, monsterHeight,
                target);
        // A preview hitbox is computed only in library edit mode; otherwise null reaches the
        // wireframe renderer and the result.
        MobCombatFrameEvaluator.PreviewHitbox selected = state.libraryEditMode()
                ? MobCombatFrameEvaluator.preview(profile, selectedDefinition, selectedAction, monsterHeight, target)
                : null;
        boolean eventHitbox = MobCombatFrameEvaluator.hasHitboxEvent(pattern);
        String animation = animation(profile, pattern, selectedAction);

        // The monster always sits at the origin and turns toward the target only while the target
        // is visible; otherwise it faces yaw 0 before the user offset is added.
        float monsterFacingYaw = target != null && target.visible()
                ? MobCombatFacing.yawTowards(0.0, 0.0, target.x(), target.z(), 0.0f)
                : 0.0f;
        float monsterYaw = MobCombatFacing.add(monsterFacingYaw, monsterYawOffset);
        // With no target, the target yaw is the monster's facing turned 180 degrees. With a
        // target, its yaw is computed from its own position back toward the origin, and that same
        // turned value is passed as the last argument.
        float targetFacingYaw = target == null
                ? MobCombatFacing.add(monsterFacingYaw, 180.0f)
                : MobCombatFacing.yawTowards(target.x(), target.z(), 0.0, 0.0,
                        MobCombatFacing.add(monsterFacingYaw, 180.0f));
        float targetYaw = MobCombatFacing.add(targetFacingYaw, targetYawOffset);
        // The lambda can only capture effectively final locals, so one-element arrays carry the
        // render results out of the callback.
        boolean[] modelRendered = {false};
        boolean[] targetRendered = {false};
        MobCombatSceneEntityRenderer.renderScene(graphics, scene, state, (pose, buffer) -> {
            if (monster != null) {
                modelRendered[0] = MobCombatSceneEntityRenderer.renderEntityAtAnimationTick(
                        pose, buffer, monster, 0.0, 0.0, 0.0, monsterYaw, 1.0, renderTick);
            }
            if (target != null && target.visible() && targetEntity != null) {
                // The target is scaled by its height relative to 1.8, clamped to 0.25–4; a height
                // of 0.9 gives 0.5 and a height of 9 gives 4.
                double targetScale = Math.max(0.25, Math.min(4.0, target.height() / 1.8));
                targetRendered[0] = MobCombatSceneEntityRenderer.renderEntity(
                        pose, buffer, targetEntity, target.x(), target.y(), target.z(), targetYaw, targetScale, 0.0f);
            }
            // The target renders before this call, so targetRendered is already set; bounds are
            // forced on when a visible target failed to draw. Monster sizes are floored at 0.05.
            MobHitboxWireframeRenderer.renderScene(
                    pose, buffer,
                    Math.max(0.05, monsterWidth), Math.max(0.05, monsterHeight),
                    target, selected,
                    frame.hitboxes(),
                    state.showGrid(),
                    state.showBounds() || (target != null && target.visible() && !targetRendered[0]));
        });
        return new Result(frame, selected, modelRendered[0], targetRendered[0], eventHitbox,
                state.libraryEditMode(), animation);
    }

    /**
     * Resolves the animation name in order: the action's "animation" parameter, then the trimmed
     * pattern animation, then "attack".
     */
    private static String animation(MobProfileDocument profile, MobProfileDocument.MobPattern pattern,
                                    MobProfileDocument.MobAction action) {
        String animation = paramString(action, "animation", "");
        if (animation.isBlank() && pattern != null && pattern.animation != null) {
            animation = pattern.animation.trim();
        }
        if (animation.isBlank()) {
            animation = "attack";
        }
        return animation;
    }

    private static String paramString(MobProfileDocument.MobAction action, String key, String fallback) {
        Object value = action == null || action.params == null ? null : action.params.get(key);
        // A missing action, params map or key gives the fallback; any other value is converted
        // with String.valueOf and trimmed.
        return value == null ? fallback : String.valueOf(value).trim();
    }

    /**
     * Bundles the evaluated frame, the preview hitbox and the render flags so the caller can
     * report them without re-evaluating.
     */
    record Result(MobCombatFrameEvaluator.Frame frame, MobCombatFrameEvaluator.PreviewHitbox selected,
                  boolean modelRendered, boolean targetRendered,
                  boolean hasHitboxEvent, boolean libraryEditMode, String animation) {}
}
