/*
 * Tracks one player's parry timing in game ticks: arm opens an 8-tick window, subject to a 3-tick
 * re-arm cooldown. succeed closes the window and starts an 8-tick recovery that blocks both arming
 * and deflecting. Long.MIN_VALUE marks an event that has not happened, and facesIncoming is a
 * stateless direction check.
 */
package net.lorvifen.cnpcirons;

/** Magic parry window plus a short internal recovery cooldown. */
public final class MagicParryState {
    private static final int WINDOW_TICKS = 8;
    private static final int ATTEMPT_COOLDOWN_TICKS = 3;
    private static final int SUCCESS_COOLDOWN_TICKS = 8;

    private long lastAttempt = Long.MIN_VALUE;
    private long lastSuccess = Long.MIN_VALUE;
    private long windowUntil = Long.MIN_VALUE;

    /** Returns false while the attempt cooldown or the success recovery is active. */
    public boolean arm(long now) {
        // Example: arming at tick 100 opens the window to 108; arming again at 102 is refused (2 <
        // 3) and at 103 is allowed.
        if (coolingDown(lastAttempt, now, ATTEMPT_COOLDOWN_TICKS) || !canDeflect(now)) return false;
        lastAttempt = now;
        windowUntil = now + WINDOW_TICKS;
        return true;
    }

    public boolean isActive(long now) {
        // Both ends are inclusive, so arming at 100 makes the window active at ticks 100 through
        // 108.
        return lastAttempt != Long.MIN_VALUE && now >= lastAttempt && now <= windowUntil && canDeflect(now);
    }

    /** True when not recovering between two successful parries. */
    public boolean canDeflect(long now) {
        return !coolingDown(lastSuccess, now, SUCCESS_COOLDOWN_TICKS);
    }

    public void succeed(long now) {
        lastSuccess = now;
        // Closes the window at once, separately from the recovery cooldown.
        windowUntil = Long.MIN_VALUE;
    }

    private static boolean coolingDown(long last, long now, int cooldown) {
        // A now earlier than last counts as not cooling down.
        return last != Long.MIN_VALUE && now >= last && now - last < cooldown;
    }

    /** Facing dot ≥ 0.1 accepts projectiles within roughly ±84 degrees forward. */
    public static boolean facesIncoming(
            double lookX, double lookY, double lookZ,
            double velocityX, double velocityY, double velocityZ) {
        double lookLength = Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
        double speed = Math.sqrt(velocityX * velocityX + velocityY * velocityY + velocityZ * velocityZ);
        if (lookLength < 1.0e-7 || speed < 1.0e-7) return false;
        // This is the negated cosine between the look and velocity vectors, positive when the
        // projectile comes toward the viewer; a look of (1, 0, 0) and a velocity of (-2, 0, 0)
        // give 1.0.
        double facing = -(lookX * velocityX + lookY * velocityY + lookZ * velocityZ)
                / (lookLength * speed);
        return Double.isFinite(facing) && facing >= 0.10;
    }
}
