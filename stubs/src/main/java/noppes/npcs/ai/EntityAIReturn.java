/* Stand-in for CustomNPCs' EntityAIReturn: with no target, an NPC that strayed far from home walks back. */
package noppes.npcs.ai;

import java.util.EnumSet;
import net.minecraft.world.entity.ai.goal.Goal;
import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIReturn extends Goal {
    /** How far the NPC may stray before it heads home. */
    private static final double MAX_DISTANCE = 10.0;

    private EntityNPCInterface npc;

    public EntityAIReturn(EntityNPCInterface npc) {
        this.npc = npc;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return npc.startPos != null && npc.getTarget() == null
                && npc.distanceToSqr(npc.startPos.getCenter()) > MAX_DISTANCE * MAX_DISTANCE;
    }

    @Override
    public boolean canContinueToUse() {
        return npc.getTarget() == null && !npc.getNavigation().isDone();
    }

    @Override
    public void start() {
        npc.getNavigation().moveTo(npc.startPos.getX() + 0.5, npc.startPos.getY(), npc.startPos.getZ() + 0.5, 1.0);
    }
}
