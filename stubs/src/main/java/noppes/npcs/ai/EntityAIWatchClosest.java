/* Stand-in for CustomNPCs' EntityAIWatchClosest: an NPC looks at the nearest entity of a kind for a while. */
package noppes.npcs.ai;

import java.util.EnumSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import noppes.npcs.entity.EntityNPCInterface;

public class EntityAIWatchClosest extends Goal {
    private EntityNPCInterface npc;
    private final Class<? extends Entity> watchedClass;
    private final float maxDistance;
    private Entity closest;
    private int lookTime;

    public EntityAIWatchClosest(EntityNPCInterface npc, Class<? extends Entity> watchedClass, float maxDistance) {
        this.npc = npc;
        this.watchedClass = watchedClass;
        this.maxDistance = maxDistance;
        setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (npc.getTarget() != null || npc.getRandom().nextFloat() >= 0.02F) return false;
        closest = null;
        double best = maxDistance * maxDistance;
        for (Entity candidate : npc.level().getEntitiesOfClass(watchedClass, npc.getBoundingBox().inflate(maxDistance))) {
            double distance = npc.distanceToSqr(candidate);
            if (candidate != npc && distance <= best) {
                best = distance;
                closest = candidate;
            }
        }
        return closest != null;
    }

    @Override
    public boolean canContinueToUse() {
        return closest.isAlive() && lookTime > 0 && npc.distanceToSqr(closest) <= maxDistance * maxDistance;
    }

    @Override
    public void start() {
        lookTime = 40 + npc.getRandom().nextInt(40);
    }

    @Override
    public void stop() {
        closest = null;
    }

    @Override
    public void tick() {
        npc.getLookControl().setLookAt(closest, 10.0F, 40.0F);
        lookTime--;
    }
}
