/* Stand-in for Minecraft's DamageTypes: the keys of the vanilla damage types and their registration. */
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class DamageTypes {
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile");
    public static final ResourceKey<DamageType> THROWN = key("thrown");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
    }

    /** Fills a level's damage type registry with the vanilla types. */
    public static void bootstrap(Registry<DamageType> registry) {
        // Registers only these eight types, with message id and exhaustion alone; the game's
        // bootstrap fills a BootstrapContext with every vanilla type and also sets scaling and
        // effects.
        Registry.register(registry, GENERIC, new DamageType("generic", 0.0F));
        Registry.register(registry, ON_FIRE, new DamageType("onFire", 0.0F));
        Registry.register(registry, MOB_ATTACK, new DamageType("mob"));
        Registry.register(registry, PLAYER_ATTACK, new DamageType("player"));
        Registry.register(registry, MOB_PROJECTILE, new DamageType("mob"));
        Registry.register(registry, THROWN, new DamageType("thrown"));
        Registry.register(registry, EXPLOSION, new DamageType("explosion"));
        Registry.register(registry, PLAYER_EXPLOSION, new DamageType("explosion.player"));
    }
}
