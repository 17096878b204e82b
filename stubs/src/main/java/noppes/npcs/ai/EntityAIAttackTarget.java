/*
 * Stand-in for CustomNPCs' EntityAIAttackTarget: the NPC's melee. While it has a living target it
 * runs at it, looks at it, and once in reach swings and hits, then waits out a 20-tick cooldown.
 */
package noppes.npcs.ai;

import java.util.EnumSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIAttackTarget extends Goal {
    private static final int ATTACK_COOLDOWN = 20;

    private EntityNPCInterface npc;
    private LivingEntity entityTarget;
    private int attackTick;
    private int repathDelay;

    public EntityAIAttackTarget(EntityNPCInterface npc) {
        this.npc = npc;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = npc.getTarget();
        if (target == null || !target.isAlive()) return false;
        entityTarget = target;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return entityTarget != null && entityTarget.isAlive() && npc.getTarget() == entityTarget;
    }

    @Override
    public void start() {
        attackTick = 0;
        repathDelay = 0;
        npc.getNavigation().moveTo(entityTarget, 1.0);
    }

    @Override
    public void stop() {
        entityTarget = null;
        npc.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        npc.getLookControl().setLookAt(entityTarget, 30.0F, 30.0F);
        if (--repathDelay <= 0) {
            repathDelay = 4 + npc.getRandom().nextInt(7);
            npc.getNavigation().moveTo(entityTarget, 1.0);
        }
        attackTick = Math.max(attackTick - 1, 0);
        // Reach and the 20-tick cooldown are fixed here; CustomNPCs takes the melee range and
        // delay from the NPC's melee stats.
        double reach = npc.getBbWidth() * 2.0F + entityTarget.getBbWidth();
        if (attackTick <= 0 && npc.distanceToSqr(entityTarget) <= reach * reach && npc.level() instanceof ServerLevel level) {
            attackTick = ATTACK_COOLDOWN;
            npc.swing(InteractionHand.MAIN_HAND);
            npc.doHurtTarget(level, entityTarget);
        }
    }
}
