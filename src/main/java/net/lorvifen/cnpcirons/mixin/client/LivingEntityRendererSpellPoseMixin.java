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
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.renderer.entity.LivingEntityRenderer", priority = 850, remap = false)
public abstract class LivingEntityRendererSpellPoseMixin<T extends LivingEntity, M extends EntityModel<T>> {
    @Shadow
    protected M f_115290_;

    @Inject(
            method = "m_7392_(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"),
            require = 0,
            remap = false
    )
    private void cnpcirons$logLivingRenderHead(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        if (!cnpcirons$isCustomNpc(entity) || !NpcHumanoidClientAnimation.hasActive(entity)) {
            return;
        }
        NpcSpellRenderGuard.logRenderStage(entity, "living-render-head", "renderer=" + getClass().getName() + " model=" + (f_115290_ == null ? "null" : f_115290_.getClass().getName()));
    }

    @Inject(
            method = "m_7392_(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/MultiBufferSource;m_6299_(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;", shift = At.Shift.BEFORE),
            require = 0,
            remap = false
    )
    private void cnpcirons$logBeforeSpellBuffer(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        if (!cnpcirons$isCustomNpc(entity) || !NpcHumanoidClientAnimation.hasActive(entity)) {
            return;
        }
        NpcSpellRenderGuard.logRenderStage(entity, "before-buffer", "renderer=" + getClass().getName() + " model=" + (f_115290_ == null ? "null" : f_115290_.getClass().getName()));
    }

    @ModifyVariable(
            method = "m_7392_(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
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
            method = "m_7392_(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;m_7695_(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V", shift = At.Shift.BEFORE),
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
                "model=" + (f_115290_ == null ? "null" : f_115290_.getClass().getName())
        );
    }

    @Inject(
            method = "m_7392_(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;m_7695_(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V", shift = At.Shift.AFTER),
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
                "model=" + (f_115290_ == null ? "null" : f_115290_.getClass().getName())
        );
    }

    @Inject(
            method = "m_7392_(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;m_6973_(Lnet/minecraft/world/entity/Entity;FFFFF)V", shift = At.Shift.AFTER),
            require = 0,
            remap = false
    )
    private void cnpcirons$applySpellPoseAfterSetupAnim(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        cnpcirons$applySpellPose(entity, partialTick);
    }

    @Inject(
            method = "m_7392_(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V", shift = At.Shift.AFTER),
            require = 0,
            remap = false
    )
    private void cnpcirons$applySpellPoseAfterNamedSetupAnim(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        cnpcirons$applySpellPose(entity, partialTick);
    }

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
                humanoid.f_102808_,
                humanoid.f_102810_,
                humanoid.f_102811_,
                humanoid.f_102812_,
                humanoid.f_102813_,
                humanoid.f_102814_,
                entity.f_19797_ + partialTick
        );
        if (!applied) {
            return;
        }
        NpcHumanoidClientAnimation.debugPoseApplied(entity, humanoid.getClass().getName());

        if (humanoid instanceof PlayerModel<?> playerModel) {
            cnpcirons$copyOverlay(playerModel, "f_103375_", humanoid.f_102811_);
            cnpcirons$copyOverlay(playerModel, "f_103374_", humanoid.f_102812_);
            cnpcirons$copyOverlay(playerModel, "f_103377_", humanoid.f_102813_);
            cnpcirons$copyOverlay(playerModel, "f_103376_", humanoid.f_102814_);
            cnpcirons$copyOverlay(playerModel, "f_103378_", humanoid.f_102810_);
        }
    }

    @Unique
    private HumanoidModel<?> cnpcirons$resolveSpellPoseModel() {
        Object otherModel = cnpcirons$readMember(this, "otherModel");
        if (otherModel instanceof HumanoidModel<?> humanoid && cnpcirons$isSafeHumanoidModel(humanoid)) {
            return humanoid;
        }
        if (f_115290_ instanceof HumanoidModel<?> humanoid && cnpcirons$isSafeHumanoidModel(humanoid)) {
            return humanoid;
        }
        return null;
    }

    @Unique
    private static boolean cnpcirons$isCustomNpc(LivingEntity entity) {
        return entity != null && entity.getClass().getName().startsWith("noppes.npcs.entity.");
    }

    @Unique
    private static boolean cnpcirons$isSafeHumanoidModel(EntityModel<?> model) {
        if (model == null) {
            return false;
        }
        String name = model.getClass().getName();
        return name.startsWith("net.minecraft.client.model.") || name.startsWith("noppes.npcs.client.model.");
    }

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
