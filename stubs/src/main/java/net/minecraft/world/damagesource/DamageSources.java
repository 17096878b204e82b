/* Stand-in for Minecraft's DamageSources: makes damage sources of a level's registered damage types. */
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    private final Registry<DamageType> damageTypes;
    private final DamageSource generic;
    private final DamageSource onFire;

    /**
     * Takes the damage type registry itself, where the game's DamageSources takes a RegistryAccess
     * and looks the registry up; it also offers far fewer sources.
     */
    public DamageSources(Registry<DamageType> damageTypes) {
        this.damageTypes = damageTypes;
        this.generic = source(DamageTypes.GENERIC);
        this.onFire = source(DamageTypes.ON_FIRE);
    }

    private Holder<DamageType> type(ResourceKey<DamageType> key) {
        return damageTypes.get(key.identifier()).orElseThrow(() -> new IllegalStateException("Missing damage type " + key.identifier()));
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(type(key)); }
    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(type(key), direct, causing); }

    public DamageSource generic() { return generic; }
    public DamageSource onFire() { return onFire; }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob, mob); }
    public DamageSource playerAttack(net.minecraft.world.entity.player.Player player) { return source(DamageTypes.PLAYER_ATTACK, player, player); }
    public DamageSource mobProjectile(Entity projectile, LivingEntity owner) { return source(DamageTypes.MOB_PROJECTILE, projectile, owner); }
    public DamageSource thrown(Entity projectile, Entity thrower) { return source(DamageTypes.THROWN, projectile, thrower); }
}
