/* Stand-in for Iron's Spells' Heal: after a short cast the caster heals itself by 2 + 2 x level. */
package io.redspace.ironsspellbooks.spells.holy;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class HealSpell extends AbstractSpell {
    public HealSpell() {
        super("heal", "Heal", CastType.LONG, 10, 10, new AnimationHolder("self_cast"));
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData magicData) {
        entity.heal(2 + 2 * spellLevel);
    }
}
