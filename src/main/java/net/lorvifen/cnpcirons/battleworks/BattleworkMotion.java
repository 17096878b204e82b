/*
 * Moves an NPC through a caller-supplied Driver using a clamped Spec and a horizontal unit
 * direction. A Spec comes from action params or a stage movement and can be written back to an
 * action. Constructing a Session stops navigation and starts the move. The caller then calls tick
 * until it returns false.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.List;

public final class BattleworkMotion {
    public static final String WALK = "walk";
    public static final String DASH = "impulse_dash";
    public static final String TELEPORT = "teleport";
    public static final List<String> TYPES = List.of(WALK, DASH, TELEPORT);
    public static final List<String> DIRECTIONS = List.of("forward", "back", "left", "right", "toward", "away");

    private BattleworkMotion() {}

    public record Point(double x, double y, double z) {}

    public record Spec(String type, String direction, double speed, double distance,
                       double vertical, int duration) {
        public Spec {
            type = TYPES.contains(type) ? type : WALK;
            direction = DIRECTIONS.contains(direction) ? direction : "forward";
            // Non-finite values take the default and finite ones are clamped, e.g. speed 12
            // becomes 8 and NaN distance becomes 4.
            speed = finite(speed, 1, 0, 8); distance = finite(distance, 4, 0, 32);
            vertical = finite(vertical, 0, -4, 4); duration = Math.max(1, Math.min(1200, duration));
        }

        /**
         * An absent verticalPower defaults to 0.35 here, whereas the constructor's fallback for a
         * non-finite value is 0.
         */
        public static Spec action(BattleworkDocument.Action action) {
            return new Spec(action.text("movementType", WALK), action.text("direction", "forward"),
                    action.decimal("speed", 1), action.decimal("distance", 4),
                    action.decimal("verticalPower", .35), action.integer("durationTicks", 20));
        }

        public static Spec stage(BattleworkDocument.Movement movement) {
            return new Spec(movement.type, movement.direction, movement.speed, movement.distance,
                    movement.verticalPower, movement.durationTicks);
        }

        public void write(BattleworkDocument.Action action) {
            action.params.put("movementType", type); action.params.put("direction", direction);
            action.params.put("speed", speed); action.params.put("distance", distance);
            action.params.put("verticalPower", vertical); action.params.put("durationTicks", duration);
        }
    }

    public interface Driver {
        Point position(); void stopNavigation(); boolean walk(Point destination, double speed);
        void impulse(Point velocity); boolean teleport(Point destination);
    }

    private static double finite(double value, double fallback, double min, double max) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }

    public static Point direction(Point start, Point target, double yaw, String direction) {
        // Yaw 90 gives facing (-1, 0). Left maps (x, z) to (z, -x), and right maps it to (-z, x).
        double radians = Math.toRadians(yaw), x = -Math.sin(radians), z = Math.cos(radians);
        if ("toward".equals(direction) || "away".equals(direction)) {
            // toward and away need a target; without one, null is returned.
            if (target == null) return null;
            double dx = target.x - start.x, dz = target.z - start.z, length = Math.hypot(dx, dz);
            // When the target is horizontally on the start point, the facing vector is kept to
            // avoid dividing by near zero.
            if (length > 1.0E-6) { x = dx / length; z = dz / length; }
            if ("away".equals(direction)) { x = -x; z = -z; }
        } else if ("back".equals(direction)) { x = -x; z = -z; }
        else if ("left".equals(direction)) { double old = x; x = z; z = -old; }
        else if ("right".equals(direction)) { double old = x; x = -z; z = old; }
        return new Point(x, 0, z);
    }

    public static final class Session {
        private final Spec spec;
        private final Point destination;
        private final long started;
        private long nextPathTick;
        private boolean accepted;

        public Session(Spec spec, Point direction, long now, Driver driver) {
            this.spec = spec; started = now; nextPathTick = now + 5;
            // The destination lies distance along the direction at the start height, e.g. (0,64,0)
            // with direction (1,0,0) and distance 4 gives (4,64,0).
            Point start = driver.position();
            destination = new Point(start.x + direction.x * spec.distance, start.y,
                    start.z + direction.z * spec.distance);
            driver.stopNavigation();
            // Walk and teleport report whether the driver accepted the move, while a dash always
            // counts as accepted.
            accepted = switch (spec.type) {
                case WALK -> driver.walk(destination, spec.speed);
                case DASH -> {
                    driver.impulse(new Point(direction.x * spec.speed, spec.vertical,
                            direction.z * spec.speed)); yield true;
                }
                case TELEPORT -> driver.teleport(destination);
                default -> false;
            };
        }

        public boolean active(long now) {
            // A teleport is active only on its start tick. Other types run for duration ticks,
            // e.g. start 100 and duration 20 give ticks 100 to 119.
            return accepted && now >= started
                    && now - started < (TELEPORT.equals(spec.type) ? 1 : spec.duration);
        }

        public boolean tick(long now, Driver driver) {
            if (!active(now)) { finish(driver); return false; }
            if (WALK.equals(spec.type)) {
                Point current = driver.position();
                // A walk ends early once it is within 0.35 horizontally and 1.0 vertically of the
                // destination.
                if (Math.hypot(current.x - destination.x, current.z - destination.z) < 0.35
                        && Math.abs(current.y - destination.y) < 1.0) { finish(driver); return false; }
                // The path is re-issued every 5 ticks, and a refused walk ends the session.
                if (now >= nextPathTick) {
                    nextPathTick = now + 5;
                    if (!driver.walk(destination, spec.speed)) { finish(driver); return false; }
                }
            }
            return true;
        }

        /**
         * Clearing accepted makes active false from then on, and only walks hold navigation to
         * stop.
         */
        public void finish(Driver driver) { if (WALK.equals(spec.type)) driver.stopNavigation(); accepted = false; }
    }
}
