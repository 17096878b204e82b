/*
 * Holds one pull session per owner in a shared map and, on each owner tick, sets the target's
 * velocity toward a point in front of the owner. start stores clamped parameters and an expiry
 * tick. tick must then be called every owner tick. It ends the session once the owner dies, time
 * runs out, or the target is gone or in another level.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Temporary velocity control pulling a target toward an anchor in front of its owner. */
final class BattleworkTetherController {
    /**
     * until is an absolute owner tickCount. The target is held by UUID and resolved again on each
     * tick.
     */
    private record Session(UUID target, double front, double strength, double maxSpeed,
            double stopRadius, double vertical, int until) {}
    /**
     * Keyed by owner UUID, so a new start replaces the owner's previous tether.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    private BattleworkTetherController() {}

    static void start(LivingEntity owner, LivingEntity target, double front, double strength,
            double maxSpeed, double stopRadius, double vertical, int duration) {
        // Non-finite inputs fall to each range's minimum. Duration is limited to 1..1200 ticks.
        SESSIONS.put(owner.getUUID(), new Session(target.getUUID(), clamp(front, 0D, 16D),
                clamp(strength, 0D, 4D), clamp(maxSpeed, .01D, 8D), clamp(stopRadius, 0D, 4D),
                clamp(vertical, -2D, 2D), owner.tickCount + Math.max(1, Math.min(1200, duration))));
    }

    static void tick(LivingEntity owner) {
        Session s = SESSIONS.get(owner.getUUID());
        if (s == null) return;
        if (!owner.isAlive() || owner.tickCount > s.until
                || !(owner.level() instanceof ServerLevel level)
                || !(level.getEntity(s.target) instanceof LivingEntity target)
                || !target.isAlive() || target.level() != owner.level()) { cancel(owner); return; }
        double yaw = Math.toRadians(owner.getYRot());
        // The anchor sits front blocks along the owner's facing (-sin yaw, cos yaw) and vertical
        // blocks above its feet.
        Vec3 anchor = new Vec3(owner.getX() - Math.sin(yaw) * s.front,
                owner.getY() + s.vertical, owner.getZ() + Math.cos(yaw) * s.front);
        Vec3 delta = new Vec3(anchor.x() - target.getX(), anchor.y() - target.getY(), anchor.z() - target.getZ());
        double length = Math.sqrt(delta.x()*delta.x() + delta.y()*delta.y() + delta.z()*delta.z());
        // Inside the stop radius, the target is held still.
        if (length <= s.stopRadius) {
            target.setDeltaMovement(new Vec3(0D, 0D, 0D)); return;
        }
        // The speed is capped at maxSpeed. With strength 0.5, maxSpeed 1 and distance 10, the
        // scale is 0.1, giving 1 block per tick. At distance 1 the scale is 0.5, giving 0.5.
        double scale = Math.min(s.strength, s.maxSpeed / Math.max(.001D, length));
        Vec3 velocity = new Vec3(delta.x() * scale, delta.y() * scale, delta.z() * scale);
        target.setDeltaMovement(velocity);
        // Flags the new velocity to be sent to clients.
        target.syncVelocity = true;
    }

    static void cancel(LivingEntity owner) { if (owner != null) SESSIONS.remove(owner.getUUID()); }
    private static double clamp(double v, double min, double max) {
        // Non-finite values, including NaN, map to min.
        return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : min;
    }
}
