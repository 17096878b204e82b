/*
 * Applies the active spell pose inside the Custom NPCs ModelClassicPlayer model itself, at the end
 * of its setupAnim, so the pose holds whichever renderer calls that model. Three TAIL injections
 * cover that method under different names and parameter types. Each hands the entity and
 * ageInTicks to cnpcirons$applySpellPose, which writes the six humanoid parts through
 * NpcHumanoidClientAnimation.applyPose. When that succeeds, it copies each part's pose onto its
 * overlay layer and records a debug note.
 */
package net.lorvifen.cnpcirons.mixin.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.lorvifen.cnpcirons.client.NpcHumanoidClientAnimation;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Extending PlayerModel gives direct access to the head, body, arm and leg parts. Priority 100
 * places this mixin ahead of default-priority mixins on the class.
 */
@Mixin(targets = {
        "noppes.npcs.client.model.ModelClassicPlayer"
}, priority = 100, remap = false)
public abstract class ModelClassicPlayerSpellPoseMixin<T extends LivingEntity> extends PlayerModel<T> {
    // Exists only so the class compiles against PlayerModel's constructor; Mixin never
    // instantiates a mixin class.
    private ModelClassicPlayerSpellPoseMixin(ModelPart part, boolean slim) {
        super(part, slim);
    }

    // TAIL places the call after the model's own animation code, so the spell pose replaces what
    // that code set. With require = 0, any of the three targets may be absent.
    @Inject(
            method = "m_6973_(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"),
            require = 0,
            remap = false
    )
    private void cnpcirons$applySpellPoseObf(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        cnpcirons$applySpellPose(entity, ageInTicks);
    }

    // The Entity-typed variant can receive any entity, so only a LivingEntity is passed on; any
    // other entity keeps the model's normal pose.
    @Inject(
            method = "setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V",
            at = @At("TAIL"),
            require = 0,
            remap = false
    )
    private void cnpcirons$applySpellPoseEntityBridge(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (entity instanceof LivingEntity living) {
            cnpcirons$applySpellPoseUnchecked(living, ageInTicks);
        }
    }

    @Inject(
            method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"),
            require = 0,
            remap = false
    )
    private void cnpcirons$applySpellPoseNamed(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        cnpcirons$applySpellPose(entity, ageInTicks);
    }

    // The cast to T is erased at runtime, so it checks nothing beyond the LivingEntity test the
    // caller already made.
    @Unique
    @SuppressWarnings("unchecked")
    private void cnpcirons$applySpellPoseUnchecked(LivingEntity entity, float ageInTicks) {
        cnpcirons$applySpellPose((T) entity, ageInTicks);
    }

    @Unique
    private void cnpcirons$applySpellPose(T entity, float ageInTicks) {
        // There is no package check on the entity here, unlike in the renderer mixin; hasActive
        // alone decides.
        if (!NpcHumanoidClientAnimation.hasActive(entity)) {
            return;
        }
        if (NpcHumanoidClientAnimation.applyPose(
                entity,
                this.head,
                this.body,
                this.rightArm,
                this.leftArm,
                this.rightLeg,
                this.leftLeg,
                ageInTicks
        )) {
            // Each overlay is looked up first under its f_ field name and then under its plain
            // name.
            cnpcirons$copyOverlayPart(this, "f_103375_", "rightSleeve", this.rightArm);
            cnpcirons$copyOverlayPart(this, "f_103374_", "leftSleeve", this.leftArm);
            cnpcirons$copyOverlayPart(this, "f_103377_", "rightPants", this.rightLeg);
            cnpcirons$copyOverlayPart(this, "f_103376_", "leftPants", this.leftLeg);
            cnpcirons$copyOverlayPart(this, "f_103378_", "jacket", this.body);
            NpcHumanoidClientAnimation.debugPoseApplied(entity, this.getClass().getName());
        }
    }

    // A missing overlay or base part, or any failure while invoking either copy method, leaves the
    // overlay as it was.
    @Unique
    private static void cnpcirons$copyOverlayPart(PlayerModel<?> model, String obfFieldName, String namedFieldName, ModelPart baseOverlay) {
        ModelPart overlay = cnpcirons$readModelPart(model, obfFieldName, namedFieldName);
        if (overlay == null || baseOverlay == null) {
            return;
        }
        try {
            try {
                Method copyFrom = ModelPart.class.getMethod("m_104315_", ModelPart.class);
                copyFrom.invoke(overlay, baseOverlay);
            } catch (NoSuchMethodException ignored) {
                Method copyFrom = ModelPart.class.getMethod("copyFrom", ModelPart.class);
                copyFrom.invoke(overlay, baseOverlay);
            }
        } catch (Throwable ignored) {
        }
    }

    // Falls back to the second name whenever the first yields anything other than a ModelPart,
    // including null. Returns null when neither name yields a ModelPart.
    @Unique
    private static ModelPart cnpcirons$readModelPart(PlayerModel<?> model, String obfFieldName, String namedFieldName) {
        Object value = cnpcirons$readMember(model, obfFieldName);
        if (!(value instanceof ModelPart)) {
            value = cnpcirons$readMember(model, namedFieldName);
        }
        return value instanceof ModelPart part ? part : null;
    }

    // Nearest declaring class wins, and any failure other than a missing field returns null
    // instead of searching superclasses.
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
}
