/*
 * Stand-in for Minecraft's PathNavigation on the flat ground: the path is the straight line to the
 * destination. Each tick it hands the destination to the move control at the path's speed, and
 * it is done once the mob stands within reach of it horizontally.
 */
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private Vec3 destination;
    protected double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.destination = new Vec3(x, y, z);
        this.speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public boolean isDone() { return destination == null; }
    public void stop() { destination = null; }

    public void tick() {
        if (destination == null) return;
        double dx = destination.x - mob.getX();
        double dz = destination.z - mob.getZ();
        float width = mob.getBbWidth();
        double reach = width > 0.75F ? width / 2.0F : 0.75F - width / 2.0F;
        if (dx * dx + dz * dz < reach * reach) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(destination.x, destination.y, destination.z, speedModifier);
    }
}
