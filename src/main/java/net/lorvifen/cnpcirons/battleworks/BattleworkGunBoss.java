/*
 * Keeps the state for firearm battle actions: named warning lanes that an action marks before
 * firing, lobbed grenades that fly along an arc and explode after a fuse, and a recovery tally
 * that can break the actor. A Runtime records lanes through mark and grenades through
 * throwGrenade, and both reject bad input by returning false. tick must run each server tick to
 * drop stale lanes, hold preserved facing, redraw telegraphs every 5 ticks and detonate grenades.
 * Firing code reads a lane with lane and removes it with consumeLane. Particle telegraphs are
 * skipped for Ashline Marshal actors.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.lorvifen.cnpcirons.MobHitboxExecutor;
import net.lorvifen.cnpcirons.NpcSpellCaster;
import net.lorvifen.cnpcirons.compat.ProviderNpcAccess;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/**
 * Parameterized state and resolution policy for firearm battle actions.
 */
public final class BattleworkGunBoss {
    /**
     * A lane whose sweep magnitude reaches this is drawn as a full circle: 360 / 15 = 24 points,
     * each 360 / 24 = 15 degrees apart.
     */
    static final int FULL_SWEEP_DEGREES = 360;
    /**
     * Caps on lanes and grenades held at once; re-marking an existing lane id replaces that lane
     * and is not refused by the cap.
     */
    private static final int MAX_WARNINGS = 4, MAX_LOBS = 4;

    public static final class Recovery {
        public double guardedMultiplier = .25;
        public double exposedMultiplier = 1.5;
        public double breakDamage = 12;
        public int breakDelayTicks = 30;
        /**
         * Inclusive bounds, and NaN or infinity always fails; guarded hits stay within 0..1 of raw
         * damage and exposed hits within 1..4 times. The defaults pass.
         */
        boolean valid() {
            return finite(guardedMultiplier, 0, 1) && finite(exposedMultiplier, 1, 4)
                    && finite(breakDamage, 0, 1024) && breakDelayTicks >= 0 && breakDelayTicks <= 200;
        }
    }

    /**
     * Origin is the actor's eye at mark time; yaw, pitch and sweep are in degrees, and the
     * timestamps are level game-time ticks.
     */
    record Lane(class_243 origin, double yaw, double pitch, double sweep, double length,
                long markedAt, long expiresAt, boolean preserveFacing) {
        /**
         * Linear across progress 0..1; for example yaw 90, sweep -60 and progress 0.5 give 60.
         */
        float yawAt(double progress) { return (float) (yaw + sweep * progress); }
        boolean fullSweep() { return Math.abs(sweep) >= FULL_SWEEP_DEGREES; }
        /**
         * Usable only after a 10-tick warning, before expiry, and while the eye stays within 1
         * block of the origin (squared distance at most 1); a lane marked at tick 100 is ready
         * from tick 110.
         */
        boolean ready(long now, class_243 eye) {
            return now >= markedAt + 10 && now < expiresAt && distanceSquared(origin, eye) <= 1;
        }
        boolean remainsAt(class_243 eye) { return distanceSquared(origin, eye) <= 1; }
    }

    private record Grenade(class_243 from, class_243 to, long launched, int flightTicks, int fuseTicks,
                           double radius, double damage, boolean blastThroughWalls) {
        /**
         * With the default 16 flight ticks and 26 fuse ticks, this is 42 ticks after launch.
         */
        long detonationTick() { return launched + flightTicks + fuseTicks; }
        /**
         * Straight-line interpolation plus a lift of 8t(1-t), which peaks at 2 blocks above the
         * chord when t is 0.5 and is 0 at both ends.
         */
        class_243 at(double t) {
            return new class_243(
                    from.field_1352 + (to.field_1352 - from.field_1352) * t,
                    from.field_1351 + (to.field_1351 - from.field_1351) * t + 8 * t * (1 - t),
                    from.field_1350 + (to.field_1350 - from.field_1350) * t);
        }
    }

    static final class Runtime {
        private final Map<String, Lane> lanes = new HashMap<>();
        private final ArrayList<Grenade> grenades = new ArrayList<>();
        /**
         * Null means no locked facing. The first preserving mark sets it, and tick clears it once
         * no preserving lane remains.
         */
        private Float preservedYaw;
        private float preservedPitch;
        private double recoveryDamage;
        /**
         * Latches true once exposed damage reaches the break threshold; after that the tally stops
         * growing, and only reset clears it.
         */
        private boolean broken;

        void reset() {
            lanes.clear(); preservedYaw = null; grenades.clear(); recoveryDamage = 0; broken = false;
        }

        /**
         * Direction "target" aims at the target's eye, "position" aims at the anchor raised by
         * aimHeight, and "facing" keeps the current yaw with pitch 0. Target mode with a null
         * target, a missing anchor, or an unknown mode ends with aim null and fails the else-if.
         */
        boolean mark(class_1309 actor, class_1309 target, BattleworkDocument.Action action,
                     Map<String, BattleworkSpatialActions.Anchor> anchors) {
            if (!(actor.method_37908() instanceof class_3218 level)) return false;
            String id = action.text("laneId", "main");
            if (!lanes.containsKey(id) && lanes.size() >= MAX_WARNINGS) return false;
            class_243 start = actor.method_33571();
            class_243 aim = null;
            String mode = action.text("direction", "target");
            if ("target".equals(mode) && target != null) aim = target.method_33571();
            if ("position".equals(mode)) {
                BattleworkSpatialActions.Anchor anchor = BattleworkSpatialActions.get(action, anchors);
                if (anchor != null) aim = anchor.position().method_1031(0, action.decimal("aimHeight", 1.4), 0);
            }
            boolean preserve = action.bool("preserveFacing", false);
            double yaw = preserve && preservedYaw != null ? preservedYaw : actor.method_36454();
            double pitch = 0;
            if (aim != null) {
                double dx = aim.field_1352 - start.field_1352, dz = aim.field_1350 - start.field_1350;
                // An aim almost straight above or below the eye has no usable horizontal
                // direction, so it is rejected.
                if (Math.hypot(dx, dz) < .1) return false;
                // Aiming along +z (dx 0, dz 5) gives yaw 0, and aiming along +x (dx 5, dz 0) gives
                // -90. With preserve set, the stored or current yaw is kept and only the pitch
                // comes from the aim.
                if (!preserve) yaw = Math.toDegrees(Math.atan2(-dx, dz));
                // Pitch is negative when aiming upward; an aim 1 block up over 1 block of
                // horizontal distance gives -45.
                pitch = -Math.toDegrees(Math.atan2(aim.field_1351 - start.field_1351, Math.hypot(dx, dz)));
            } else if (!"facing".equals(mode)) return false;
            long now = level.method_8510();
            // yawOffset is applied after the facing is chosen; the lane expires after laneTimeout
            // ticks, 100 by default.
            Lane lane = new Lane(start, yaw + action.decimal("yawOffset", 0), pitch,
                    action.decimal("sweepDegrees", 0), action.decimal("laneLength", 20),
                    now, now + action.integer("laneTimeout", 100), preserve);
            lanes.put(id, lane);
            // The first preserving mark captures the actor's current yaw and pitch; later
            // preserving marks reuse them.
            if (preserve && preservedYaw == null) { preservedYaw = (float) yaw; preservedPitch = actor.method_36455(); }
            if (!AshlineMarshal.applies(actor)) drawLane(level, actor, lane);
            return true;
        }

        Lane lane(String id) { return lanes.get(id); }
        void consumeLane(String id) { lanes.remove(id); }

        boolean throwGrenade(class_1309 actor, class_1309 target, BattleworkDocument.Action action,
                             Map<String, BattleworkSpatialActions.Anchor> anchors, BattleworkArenaRules arena) {
            // Needs a server level and fewer than MAX_LOBS live grenades.
            if (!(actor.method_37908() instanceof class_3218 level) || grenades.size() >= MAX_LOBS) return false;
            String originMode = action.text("origin", "target");
            if (("target".equals(originMode) && target == null)
                    || ("position".equals(originMode) && BattleworkSpatialActions.get(action, anchors) == null)) return false;
            class_243 desired = BattleworkSpatialActions.origin(actor, target, action, anchors);
            class_243 from = actor.method_33571();
            // 2304 is 48 squared, so the desired point must lie within 48 blocks of the actor's
            // eye and in a loaded spot.
            if (desired == null || distanceSquared(from, desired) > 2304 || !loaded(level, desired)) return false;
            // The landing point is the surface hit by a trace from 0.5 above to 5 below the
            // desired point; no surface, or a surface outside the arena, rejects the throw.
            class_243 ground = ground(level, actor, desired);
            if (ground == null || !arena.contains(ground.field_1352, ground.field_1351, ground.field_1350)) return false;
            Grenade grenade = new Grenade(from, ground.method_1031(0, .1, 0), level.method_8510(),
                    action.integer("flightTicks", 16), action.integer("fuseTicks", 26),
                    action.decimal("blastRadius", 3), action.decimal("damage", 8),
                    action.bool("blastThroughWalls", false));
            // Reject the throw if any segment of the arc is unloaded or blocked
            class_243 previous = from;
            // The arc is sampled once per flight tick, and each pair of consecutive samples is
            // ray-traced; 16 flight ticks give 16 segments.
            for (int step = 1; step <= grenade.flightTicks; step++) {
                class_243 next = grenade.at((double) step / grenade.flightTicks);
                if (!loaded(level, next) || !clear(level, actor, previous, next)) return false;
                previous = next;
            }
            grenades.add(grenade);
            if (!AshlineMarshal.applies(actor)) drawRing(level, grenade);
            return true;
        }

        void tick(class_1309 actor, BattleworkArenaRules arena) {
            if (!(actor.method_37908() instanceof class_3218 level)) return;
            long now = level.method_8510();
            // Lanes drop on expiry or as soon as the actor's eye leaves the 1-block radius around
            // the lane origin.
            lanes.values().removeIf(lane -> now >= lane.expiresAt || !lane.remainsAt(actor.method_33571()));
            if (preservedYaw != null) {
                if (lanes.values().stream().anyMatch(Lane::preserveFacing)) {
                    NpcSpellCaster.faceBattleworkDirection(actor, preservedYaw, preservedPitch);
                } else preservedYaw = null;
            }
            boolean drawParticles = !AshlineMarshal.applies(actor);
            if (drawParticles && now % 5 == 0) {
                for (Lane lane : lanes.values()) drawLane(level, actor, lane);
            }
            // Iterating backwards keeps index removal from skipping the next grenade.
            for (int i = grenades.size() - 1; i >= 0; i--) {
                Grenade grenade = grenades.get(i);
                // A grenade whose landing point is no longer loaded is discarded without
                // exploding.
                if (!loaded(level, grenade.to)) { grenades.remove(i); continue; }
                if (now >= grenade.detonationTick()) {
                    grenades.remove(i); detonate(level, actor, grenade, arena); continue;
                }
                if (!drawParticles) continue;
                if (now % 5 == 0) drawRing(level, grenade);
                // Clamped to 1, so during the fuse the trail particles sit at the landing point.
                double progress = Math.min(1, (double) (now - grenade.launched) / grenade.flightTicks);
                class_243 position = grenade.at(progress);
                if (loaded(level, position))
                    level.method_14199(class_2398.field_11240, position.field_1352, position.field_1351,
                            position.field_1350, 3, .06, .06, .06, 0);
            }
        }

        /**
         * An invalid attacker's damage passes through unchanged. With the defaults, 10 exposed
         * damage becomes 15 and brings the tally to 15, which is at least 12, so the actor breaks.
         * 10 guarded damage becomes 2.5 and is not tallied.
         */
        float damage(Recovery recovery, boolean exposed, float damage, boolean validAttacker) {
            if (!validAttacker) return damage;
            float adjusted = (float) (damage * (exposed ? recovery.exposedMultiplier : recovery.guardedMultiplier));
            if (exposed && recovery.breakDamage > 0 && !broken) {
                recoveryDamage += adjusted;
                broken = recoveryDamage >= recovery.breakDamage;
            }
            return adjusted;
        }

        boolean broken() { return broken; }
    }

    private static void drawLane(class_3218 level, class_1309 actor, Lane lane) {
        if (lane.fullSweep()) {
            for (int point = 0; point < FULL_SWEEP_DEGREES / 15; point++)
                warnPoint(level, actor, lane.origin, lane.yaw + point * FULL_SWEEP_DEGREES / 24.0, lane.length);
            return;
        }
        // At least 4 steps, otherwise about one per 1.5 blocks; a length of 20 gives 13 steps.
        int steps = Math.max(4, (int) (lane.length / 1.5));
        for (int i = 1; i <= steps; i++) {
            double distance = lane.length * i / steps;
            // The two edges of the wedge are padded 3 degrees outward on the side the sweep
            // extends; yaw 0 with sweep 40 puts the edges at -3 and 43.
            warnPoint(level, actor, lane.origin, lane.yaw + Math.min(0, lane.sweep) - 3, distance);
            warnPoint(level, actor, lane.origin, lane.yaw + Math.max(0, lane.sweep) + 3, distance);
        }
        // The far arc gets 7 interior points, drawn only when the sweep is at least 3 degrees
        // either way.
        for (int i = 1; i < 8 && Math.abs(lane.sweep) >= 3; i++)
            warnPoint(level, actor, lane.origin, lane.yaw + lane.sweep * i / 8.0, lane.length);
    }

    /**
     * Uses the same yaw convention as mark: x moves by -sin and z by +cos, so yaw 0 points along
     * +z.
     */
    private static void warnPoint(class_3218 level, class_1309 actor, class_243 origin, double yaw, double distance) {
        double rad = Math.toRadians(yaw);
        BattleworkTelegraphRuntime.point(level, actor,
                origin.field_1352 - Math.sin(rad) * distance, origin.field_1350 + Math.cos(rad) * distance);
    }

    private static void drawRing(class_3218 level, Grenade grenade) {
        // 24 points spaced PI/12 (15 degrees) apart on the blast radius, at the landing height.
        for (int i = 0; i < 24; i++) {
            double angle = i * Math.PI / 12;
            double x = grenade.to.field_1352 + Math.cos(angle) * grenade.radius;
            double z = grenade.to.field_1350 + Math.sin(angle) * grenade.radius;
            level.method_14199(class_2398.field_11240, x, grenade.to.field_1351, z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Fires a sphere hitbox with the grenade's radius and damage and 0.35 knockback. Only
     * class_1657 candidates can be hit, and only if they pass the method_7337, method_7325 and
     * method_5722 checks, are not FRIENDLY, stand inside the arena, and, unless blastThroughWalls
     * is set, have a clear trace from the center to their eye.
     */
    private static void detonate(class_3218 level, class_1309 actor, Grenade grenade, BattleworkArenaRules arena) {
        class_243 center = grenade.to;
        if (!AshlineMarshal.applies(actor))
            level.method_14199(class_2398.field_11236, center.field_1352, center.field_1351, center.field_1350, 1, 0, 0, 0, 0);
        MobHitboxExecutor.HitboxSpec hitbox = new MobHitboxExecutor.HitboxSpec();
        hitbox.shapeType = "sphere"; hitbox.radius = grenade.radius; hitbox.damage = grenade.damage; hitbox.knockback = .35;
        MobHitboxExecutor.executeHitboxAt(actor, null, hitbox, center, 0, candidate -> candidate instanceof class_1657 player
                        && !player.method_7337() && !player.method_7325() && !actor.method_5722(candidate)
                        && !"FRIENDLY".equals(ProviderNpcAccess.relation(actor, candidate))
                        && arena.contains(candidate.method_23317(), candidate.method_23318(), candidate.method_23321())
                        && (grenade.blastThroughWalls || clear(level, actor, center, candidate.method_33571())),
                null);
    }

    private static boolean loaded(class_3218 level, class_243 point) {
        // Flooring maps negative fractions to the correct block, for example -0.5 to -1; both the
        // chunk check and the border check must pass.
        class_2338 block = new class_2338((int) Math.floor(point.field_1352), (int) Math.floor(point.field_1351), (int) Math.floor(point.field_1350));
        return level.method_22340(block) && level.method_8621().method_11952(block);
    }

    private static class_243 ground(class_3218 level, class_1309 actor, class_243 point) {
        class_3965 hit = trace(level, actor, point.method_1031(0, .5, 0), point.method_1031(0, -5, 0));
        // A trace of type field_1333 found nothing, so there is no ground.
        return hit.method_17783() == class_239.class_240.field_1333 ? null : hit.method_17784();
    }

    private static boolean clear(class_3218 level, class_1309 actor, class_243 from, class_243 to) {
        return trace(level, actor, from, to).method_17783() == class_239.class_240.field_1333;
    }

    /**
     * Passes the actor into the trace context along with the level's shape and fluid modes.
     */
    private static class_3965 trace(class_3218 level, class_1309 actor, class_243 from, class_243 to) {
        return level.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, actor));
    }

    private static double distanceSquared(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352, dy = a.field_1351 - b.field_1351, dz = a.field_1350 - b.field_1350;
        return dx * dx + dy * dy + dz * dz;
    }

    static boolean finite(double value, double min, double max) {
        return Double.isFinite(value) && value >= min && value <= max;
    }

    private BattleworkGunBoss() {}
}
