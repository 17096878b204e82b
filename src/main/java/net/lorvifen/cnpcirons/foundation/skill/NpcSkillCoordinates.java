/*
 * Reads coordinates from Vec3 and BlockPos values. A null position yields 0 for each axis, and
 * normalize yields Vec3.ZERO for null, so skill code can use missing positions without null
 * checks.
 */
package net.lorvifen.cnpcirons.foundation.skill;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Null-safe Vec3/BlockPos coordinate access. */
public final class NpcSkillCoordinates {
    private NpcSkillCoordinates() {}

    public static double x(Vec3 value) { return value == null ? 0.0 : value.x; }
    public static double y(Vec3 value) { return value == null ? 0.0 : value.y; }
    public static double z(Vec3 value) { return value == null ? 0.0 : value.z; }
    public static int x(BlockPos value) { return value == null ? 0 : value.getX(); }
    public static int y(BlockPos value) { return value == null ? 0 : value.getY(); }
    public static int z(BlockPos value) { return value == null ? 0 : value.getZ(); }

    public static Vec3 normalize(Vec3 value) {
        return value == null ? Vec3.ZERO : value.normalize();
    }
}
