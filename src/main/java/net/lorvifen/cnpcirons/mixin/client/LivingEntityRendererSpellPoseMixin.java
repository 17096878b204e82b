/*
 * Hooks the LivingEntityRenderer render method to overwrite the limb pose of Custom NPCs entities
 * that have an active humanoid spell animation. Every hook first checks the entity's class package
 * and NpcHumanoidClientAnimation.hasActive, so other entities pass through untouched. Logging
 * hooks fire at the start of render, before the buffer is fetched, when the first RenderType local
 * is stored, and around renderToBuffer. The pose hooks run right after the model's setupAnim call:
 * they pick a humanoid model, hand its six parts to applyPose, and then copy the limb and body
 * pose onto the player-model overlay layers.
 */
package net.lorvifen.cnpcirons.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.lorvifen.cnpcirons.client.NpcHumanoidClientAnimation;
import net.lorvifen.cnpcirons.client.NpcSpellRenderGuard;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * With require = 0 on every injection, a target method or call site that cannot be found is
 * skipped without failing the mixin. Priority 850 is below the Mixin default of 1000.
 */
@Mixin(targets = "net.minecraft.client.renderer.entity.LivingEntityRenderer", priority = 850, remap = false)
public abstract class LivingEntityRendererSpellPoseMixin<T extends LivingEntity, M extends EntityModel<T>> {
    /**
     * The renderer's own model field, shadowed so that cnpcirons$resolveSpellPoseModel can fall
     * back to it directly.
     */
    @Shadow
    protected M model;

    @Inject(
            method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"),
            require = 0,
            remap = false
    )
    private void cnpcirons$logLivingRenderHead(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        // This is the gate shared by every hook here: only Custom NPCs entities with an active
        // animation get past it.
        if (!cnpcirons$isCustomNpc(entity) || !NpcHumanoidClientAnimation.hasActive(entity)) {
            return;
        }
        NpcSpellRenderGuard.logRenderStage(entity, "living-render-head", "renderer=" + getClass().getName() + " model=" + (model == null ? "null" : model.getClass().getName()));
    }

    @Inject(
            method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/MultiBufferSource;getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;", shift = At.Shift.BEFORE),
            require = 0,
            remap = false
    )
    private void cnpcirons$logBeforeSpellBuffer(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        if (!cnpcirons$isCustomNpc(entity) || !NpcHumanoidClientAnimation.hasActive(entity)) {
            return;
        }
        NpcSpellRenderGuard.logRenderStage(entity, "before-buffer", "renderer=" + getClass().getName() + " model=" + (model == null ? "null" : model.getClass().getName()));
    }

    /**
     * Captures the first RenderType local written in render (ordinal 0 at its STORE) and returns
     * it unchanged after logging, so rendering proceeds exactly as it would without this hook.
     */
    @ModifyVariable(
            method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("STORE"),
            ordinal = 0,
            require = 0,
            remap = false
    )
    private RenderType cnpcirons$forceSpellRenderTypeLocal(RenderType renderType, T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (!cnpcirons$isCustomNpc(entity) || !NpcHumanoidClientAnimation.hasActive(entity)) {
            return renderType;
        }
        NpcSpellRenderGuard.logRenderStage(entity, "render-type-local", "preserved=" + renderType);
        return renderType;
    }

    @Inject(
            method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V", shift = At.Shift.BEFORE),
            require = 0,
            remap = false
    )
    private void cnpcirons$logBeforeSpellModelRender(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        if (!cnpcirons$isCustomNpc(entity) || !NpcHumanoidClientAnimation.hasActive(entity)) {
            return;
        }
        NpcSpellRenderGuard.logRenderStage(
                entity,
                "before-model-render",
                "model=" + (model == null ? "null" : model.getClass().getName())
        );
    }

    @Inject(
            method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V", shift = At.Shift.AFTER),
            require = 0,
            remap = false
    )
    private void cnpcirons$logAfterSpellModelRender(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        if (!cnpcirons$isCustomNpc(entity) || !NpcHumanoidClientAnimation.hasActive(entity)) {
            return;
        }
        NpcSpellRenderGuard.logRenderStage(
                entity,
                "after-model-render",
                "model=" + (model == null ? "null" : model.getClass().getName())
        );
    }

    /**
     * This injection and the next target the same setupAnim call under two method names. Whichever
     * name exists in the loaded class matches, and the other is skipped because of require = 0.
     * Running AFTER the call means the spell pose overwrites the limbs that setupAnim just set; if
     * it ran earlier, setupAnim would reset them.
     */
    @Inject(
            method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;m_6973_(Lnet/minecraft/world/entity/Entity;FFFFF)V", shift = At.Shift.AFTER),
            require = 0,
            remap = false
    )
    private void cnpcirons$applySpellPoseAfterSetupAnim(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        cnpcirons$applySpellPose(entity, partialTick);
    }

    @Inject(
            method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V", shift = At.Shift.AFTER),
            require = 0,
            remap = false
    )
    private void cnpcirons$applySpellPoseAfterNamedSetupAnim(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        cnpcirons$applySpellPose(entity, partialTick);
    }

    /**
     * The pose time is entity.tickCount + partialTick. For example, 120 ticks plus 0.25 gives
     * 120.25, so the animation advances smoothly between ticks.
     */
    @Unique
    private void cnpcirons$applySpellPose(T entity, float partialTick) {
        if (!cnpcirons$isCustomNpc(entity) || !NpcHumanoidClientAnimation.hasActive(entity)) {
            return;
        }

        HumanoidModel<?> humanoid = cnpcirons$resolveSpellPoseModel();
        if (humanoid == null) {
            NpcSpellRenderGuard.logRenderStage(entity, "pose-skip", "model=null");
            return;
        }

        NpcSpellRenderGuard.logRenderStage(
                entity,
                "pose-apply-attempt",
                "model=" + humanoid.getClass().getName()
        );
        boolean applied = NpcHumanoidClientAnimation.applyPose(
                entity,
                humanoid.head,
                humanoid.body,
                humanoid.rightArm,
                humanoid.leftArm,
                humanoid.rightLeg,
                humanoid.leftLeg,
                entity.tickCount + partialTick
        );
        // A false result means applyPose wrote no pose, so neither the debug note nor the overlay
        // copies run.
        if (!applied) {
            return;
        }
        NpcHumanoidClientAnimation.debugPoseApplied(entity, humanoid.getClass().getName());

        // Player models draw the sleeves, pants and jacket as separate outer parts. Copying each
        // base part's pose onto its overlay keeps the outer layer aligned with the moved limbs.
        if (humanoid instanceof PlayerModel<?> playerModel) {
            cnpcirons$copyOverlay(playerModel, "rightSleeve", humanoid.rightArm);
            cnpcirons$copyOverlay(playerModel, "leftSleeve", humanoid.leftArm);
            cnpcirons$copyOverlay(playerModel, "rightPants", humanoid.rightLeg);
            cnpcirons$copyOverlay(playerModel, "leftPants", humanoid.leftLeg);
            cnpcirons$copyOverlay(playerModel, "jacket", humanoid.body);
        }
    }

    /**
     * Reads a field named otherModel reflectively, because this mixin does not declare it. The
     * hierarchy walk finds the field on whichever renderer class declares it. otherModel is tried
     * before the shadowed model, and each candidate must pass cnpcirons$isSafeHumanoidModel; null
     * means the pose is skipped.
     */
    @Unique
    private HumanoidModel<?> cnpcirons$resolveSpellPoseModel() {
        Object otherModel = cnpcirons$readMember(this, "otherModel");
        if (otherModel instanceof HumanoidModel<?> humanoid && cnpcirons$isSafeHumanoidModel(humanoid)) {
            return humanoid;
        }
        if (model instanceof HumanoidModel<?> humanoid && cnpcirons$isSafeHumanoidModel(humanoid)) {
            return humanoid;
        }
        return null;
    }

    /**
     * Same package-prefix test as NpcSpellRenderGuard uses, without the active-cast part.
     */
    @Unique
    private static boolean cnpcirons$isCustomNpc(LivingEntity entity) {
        return entity != null && entity.getClass().getName().startsWith("noppes.npcs.entity.");
    }

    /**
     * Accepts only models whose class is in the vanilla model package or the Custom NPCs model
     * package. A model from any other package is rejected, which leaves its pose as setupAnim set
     * it.
     */
    @Unique
    private static boolean cnpcirons$isSafeHumanoidModel(EntityModel<?> model) {
        if (model == null) {
            return false;
        }
        String name = model.getClass().getName();
        return name.startsWith("net.minecraft.client.model.") || name.startsWith("noppes.npcs.client.model.");
    }

    /**
     * Walks from the runtime class through its superclasses, and the first declaring class wins.
     * Any failure other than a missing field returns null instead of searching further.
     */
    @Unique
    private static Object cnpcirons$readMember(Object target, String fieldName) {
        if (target == null || fieldName == null || fieldName.isBlank()) {
            return null;
        }
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Looks the overlay up as a field declared on PlayerModel itself, not on its subclasses. A
     * missing field, an access failure or a non-ModelPart value leaves the overlay unchanged, and
     * a null base part skips the copy.
     */
    @Unique
    private static void cnpcirons$copyOverlay(PlayerModel<?> model, String fieldName, ModelPart baseOverlay) {
        try {
            Field field = PlayerModel.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(model);
            if (value instanceof ModelPart overlay && baseOverlay != null) {
                cnpcirons$copyModelPart(overlay, baseOverlay);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Tries the copy method under its first name, then falls back to copyFrom if that name is
     * absent. Exceptions thrown by the call propagate to cnpcirons$copyOverlay, which ignores
     * them.
     */
    @Unique
    private static void cnpcirons$copyModelPart(ModelPart target, ModelPart source) throws ReflectiveOperationException {
        try {
            Method copyFrom = ModelPart.class.getMethod("m_104315_", ModelPart.class);
            copyFrom.invoke(target, source);
        } catch (NoSuchMethodException ignored) {
            Method copyFrom = ModelPart.class.getMethod("copyFrom", ModelPart.class);
            copyFrom.invoke(target, source);
        }
    }
}
