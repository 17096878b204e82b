/*
 * Takes over NpcAiOwnership.movementAllowed at its head. When DrmAccess.available() is false and
 * the actor is a LivingEntity owned through NpcActorControl, the result is forced to true.
 * Otherwise the original method decides. @Coerce lets the parameter be typed as Object whatever the
 * target's declared parameter type is.
 */
package net.lorvifen.cnpcirons.mixin;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.api.npc.NpcActorControl;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Allows movement for actor-controlled NPCs when DRM access is unavailable. */
@Pseudo
@Mixin(targets = "net.lorvifen.npc.NpcAiOwnership", remap = false)
public abstract class IndependentDnpcMovementMixin {
    @Inject(method = "movementAllowed", at = @At("HEAD"), cancellable = true,
        remap = false)
    private static void battleworks$movement(@Coerce Object actor,
        CallbackInfoReturnable<Boolean> result) {
        if (!DrmAccess.available() && actor instanceof LivingEntity living
            && NpcActorControl.owned(living)) result.setReturnValue(true);
    }
}
