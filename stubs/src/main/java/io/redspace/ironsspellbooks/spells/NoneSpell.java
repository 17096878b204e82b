/* Stand-in for Iron's Spells' NoneSpell: the spell an unknown id gives; it is never enabled and does nothing. */
package io.redspace.ironsspellbooks.spells;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class NoneSpell extends AbstractSpell {
    public NoneSpell() {
        super("none", "None", CastType.INSTANT, 0, 0, AnimationHolder.pass());
    }

    @Override
    public boolean isEnabled() { return false; }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData magicData) {
    }
}
