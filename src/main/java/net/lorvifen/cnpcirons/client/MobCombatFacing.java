/*
 * Computes facing yaw in degrees on the X–Z plane, and routes every result through normalize into
 * [-180, 180).
 */
package net.lorvifen.cnpcirons.client;

final class MobCombatFacing {

    /**
     * Points whose squared distance is below this count as coincident, which leaves atan2 with no
     * direction.
     */
    private static final double MIN_DISTANCE_SQUARED = 1.0E-8D;

    private MobCombatFacing() {
    }

    static float yawTowards(
            double fromX,
            double fromZ,
            double toX,
            double toZ,
            float fallbackYaw) {
        double deltaX = toX - fromX;
        double deltaZ = toZ - fromZ;
        // Non-finite or near-zero deltas fall back to the caller's yaw.
        if (!Double.isFinite(deltaX)
                || !Double.isFinite(deltaZ)
                || deltaX * deltaX + deltaZ * deltaZ < MIN_DISTANCE_SQUARED) {
            return normalize(fallbackYaw);
        }
        // With atan2(-dx, dz), +Z gives 0, and a target at +X gives atan2(-1, 0) = -90.
        return normalize((float) Math.toDegrees(Math.atan2(-deltaX, deltaZ)));
    }

    static float add(float yaw, float offset) {
        return normalize(yaw + offset);
    }

    static float normalize(float yaw) {
        if (!Float.isFinite(yaw)) {
            return 0F;
        }
        // For example, 540 % 360 = 180, which becomes -180, and -190 becomes 170.
        float wrapped = yaw % 360F;
        if (wrapped >= 180F) {
            wrapped -= 360F;
        }
        if (wrapped < -180F) {
            wrapped += 360F;
        }
        return wrapped;
    }
}
