/* Stand-in for Iron's Spells' EntityRegistry: the spell entity kinds, registered when first used. */
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.entity.spells.firebolt.FireboltProjectile;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class EntityRegistry {
    public static final EntityType<FireboltProjectile> FIREBOLT_PROJECTILE = register("firebolt",
            EntityType.Builder.<FireboltProjectile>of(FireboltProjectile::new, MobCategory.MISC).sized(0.5F, 0.5F));

    private EntityRegistry() {
    }

    private static <T extends net.minecraft.world.entity.Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("irons_spellbooks", name));
        // The type goes straight into the built-in registry when this class loads, unlike Iron's
        // Spells, which uses a deferred register during mod loading.
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }
}
