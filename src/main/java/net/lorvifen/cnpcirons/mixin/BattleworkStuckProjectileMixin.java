/*
 * Hooks the start of Projectile.hitTargetOrDeflectSelf, where every vanilla projectile hands over
 * its hit. The hit is first fired as a PROJECTILE_IMPACT event. When a listener cancels it, or
 * when BattleworkRuntimeController reports the projectile as stuck, the hook returns
 * ProjectileDeflection.NONE, so the vanilla hit handling is skipped and the projectile keeps its
 * current state.
 */
package net.lorvifen.cnpcirons.mixin;

import net.lorvifen.cnpcirons.battleworks.BattleworkRuntimeController;
import net.lorvifen.cnpcirons.fabric.FabricCallbacks;
import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Projectile.class)
public abstract class BattleworkStuckProjectileMixin {
    @Inject(method = "hitTargetOrDeflectSelf", at = @At("HEAD"), cancellable = true)
    private void battleworks$keepStuckProjectile(
            HitResult hit,
            CallbackInfoReturnable<ProjectileDeflection> callback
    ) {
        var impact = new FabricEvents.ProjectileImpactEvent((Projectile) (Object) this, hit);
        FabricCallbacks.PROJECTILE_IMPACT.fire(impact);
        if (impact.isCanceled() || BattleworkRuntimeController.isBattleworkProjectileStuck((Projectile) (Object) this)) {
            // Setting a return value on a cancellable callback ends the method here. Projectiles
            // whose impact stands and that are not stuck fall through to the normal logic.
            callback.setReturnValue(ProjectileDeflection.NONE);
        }
    }
}
