/*
 * Stand-in for Minecraft's EvokerFangs: jaws that wait out a warmup, then snap shut over about a
 * second (the animation progress runs 0 -> 1) and vanish.
 */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class EvokerFangs extends Entity {
    private static final int LIFE_TICKS = 22;
    private int warmupDelayTicks;
    private int lifeTicks = LIFE_TICKS;
    private boolean attackStarted;
    private LivingEntity owner;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmupDelay, LivingEntity owner) {
        this(EntityType.EVOKER_FANGS, level);
        this.warmupDelayTicks = warmupDelay;
        this.owner = owner;
        setYRot(yRot * (180F / (float) Math.PI));
        setPos(x, y, z);
    }

    public LivingEntity getOwner() { return owner; }

    @Override
    public void tick() {
        baseTick();
        if (--warmupDelayTicks < 0) {
            attackStarted = true;
            if (--lifeTicks < 0) discard();
        }
    }

    /** How far the jaws have closed: 0 before the attack starts, rising to 1 over its last 20 ticks. */
    public float getAnimationProgress(float partialTick) {
        if (!attackStarted) return 0;
        int left = lifeTicks - 2;
        return left <= 0 ? 1.0F : 1.0F - (left - partialTick) / 20.0F;
    }
}
