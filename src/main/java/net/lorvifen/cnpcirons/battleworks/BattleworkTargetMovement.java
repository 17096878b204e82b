/*
 * Reads pull, relative and absolute movement parameters from an action, clamps them into fixed
 * ranges, and writes them back. The clamped specs feed the geometry helpers, which turn them into
 * a destination or a velocity impulse. PullSession drives a pull over time. Each tick it checks
 * its time window, asks a PullDriver for both centers, and pushes the resulting impulse back
 * through the driver.
 */
package net.lorvifen.cnpcirons.battleworks;

/**
 * Pure geometry and validation rules shared by the server movement executor.
 * Coordinates use Minecraft's entity convention: x/z are horizontal and y is the feet height.
 */
public final class BattleworkTargetMovement {
    /**
     * Clamp bound for AbsoluteSpec x and z, applied symmetrically as plus or minus this value.
     */
    public static final double MAX_ABSOLUTE_XZ = 29_999_984.0;

    private BattleworkTargetMovement() {}

    public record Point(double x, double y, double z) {
        public Point add(Point other) {
            return other == null ? this : new Point(x + other.x, y + other.y, z + other.z);
        }
    }

    public record PullSpec(double strength, int durationTicks) {
        public PullSpec {
            // A non-finite strength becomes 0.08, and finite values are clamped to 0..4.
            strength = finite(strength, 0.08, 0.0, 4.0);
            // Duration is clamped to 1..1200 ticks, so 0 becomes 1 and 5000 becomes 1200.
            durationTicks = Math.max(1, Math.min(1_200, durationTicks));
        }

        public static PullSpec action(BattleworkDocument.Action action) {
            return new PullSpec(action.decimal("strength", 0.08), action.integer("durationTicks", 40));
        }

        public void write(BattleworkDocument.Action action) {
            action.params.put("strength", strength);
            action.params.put("durationTicks", durationTicks);
        }
    }

    public record RelativeSpec(double offsetX, double offsetY, double offsetZ) {
        public RelativeSpec {
            offsetX = finite(offsetX, 0.0, -32.0, 32.0);
            offsetY = finite(offsetY, 0.0, -32.0, 32.0);
            // A non-finite offsetZ falls back to 2.0, matching the default used when the parameter
            // is read.
            offsetZ = finite(offsetZ, 2.0, -32.0, 32.0);
        }

        public static RelativeSpec action(BattleworkDocument.Action action) {
            return new RelativeSpec(action.decimal("offsetX", 0.0), action.decimal("offsetY", 0.0),
                    action.decimal("offsetZ", 2.0));
        }

        public void write(BattleworkDocument.Action action) {
            action.params.put("offsetX", offsetX);
            action.params.put("offsetY", offsetY);
            action.params.put("offsetZ", offsetZ);
        }
    }

    public record AbsoluteSpec(double x, double y, double z) {
        public AbsoluteSpec {
            x = finite(x, 0.0, -MAX_ABSOLUTE_XZ, MAX_ABSOLUTE_XZ);
            // Unlike x and z, the height uses its own narrower range of -2048..2048 and falls back
            // to 64.
            y = finite(y, 64.0, -2048.0, 2048.0);
            z = finite(z, 0.0, -MAX_ABSOLUTE_XZ, MAX_ABSOLUTE_XZ);
        }

        public static AbsoluteSpec action(BattleworkDocument.Action action) {
            return new AbsoluteSpec(action.decimal("x", 0.0), action.decimal("y", 64.0), action.decimal("z", 0.0));
        }

        public void write(BattleworkDocument.Action action) {
            action.params.put("x", x);
            action.params.put("y", y);
            action.params.put("z", z);
        }
    }

    public interface PullDriver {
        boolean valid();

        Point bossCenter();

        Point targetCenter();

        void addVelocity(Point impulse);
    }

    public static Point relativeDestination(Point bossFeet, double bossYawDegrees, RelativeSpec spec) {
        if (bossFeet == null || spec == null) {
            return null;
        }
        // At yaw 0, forward is (0, +z) and left is (+x, 0), so offsetZ 2 lands two blocks along
        // +z. At yaw 90, forward becomes (-x, 0).
        double yaw = Math.toRadians(bossYawDegrees);
        double leftX = Math.cos(yaw);
        double leftZ = Math.sin(yaw);
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        return new Point(
                bossFeet.x + leftX * spec.offsetX + forwardX * spec.offsetZ,
                bossFeet.y + spec.offsetY,
                bossFeet.z + leftZ * spec.offsetX + forwardZ * spec.offsetZ);
    }

    public static Point absoluteDestination(AbsoluteSpec spec) {
        return spec == null ? null : new Point(spec.x, spec.y, spec.z);
    }

    /**
     * Returns a vector of length strength pointing from the target toward the boss. With the boss
     * at (0,0,0), the target at (3,0,4) and strength 0.5, the difference (-3,0,-4) has length 5,
     * giving (-0.3,0,-0.4).
     */
    public static Point pullImpulse(Point bossCenter, Point targetCenter, double strength) {
        if (bossCenter == null || targetCenter == null || !Double.isFinite(strength) || strength <= 0.0) {
            return null;
        }
        double dx = bossCenter.x - targetCenter.x;
        double dy = bossCenter.y - targetCenter.y;
        double dz = bossCenter.z - targetCenter.z;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Centers closer than 1e-6 have no usable direction, so no impulse is produced.
        if (length <= 1.0E-6) {
            return null;
        }
        return new Point(dx / length * strength, dy / length * strength, dz / length * strength);
    }

    /** Applies a fixed impulse at most once per game tick; a repeated driver tick is treated as success. */
    public static final class PullSession {
        private final PullSpec spec;
        private final long started;
        /**
         * The sentinel can never equal a real tick, so the first tick always applies an impulse.
         */
        private long lastApplied = Long.MIN_VALUE;

        public PullSession(PullSpec spec, long started) {
            this.spec = spec == null ? new PullSpec(0.08, 40) : spec;
            this.started = started;
        }

        public boolean active(long now) {
            // The window is half-open. With started 100 and duration 40, ticks 100..139 are
            // active.
            return now >= started && now - started < spec.durationTicks;
        }

        /** Returns true when the session is still alive after this tick check. */
        public boolean tick(long now, PullDriver driver) {
            if (!active(now) || driver == null || !driver.valid()) {
                return false;
            }
            // A second call in the same tick reports alive without adding velocity again.
            if (lastApplied == now) {
                return true;
            }
            Point impulse = pullImpulse(driver.bossCenter(), driver.targetCenter(), spec.strength);
            if (impulse != null) {
                driver.addVelocity(impulse);
            }
            // The tick is recorded even when no impulse was produced, so coincident centers still
            // count as handled.
            lastApplied = now;
            return true;
        }
    }

    private static double finite(double value, double fallback, double min, double max) {
        // NaN or infinite input returns the fallback directly without clamping, while finite input
        // is clamped into min..max.
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }
}
