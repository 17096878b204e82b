/*
 * Intercepts a damage value stored in LivingEntity.actuallyHurt and, for NPCs the bridge supports,
 * runs it through the resolved-damage callback, whose listeners may replace it.
 */
package net.lorvifen.cnpcirons.mixin;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.ResolvedNpcDamageEvent;
import net.lorvifen.cnpcirons.fabric.FabricCallbacks;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
public abstract class BattleworkResolvedDamageMixin {
    /**
     * Rewrites the fourth float local (ordinal 3) when it is stored; require = 1 makes mixin
     * application fail if that store is not found.
     */
    @ModifyVariable(method = "actuallyHurt", at = @At("STORE"), ordinal = 3, require = 1)
    private float battleworks$resolvedDamage(float damage, ServerLevel level, DamageSource source, float originalDamage) {
        LivingEntity victim = (LivingEntity) (Object) this;
        // Non-positive amounts, client-side calls and unsupported entities keep their value and
        // fire no event.
        if (damage <= 0f || victim.level().isClientSide()
                || !CnpcIronsSpellBridgeMod.isSupportedNpc(victim)) {
            return damage;
        }
        ResolvedNpcDamageEvent event = new ResolvedNpcDamageEvent(victim, source, damage);
        FabricCallbacks.RESOLVED_DAMAGE.fire(event);
        // The local is set to whatever damage the event holds after listeners run.
        return event.getNewDamage();
    }
}
