/*
 * Hands a spell projectile's impact to the mod's PROJECTILE_IMPACT listeners where Iron's hit
 * detection is about to call onHit, and lets a deflection (or a cancelled impact) stand as the
 * projectile's outcome for the tick by stopping its usual impact handling.
 */
package net.lorvifen.cnpcirons.mixin;

import net.lorvifen.cnpcirons.IronSpellProjectileDeflectBridge;
import net.lorvifen.cnpcirons.fabric.FabricCallbacks;
import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

/**
 * Fires the impact, then skips the rest of Iron's hit detection, including the `onHit` call, for
 * a projectile whose impact was cancelled or that was deflected this tick.
 */
@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.entity.spells.AbstractMagicProjectile", remap = false)
public abstract class IronSpellProjectileParryMixin {
	@Inject(method = "handleHitDetection()V",
			remap = false,
			at = @At(value = "INVOKE",
					target = "Lio/redspace/ironsspellbooks/entity/spells/AbstractMagicProjectile;onHit(Lnet/minecraft/world/phys/HitResult;)V",
					remap = false),
			cancellable = true,
			locals = LocalCapture.CAPTURE_FAILSOFT)
	private void battleworks$skipOldImpactPath(CallbackInfo ci, HitResult hit) {
		// The hook runs just before the onHit call inside handleHitDetection. Cancelling returns
		// from handleHitDetection at that point, so neither onHit nor anything after it in that
		// method runs this tick.
		FabricEvents.ProjectileImpactEvent impact = new FabricEvents.ProjectileImpactEvent((Projectile)(Object)this, hit);
		FabricCallbacks.PROJECTILE_IMPACT.fire(impact);
		if (impact.isCanceled() || IronSpellProjectileDeflectBridge.wasDeflectedThisTick((Entity)(Object)this)) ci.cancel();
	}
}
