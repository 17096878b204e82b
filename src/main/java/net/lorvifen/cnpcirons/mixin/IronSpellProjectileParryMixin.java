/*
 * Lets a deflection handled by this mod stand as the projectile's outcome for the tick by stopping
 * its usual impact handling.
 */
package net.lorvifen.cnpcirons.mixin;

import net.lorvifen.cnpcirons.IronSpellProjectileDeflectBridge;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the rest of Iron's hit detection, including the `onHit` call, for a
 * projectile that was deflected this tick.
 */
@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.entity.spells.AbstractMagicProjectile", remap = false)
public abstract class IronSpellProjectileParryMixin {
	@Inject(method = "handleHitDetection()V",
			remap = false,
			at = @At(value = "INVOKE",
					target = "Lio/redspace/ironsspellbooks/entity/spells/AbstractMagicProjectile;onHit(Lnet/minecraft/world/phys/HitResult;)V",
					remap = false),
			cancellable = true)
	private void battleworks$skipOldImpactPath(CallbackInfo ci) {
		// The hook runs just before the onHit call inside handleHitDetection. Cancelling returns
		// from handleHitDetection at that point, so neither onHit nor anything after it in that
		// method runs this tick.
		if (IronSpellProjectileDeflectBridge.wasDeflectedThisTick((Entity)(Object)this)) ci.cancel();
	}
}
