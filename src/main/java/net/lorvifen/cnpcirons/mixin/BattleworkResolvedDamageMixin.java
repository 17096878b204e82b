package net.lorvifen.cnpcirons.mixin;

import java.util.Stack;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.ResolvedNpcDamageEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
public abstract class BattleworkResolvedDamageMixin {
    @Shadow
    protected Stack<DamageContainer> damageContainers;

    @ModifyVariable(method = "actuallyHurt", at = @At("STORE"), ordinal = 3, require = 1)
    private float battleworks$resolvedDamage(float damage, DamageSource source, float originalDamage) {
        LivingEntity victim = (LivingEntity) (Object) this;
        if (damage <= 0f || victim.level().isClientSide()
                || !CnpcIronsSpellBridgeMod.isCustomNpc(victim)) {
            return damage;
        }
        ResolvedNpcDamageEvent event = new ResolvedNpcDamageEvent(victim, source, damage);
        NeoForge.EVENT_BUS.post(event);
        damageContainers.peek().setNewDamage(event.getNewDamage());
        return event.getNewDamage();
    }
}
