/* Stand-in for Minecraft's ProjectileDeflection: what a projectile does when something turns it away. */
package net.minecraft.world.entity.projectile;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, entity, random) -> { };

    void deflect(Projectile projectile, Entity entity, RandomSource random);
}
