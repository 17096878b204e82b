/*
 * Converts points between world space and a mob hitbox's local frame, which is turned by yaw about
 * the vertical axis and by pitch about the local right axis. centerPoint places a hitbox center
 * from the entity's position, localToWorldPoint carries a local offset out to world space, and
 * toLocal is its exact inverse. The right axis (cos, sin) and the front axis (-sin, cos) in X/Z
 * are rebuilt the same way in each method, so the three stay consistent.
 */
package net.lorvifen.cnpcirons;

import net.minecraft.world.phys.Vec3;

public final class MobHitboxTransform {
    private MobHitboxTransform() {}

    public static Vec3 center(
            double entityX,
            double entityY,
            double entityZ,
            double entityHeight,
            double npcYawDegrees,
            double offsetX,
            double offsetY,
            double offsetZ
    ) {
        // Delegates to centerPoint so the Vec3 and Point forms share one formula.
        Point point = centerPoint(entityX, entityY, entityZ, entityHeight, npcYawDegrees, offsetX, offsetY, offsetZ);
        return new Vec3(point.x(), point.y(), point.z());
    }

    public static Point centerPoint(
            double entityX,
            double entityY,
            double entityZ,
            double entityHeight,
            double npcYawDegrees,
            double offsetX,
            double offsetY,
            double offsetZ
    ) {
        // At yaw 90 the right axis is (0, 1) and the front axis is (-1, 0), so offsetX 1 moves the
        // point to z+1 and offsetZ 1 moves it to x-1.
        double yaw = Math.toRadians(npcYawDegrees);
        double rightX = Math.cos(yaw);
        double rightZ = Math.sin(yaw);
        double frontX = -Math.sin(yaw);
        double frontZ = Math.cos(yaw);
        // A negative height is clamped to 0, so the center is never lowered below entityY +
        // offsetY; height 2 raises it by 1.
        return new Point(
                entityX + rightX * offsetX + frontX * offsetZ,
                entityY + offsetY + Math.max(0.0D, entityHeight) * 0.5D,
                entityZ + rightZ * offsetX + frontZ * offsetZ
        );
    }

    public static Vec3 localToWorld(
            double centerX,
            double centerY,
            double centerZ,
            double yawDegrees,
            double pitchDegrees,
            double localX,
            double localY,
            double localZ
    ) {
        Point point = localToWorldPoint(centerX, centerY, centerZ, yawDegrees, pitchDegrees, localX, localY, localZ);
        return new Vec3(point.x(), point.y(), point.z());
    }

    public static Point localToWorldPoint(
            double centerX,
            double centerY,
            double centerZ,
            double yawDegrees,
            double pitchDegrees,
            double localX,
            double localY,
            double localZ
    ) {
        // Pitch is applied before yaw. At pitch 90 the local point (0, 0, 1) becomes pitchedY -1
        // and pitchedZ 0, so forward turns into down.
        double pitch = Math.toRadians(pitchDegrees);
        double pitchCos = Math.cos(pitch);
        double pitchSin = Math.sin(pitch);
        double pitchedY = localY * pitchCos - localZ * pitchSin;
        double pitchedZ = localY * pitchSin + localZ * pitchCos;

        double yaw = Math.toRadians(yawDegrees);
        double rightX = Math.cos(yaw);
        double rightZ = Math.sin(yaw);
        double frontX = -Math.sin(yaw);
        double frontZ = Math.cos(yaw);
        return new Point(
                centerX + rightX * localX + frontX * pitchedZ,
                centerY + pitchedY,
                centerZ + rightZ * localX + frontZ * pitchedZ
        );
    }

    public static LocalPoint toLocal(
            double pointX,
            double pointY,
            double pointZ,
            double centerX,
            double centerY,
            double centerZ,
            double yawDegrees,
            double pitchDegrees
    ) {
        // The right and front axes are orthonormal, so dot products with them undo the yaw
        // rotation.
        double yaw = Math.toRadians(yawDegrees);
        double rightX = Math.cos(yaw);
        double rightZ = Math.sin(yaw);
        double frontX = -Math.sin(yaw);
        double frontZ = Math.cos(yaw);

        double dx = pointX - centerX;
        double dz = pointZ - centerZ;
        double yawLocalX = dx * rightX + dz * rightZ;
        double yawLocalY = pointY - centerY;
        double yawLocalZ = dx * frontX + dz * frontZ;

        double pitch = Math.toRadians(pitchDegrees);
        double cos = Math.cos(pitch);
        double sin = Math.sin(pitch);
        // Applies the transposed pitch rotation, so toLocal(localToWorldPoint(p)) returns p up to
        // floating-point error.
        return new LocalPoint(
                yawLocalX,
                yawLocalY * cos + yawLocalZ * sin,
                -yawLocalY * sin + yawLocalZ * cos
        );
    }

    public record Point(double x, double y, double z) {
    }

    /**
     * Holds coordinates in the rotated frame returned by toLocal, not in world space.
     */
    public record LocalPoint(double x, double y, double z) {
    }
}
