/* Stand-in for CustomNPCs' EntityAIWander: now and then an idle NPC strolls to a random spot near home. */
package noppes.npcs.ai;

import java.util.EnumSet;
import net.minecraft.world.entity.ai.goal.Goal;
import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIWander extends Goal {
    /** How far from home a stroll may lead. */
    private static final int RANGE = 8;

    private EntityNPCInterface entity;

    public EntityAIWander(EntityNPCInterface entity) {
        this.entity = entity;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return entity.startPos != null && entity.getTarget() == null && entity.getRandom().nextInt(120) == 0;
    }

    @Override
    public boolean canContinueToUse() {
        return entity.getTarget() == null && !entity.getNavigation().isDone();
    }

    @Override
    public void start() {
        double x = entity.startPos.getX() + 0.5 + entity.getRandom().nextInt(RANGE * 2 + 1) - RANGE;
        double z = entity.startPos.getZ() + 0.5 + entity.getRandom().nextInt(RANGE * 2 + 1) - RANGE;
        entity.getNavigation().moveTo(x, entity.getY(), z, 0.8);
    }
}
