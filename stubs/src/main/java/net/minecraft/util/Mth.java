/* Stand-in for Minecraft's Mth: angle helpers (degrees). */
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** The angle brought into -180 (inclusive) to 180 (exclusive). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    /** Between two angles the short way round: from at delta 0, to at delta 1. */
    public static float rotLerp(float delta, float from, float to) {
        return from + delta * wrapDegrees(to - from);
    }
}
