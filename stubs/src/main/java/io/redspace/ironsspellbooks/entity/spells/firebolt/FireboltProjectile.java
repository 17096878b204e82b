/* Stand-in for Iron's Spells' FireboltProjectile: the bolt of fire the Firebolt spell shoots. */
package io.redspace.ironsspellbooks.entity.spells.firebolt;

import io.redspace.ironsspellbooks.entity.spells.AbstractMagicProjectile;
import io.redspace.ironsspellbooks.registries.EntityRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class FireboltProjectile extends AbstractMagicProjectile {
    public FireboltProjectile(EntityType<? extends FireboltProjectile> type, Level level) {
        super(type, level);
    }

    public FireboltProjectile(Level level, LivingEntity shooter) {
        this(EntityRegistry.FIREBOLT_PROJECTILE, level);
        setOwner(shooter);
    }

    @Override
    public float getSpeed() { return 1.75F; }
}
