/*
 * Stand-in for Minecraft's ProjectileUtil: what a moving entity runs into this tick, the nearest
 * entity its path crosses or the flat ground, else a miss at the end of the move.
 */
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Only the flat ground at the level's floor height stops the move in this stub, and placed blocks
 * are passed through, whereas Minecraft clips the path against the block shapes it crosses.
 */
public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static HitResult getHitResultOnMoveVector(Entity entity, Predicate<Entity> filter) {
        Vec3 from = entity.position();
        Vec3 motion = entity.getDeltaMovement();
        Vec3 to = from.add(motion);
        HitResult hit = BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        double floor = entity.level().getFloorY();
        if (motion.y < 0 && to.y <= floor && from.y >= floor) {
            Vec3 ground = from.add(motion.scale((floor - from.y) / motion.y));
            hit = new BlockHitResult(ground, Direction.UP, BlockPos.containing(ground.x, floor - 0.5, ground.z), false);
            to = ground;
        }
        EntityHitResult entityHit = getEntityHitResult(entity, from, to, entity.getBoundingBox().expandTowards(motion).inflate(1.0), filter);
        return entityHit != null ? entityHit : hit;
    }

    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        EntityHitResult nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity candidate : shooter.level().getEntities(shooter, area, filter)) {
            AABB box = candidate.getBoundingBox().inflate(0.3);
            Vec3 point = box.contains(from) ? from : box.clip(from, to).orElse(null);
            if (point == null) continue;
            double distance = from.distanceToSqr(point);
            if (distance < best) {
                best = distance;
                nearest = new EntityHitResult(candidate, point);
            }
        }
        return nearest;
    }
}
