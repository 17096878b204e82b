/*
 * Stand-in for Iron's Spells' AbstractSpell: a spell with its id, name, levels, cast type, cast
 * time and start animation, and the server hooks a cast goes through: the pre-cast check, the
 * pre-cast, one call per cast tick, the cast itself and its completion, which ends the caster's
 * casting state.
 */
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractSpell {
    private final String spellId;
    private final String name;
    private final CastType castType;
    private final int castTime;
    private final int maxLevel;
    private final AnimationHolder castStartAnimation;

    protected AbstractSpell(String path, String name, CastType castType, int castTime, int maxLevel, AnimationHolder castStartAnimation) {
        this.spellId = "irons_spellbooks:" + path;
        this.name = name;
        this.castType = castType;
        this.castTime = castTime;
        this.maxLevel = maxLevel;
        this.castStartAnimation = castStartAnimation;
    }

    public String getSpellId() { return spellId; }
    public int getMaxLevel() { return maxLevel; }
    public boolean isEnabled() { return true; }
    public CastType getCastType() { return castType; }
    public int getCastTime(int spellLevel) { return castTime; }
    public int getEffectiveCastTime(int spellLevel, LivingEntity entity) { return getCastTime(spellLevel); }
    public Component getDisplayName(LivingEntity entity) { return Component.literal(name); }
    public AnimationHolder getCastStartAnimation() { return castStartAnimation; }

    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData magicData) {
        return true;
    }

    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, MagicData magicData) {
    }

    public void onServerCastTick(Level level, int spellLevel, LivingEntity entity, MagicData magicData) {
    }

    public abstract void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData magicData);

    public void onServerCastComplete(Level level, int spellLevel, LivingEntity entity, MagicData magicData, boolean cancelled) {
        magicData.resetCastingState();
    }
}
