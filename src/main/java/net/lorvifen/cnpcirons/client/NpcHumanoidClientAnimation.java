/*
 * Routes humanoid pose requests for NPC entities on the client to one of two pose sources. An
 * active spell cast from NpcSpellClientAnimation takes precedence; otherwise the optional
 * player-animator controller is asked. Signal and preview calls are forwarded to
 * NpcOptionalPlayerAnimator. A thread-local preview frame lets a caller bracket the rendering of
 * one entity with beginPreviewFrame and endPreviewFrame. Inside that bracket the pose is applied
 * at most once, and previewAnimationTick exposes the frame's tick.
 */
package net.lorvifen.cnpcirons.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public final class NpcHumanoidClientAnimation {
    /**
     * Holds the frame for the current thread only. Because endPreviewFrame restores the saved
     * outer frame, frames can nest as long as every begin is paired with an end.
     */
    private static final ThreadLocal<PreviewFrame> PREVIEW_FRAME = new ThreadLocal<>();

    private NpcHumanoidClientAnimation() {}

    public static boolean hasActive(LivingEntity entity) {
        return NpcSpellClientAnimation.hasActiveCast(entity)
                || NpcOptionalPlayerAnimator.hasActive(entity);
    }

    public static boolean applyPose(LivingEntity entity,
                                    ModelPart head,
                                    ModelPart body,
                                    ModelPart rightArm,
                                    ModelPart leftArm,
                                    ModelPart rightLeg,
                                    ModelPart leftLeg,
                                    float partialTick) {
        PreviewFrame previewFrame = PREVIEW_FRAME.get();
        // This is an identity comparison, so a frame applies only to the exact entity instance it
        // was begun for. Once a pose has succeeded inside this frame, later calls report success
        // without posing the parts again.
        if (previewFrame != null && previewFrame.entity == entity && previewFrame.poseApplied) {
            return true;
        }

        boolean rendered = NpcSpellClientAnimation.hasActiveCast(entity)
                ? NpcSpellClientAnimation.applySpellPose(entity, head, body, rightArm, leftArm, rightLeg, leftLeg, partialTick)
                : NpcOptionalPlayerAnimator.apply(entity, head, body, rightArm, leftArm, rightLeg, leftLeg, partialTick);
        // Only a successful pose marks the frame, so the next call in the same frame can retry a
        // failed attempt.
        if (rendered && previewFrame != null && previewFrame.entity == entity) {
            previewFrame.poseApplied = true;
        }
        return rendered;
    }

    public static void signal(LivingEntity entity, String animationId, int phase, float speed, int durationTicks) {
        NpcOptionalPlayerAnimator.signal(entity, animationId, phase, speed, durationTicks);
    }

    public static void signalPreview(LivingEntity entity, String animationId, int phase, float speed, int durationTicks) {
        // Discards whether the preview signal was accepted; trySignalPreview returns that result.
        trySignalPreview(entity, animationId, phase, speed, durationTicks);
    }

    public static boolean trySignalPreview(LivingEntity entity, String animationId, int phase, float speed, int durationTicks) {
        return NpcOptionalPlayerAnimator.signalPreview(entity, animationId, phase, speed, durationTicks);
    }

    public static void clearPreview(LivingEntity entity) {
        NpcOptionalPlayerAnimator.clearPreview(entity);
    }

    static PreviewFrame beginPreviewFrame(LivingEntity entity, double animationTick) {
        PreviewFrame previous = PREVIEW_FRAME.get();
        // Negative ticks are stored as 0. The previous frame is returned so the caller can hand it
        // back to endPreviewFrame.
        PREVIEW_FRAME.set(new PreviewFrame(entity, Math.max(0D, animationTick)));
        return previous;
    }

    static void endPreviewFrame(PreviewFrame previous) {
        // With no outer frame, the thread-local value is removed rather than set to null, so no
        // entry stays behind on this thread.
        if (previous == null) {
            PREVIEW_FRAME.remove();
        } else {
            PREVIEW_FRAME.set(previous);
        }
    }

    static double previewAnimationTick(LivingEntity entity) {
        PreviewFrame previewFrame = PREVIEW_FRAME.get();
        // NaN marks that no frame is open for this entity. Since NaN is unequal to every value,
        // including itself, checking for it needs Double.isNaN.
        return previewFrame != null && previewFrame.entity == entity ? previewFrame.animationTick : Double.NaN;
    }

    public static void debugPoseApplied(LivingEntity entity, String source) {
        if (NpcSpellClientAnimation.hasActiveCast(entity)) {
            NpcSpellClientAnimation.debugPoseApplied(entity, source);
        }
    }

    static final class PreviewFrame {
        private final LivingEntity entity;
        private final double animationTick;

        /**
         * Set by applyPose after the first successful pose within this frame.
         */
        private boolean poseApplied;

        private PreviewFrame(LivingEntity entity, double animationTick) {
            this.entity = entity;
            this.animationTick = animationTick;
        }
    }

}
