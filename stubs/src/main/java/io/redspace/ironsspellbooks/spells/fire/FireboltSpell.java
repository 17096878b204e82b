/* Stand-in for Iron's Spells' Firebolt: shoots a bolt of fire from the caster's eyes along its look; it hurts by 3 + level. */
package io.redspace.ironsspellbooks.spells.fire;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.entity.spells.firebolt.FireboltProjectile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class FireboltSpell extends AbstractSpell {
    public FireboltSpell() {
        super("firebolt", "Firebolt", CastType.INSTANT, 0, 10, new AnimationHolder("instant_projectile"));
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData magicData) {
        if (!(level instanceof ServerLevel server)) return;
        FireboltProjectile bolt = new FireboltProjectile(level, entity);
        bolt.setPos(entity.getEyePosition());
        bolt.shoot(entity.getLookAngle());
        // Damage is a fixed 3 + level here, not scaled by the caster's spell power as in Iron's
        // Spells.
        bolt.setDamage(3 + spellLevel);
        server.addFreshEntity(bolt);
    }
}
