/*
 * Brackets each entity hit by a TACZ kinetic bullet so hit regions can be worked out. The hit
 * result and its start and end points are captured before the bullet's own handling, and the
 * capture is finished when that handling returns.
 */
package net.lorvifen.cnpcirons.mixin;

import net.lorvifen.cnpcirons.battleworks.BattleworkHitRegions;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.tacz.guns.entity.EntityKineticBullet", remap = false)
abstract class TaczHitRegionMixin {
	private static final String NAMED = "onHitEntity(Lcom/tacz/guns/util/TacHitResult;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)V";
	/**
	 * The method is listed under both named and intermediary descriptors so that whichever mapping
	 * is present matches; require = 0 lets loading continue when neither exists.
	 */
	private static final String INTERMEDIARY = "onHitEntity(Lcom/tacz/guns/util/TacHitResult;Lnet/minecraft/class_243;Lnet/minecraft/class_243;)V";

	@Inject(method = {NAMED, INTERMEDIARY}, at = @At("HEAD"), remap = false, require = 0)
	private void battleworks$captureTaczHit(@Coerce Object hit, Vec3 start, Vec3 end, CallbackInfo callback) {
		BattleworkHitRegions.captureGunImpact((Projectile) (Object) this, (HitResult) hit, start, end);
	}

	@Inject(method = {NAMED, INTERMEDIARY}, at = @At("RETURN"), remap = false, require = 0)
	private void battleworks$finishTaczHit(CallbackInfo callback) {
		BattleworkHitRegions.finishGunImpact((Projectile) (Object) this);
	}
}
