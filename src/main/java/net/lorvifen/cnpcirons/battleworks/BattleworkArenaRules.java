/*
 * Holds an arena's centre and size as a vertical cylinder. clamp keeps the values in range and
 * contains tests whether a position lies inside.
 */
package net.lorvifen.cnpcirons.battleworks;

public final class BattleworkArenaRules {
    public boolean enabled;
    public double x, y, z;
    public double radius = 24.0, halfHeight = 16.0;
    public boolean restoreHealth = true;
    public boolean resetWhenTargetLeaves = true;

    /**
     * Non-finite values reset to defaults and finite ones are clamped; a radius of 1, for example,
     * becomes 2.
     */
    public void clamp() {
        x = finite(x, 0, -29_999_900, 29_999_900);
        y = finite(y, 64, -2048, 2048);
        z = finite(z, 0, -29_999_900, 29_999_900);
        radius = finite(radius, 24, 2, 256);
        halfHeight = finite(halfHeight, 16, 2, 256);
    }

    /**
     * A disabled arena contains every point. With centre (0, 64, 0), radius 24 and half height 16,
     * point (20, 70, 15) is outside because 400 + 225 = 625 exceeds 576.
     */
    public boolean contains(double px, double py, double pz) {
        return !enabled || Double.isFinite(px) && Double.isFinite(py) && Double.isFinite(pz)
                && Math.abs(py - y) <= halfHeight
                && (px - x) * (px - x) + (pz - z) * (pz - z) <= radius * radius;
    }

    private static double finite(double v, double fallback, double min, double max) {
        return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : fallback;
    }
}
