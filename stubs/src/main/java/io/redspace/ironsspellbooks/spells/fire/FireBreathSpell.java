/*
 * Stand-in for Iron's Spells' Fire Breath: a channelled spell that, every 5 cast ticks, burns the
 * living entities up to 6 blocks in front of the caster for 1 + level. The ticks channelled so far
 * are the cast's additional data.
 */
package io.redspace.ironsspellbooks.spells.fire;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class FireBreathSpell extends AbstractSpell {
    private static final double RANGE = 6.0;

    public FireBreathSpell() {
        super("fire_breath", "Fire Breath", CastType.CONTINUOUS, 60, 10, new AnimationHolder("charge_breath"));
    }

    @Override
    public void onServerCastTick(Level level, int spellLevel, LivingEntity entity, MagicData magicData) {
        int ticks = magicData.getAdditionalCastData() instanceof Integer done ? done + 1 : 1;
        magicData.setAdditionalCastData(ticks);
        // Damage here comes from an area scan every fifth tick, while Iron's Spells spawns a cone
        // entity in front of the caster that deals the damage.
        if (ticks % 5 == 0 && level instanceof ServerLevel server) breathe(server, spellLevel, entity);
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData magicData) {
    }

    private static void breathe(ServerLevel level, int spellLevel, LivingEntity caster) {
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        AABB area = new AABB(eye, eye.add(look.scale(RANGE))).inflate(1.0);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, other -> other != caster && other.isAlive())) {
            Vec3 to = target.getBoundingBoxCenter().subtract(eye);
            if (to.length() > RANGE || to.normalize().dot(look) < 0.8) continue;
            if (target.hurtServer(level, level.damageSources().onFire(), 1 + spellLevel)) target.igniteForSeconds(3);
        }
    }
}
