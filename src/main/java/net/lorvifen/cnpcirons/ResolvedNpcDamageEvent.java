/*
 * Carries the damage a supported NPC is about to lose to health, after armor, effects and
 * absorption have been applied. BattleworkResolvedDamageMixin fires it through
 * FabricCallbacks.RESOLVED_DAMAGE and hands the final getNewDamage back to actuallyHurt, so a
 * listener that sets it to 0 keeps the hit off the NPC's health.
 */
package net.lorvifen.cnpcirons;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ResolvedNpcDamageEvent {
    private final LivingEntity entity;
    private final DamageSource source;
    private float newDamage;

    public ResolvedNpcDamageEvent(LivingEntity entity, DamageSource source, float damage) {
        this.entity = entity;
        this.source = source;
        this.newDamage = damage;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float damage) {
        this.newDamage = damage;
    }
}
