/*
 * Fires a KNOCKBACK event at the very start of LivingEntity.knockback and skips the whole method
 * when a listener cancels the event.
 */
package net.lorvifen.cnpcirons.fabric.mixin;

import net.lorvifen.cnpcirons.fabric.FabricCallbacks;
import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingKnockbackMixin {
    @Inject(
            method = "knockback(DDDLnet/minecraft/world/damagesource/DamageSource;FZ)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void battleworks$knockback(
            double strength,
            double x,
            double z,
            DamageSource source,
            float impact,
            boolean force,
            CallbackInfo ci
    ) {
        // Only the entity is passed on, so listeners cannot see the strength, direction, damage
        // source, impact or force flag.
        var event = new FabricEvents.LivingKnockBackEvent((LivingEntity) (Object) this);
        FabricCallbacks.KNOCKBACK.fire(event);
        // Cancelling needs cancellable = true above. It returns before any knockback motion is
        // applied.
        if (event.isCanceled()) {
            ci.cancel();
        }
    }
}
