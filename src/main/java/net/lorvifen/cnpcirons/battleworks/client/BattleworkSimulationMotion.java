/*
 * Simulates, without a world, where the actor and its target stand at a moment of a battle pattern
 * by replaying the pattern tick by tick from a fresh state. Each replayed tick advances any
 * running motion session, applies the stage's movement, fires the timeline events due that tick,
 * and then integrates actor and target physics. The class implements the motion driver interface,
 * so motion sessions steer it as they would a real entity. frame samples whole ticks and blends
 * the fraction between two replays, but not across a teleport.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkMotion;
import net.lorvifen.cnpcirons.battleworks.BattleworkSkillActions;
import net.lorvifen.cnpcirons.battleworks.BattleworkTargetMovement;

final class BattleworkSimulationMotion implements BattleworkMotion.Driver {
    /**
     * Default target start, 2.3 blocks along negative z from the actor at the origin.
     */
    private static final BattleworkMotion.Point TARGET = new BattleworkMotion.Point(0.0D, 0.0D, -2.3D);

    private BattleworkMotion.Point position = new BattleworkMotion.Point(0.0D, 0.0D, 0.0D);
    private BattleworkMotion.Point velocity = new BattleworkMotion.Point(0.0D, 0.0D, 0.0D);
    private BattleworkMotion.Point target = TARGET;
    private BattleworkTargetMovement.Point targetVelocity = new BattleworkTargetMovement.Point(0.0D, 0.0D, 0.0D);
    private BattleworkTargetMovement.PullSession pull;
    /**
     * Set when the target was placed directly during the last replayed tick, so frame shows the
     * earlier point instead of blending across the jump.
     */
    private boolean targetTeleported;
    private BattleworkMotion.Point destination;
    private double walkSpeed;
    private BattleworkMotion.Session motion;
    /**
     * Same as targetTeleported but for the actor, set through the driver's teleport.
     */
    private boolean teleported;
    /**
     * Telekinesis pulls the target until this tick, toward the actor's position plus
     * telekinesisOffset.
     */
    private int telekinesisUntil;
    private BattleworkMotion.Point telekinesisOffset;

    static BattleworkMotion.Point at(BattleworkDocument.Pattern pattern, double time) {
        return frame(pattern, time, TARGET).actor();
    }

    record Frame(BattleworkMotion.Point actor, BattleworkMotion.Point target) {}

    /**
     * end is the whole tick count clamped to 0..totalTicks; e.g. time 3.4 replays 3 and 4 ticks
     * and blends 40% toward the second. Negative, NaN, whole-number and past-the-end times return
     * the replayed state directly. Each call replays from tick zero, twice when blending, so its
     * cost grows with time.
     */
    static Frame frame(BattleworkDocument.Pattern pattern, double time, BattleworkMotion.Point initialTarget) {
        int end = pattern == null ? 0 : Math.min(pattern.totalTicks(), Math.max(0, (int) time));
        BattleworkSimulationMotion driver = sample(pattern, end, initialTarget);
        double fraction = Math.max(0.0D, Math.min(1.0D, time - Math.floor(time)));
        if (pattern == null || !(time >= 0) || !(fraction > 0) || end >= pattern.totalTicks()) {
            return new Frame(driver.position, driver.target);
        }
        BattleworkSimulationMotion next = sample(pattern, end + 1, initialTarget);
        return new Frame(
                next.teleported ? driver.position : interpolate(driver.position, next.position, fraction),
                next.targetTeleported ? driver.target : interpolate(driver.target, next.target, fraction));
    }

    private static BattleworkMotion.Point interpolate(BattleworkMotion.Point from, BattleworkMotion.Point to, double fraction) {
        return new BattleworkMotion.Point(from.x() + (to.x() - from.x()) * fraction,
                from.y() + (to.y() - from.y()) * fraction,
                from.z() + (to.z() - from.z()) * fraction);
    }

    /**
     * Replays ticks 0 to end-1 on a fresh driver and stops early once the cursor finds no stage.
     */
    private static BattleworkSimulationMotion sample(BattleworkDocument.Pattern pattern, int end, BattleworkMotion.Point initialTarget) {
        BattleworkSimulationMotion driver = new BattleworkSimulationMotion();
        driver.target = initialTarget;
        if (pattern == null) {
            return driver;
        }
        for (int tick = 0; tick < end; tick++) {
            // Teleport flags describe only the last replayed tick.
            driver.teleported = false;
            driver.targetTeleported = false;
            BattleworkHitboxPatternPreview.Cursor cursor = BattleworkHitboxPatternPreview.cursor(pattern, tick);
            if (cursor.stage() == null) break;
            // A running session moves first and is dropped once its tick returns false.
            if (driver.motion != null && !driver.motion.tick(tick, driver)) driver.motion = null;
            // Stage movement gets a 1-based local tick, so 1 is the stage's first tick.
            driver.stage(cursor.stage().movement, (int) cursor.localTick() + 1, tick);
            for (BattleworkDocument.TimelineEvent event : cursor.stage().events) {
                if (event.chancePercent <= 0) continue;
                int local = (int) cursor.localTick();
                // An event fires at its at tick, then at each later multiple of interval while the
                // repeat index is below count; e.g. at 4, interval 3, count 2 fires at local 4 and
                // 7 but not 10. The first firing is not checked against count.
                int delta = local - event.at;
                if (delta < 0 || delta != 0 && (event.interval <= 0 || delta % event.interval != 0 || delta / event.interval >= event.count)) {
                    continue;
                }
                for (BattleworkDocument.Action action : event.actions) {
                    // Skill actions apply their own movement effects and match none of the
                    // branches below.
                    if ("lorvifen_battleworks:skill".equals(action.type)) {
                        driver.skill(action, tick);
                    }
                    if ("lorvifen_battleworks:movement".equals(action.type)) {
                        driver.start(BattleworkMotion.Spec.action(action), tick);
                    } else if ("lorvifen_battleworks:hold".equals(action.type)) {
                        driver.hold();
                    } else if ("lorvifen_battleworks:pull_target".equals(action.type)) {
                        driver.pull = new BattleworkTargetMovement.PullSession(
                                BattleworkTargetMovement.PullSpec.action(action), tick);
                    } else if ("lorvifen_battleworks:move_target_relative".equals(action.type)) {
                        // The target is placed relative to the actor at a fixed 180-degree facing,
                        // with its velocity cleared so it stays where it lands.
                        BattleworkTargetMovement.Point destination = BattleworkTargetMovement.relativeDestination(
                                new BattleworkTargetMovement.Point(driver.position.x(), driver.position.y(), driver.position.z()),
                                180.0D,
                                BattleworkTargetMovement.RelativeSpec.action(action));
                        driver.target = new BattleworkMotion.Point(destination.x(), destination.y(), destination.z());
                        driver.targetVelocity = new BattleworkTargetMovement.Point(0.0D, 0.0D, 0.0D);
                        driver.targetTeleported = true;
                    }
                }
            }
            // stopHorizontal runs after events, so it overrides any horizontal movement started
            // this tick.
            if (cursor.stage().stopHorizontal) driver.hold();
            driver.integrate();
            driver.integrateTarget(tick);
        }
        return driver;
    }

    /**
     * Takes the first available skill id; the 0.001 floor on the horizontal length avoids dividing
     * by zero when actor and target share a spot.
     */
    private void skill(BattleworkDocument.Action action, int tick) {
        String id = BattleworkSkillActions.skillIds(action, 1).stream()
                .filter(value -> BattleworkSkillActions.available(action, value))
                .findFirst()
                .orElse("");
        double dx = target.x() - position.x();
        double dz = target.z() - position.z();
        double length = Math.max(0.001D, Math.hypot(dx, dz));
        // Ascension adds 0.625 upward and 0.125 toward the target.
        if ("irons_spellbooks:ascension".equals(id)) {
            velocity = new BattleworkMotion.Point(velocity.x() + dx / length * 0.125D, velocity.y() + 0.625D, velocity.z() + dz / length * 0.125D);
        } else if ("irons_spellbooks:volt_strike".equals(id)) {
            // Level comes from levelPhase1, else level, at least 1; speed is 3*(15+level)/20, so
            // level 1 gives 2.4, blended as 75% toward the target plus 25% of the old velocity. A
            // grounded actor is first lifted to 1.2.
            int level = Math.max(1, action.integer("levelPhase1", action.integer("level", 1)));
            if (position.y() <= 0.0D) position = new BattleworkMotion.Point(position.x(), 1.2D, position.z());
            double speed = 3 * (15 + level) / 20.0D;
            velocity = new BattleworkMotion.Point(velocity.x() * 0.25D + dx / length * speed * 0.75D, velocity.y() * 0.25D,
                    velocity.z() * 0.25D + dz / length * speed * 0.75D);
        } else if ("irons_spellbooks:telekinesis".equals(id) && "script".equals(action.text("castPolicy", "catalog"))) {
            // Scripted telekinesis records the target's offset from the actor and lasts 140 ticks
            // plus 20 per level above 1, e.g. 180 ticks at level 3.
            telekinesisOffset = new BattleworkMotion.Point(dx, target.y() - position.y(), dz);
            telekinesisUntil = tick + 140 + 20 * Math.max(0, action.integer("levelPhase1", action.integer("level", 1)) - 1);
        }
    }

    /**
     * Finishes any running session first; if no direction resolves, no session is left running.
     */
    private void start(BattleworkMotion.Spec spec, int tick) {
        if (motion != null) motion.finish(this);
        motion = null;
        BattleworkMotion.Point direction = BattleworkMotion.direction(position, target, 180.0D, spec.direction());
        if (direction != null) {
            motion = new BattleworkMotion.Session(spec, direction, tick, this);
        }
    }

    private void stage(BattleworkDocument.Movement movement, int local, int tick) {
        if ("timed".equals(movement.type)) {
            // Runs the first segment whose inclusive start..end covers local, as a movement built
            // from the copied segment fields, with a segment-local tick; e.g. segment 5..9 at
            // local 7 runs with local 3. No covering segment means no movement.
            for (BattleworkDocument.MotionSegment segment : movement.segments) {
                if (local >= segment.start && local <= segment.end) {
                    BattleworkDocument.Movement nested = new BattleworkDocument.Movement();
                    nested.type = segment.type;
                    nested.speed = segment.speed;
                    nested.direction = segment.direction;
                    nested.distance = segment.distance;
                    nested.verticalPower = segment.verticalPower;
                    nested.durationTicks = segment.durationTicks;
                    stage(nested, local - segment.start + 1, tick);
                    return;
                }
            }
            return;
        }
        // Session types start a session only on the stage's first tick and only when none is
        // running.
        if (BattleworkMotion.TYPES.contains(movement.type)) {
            if (local == 1 && motion == null) start(BattleworkMotion.Spec.stage(movement), tick);
            return;
        }
        // While a session runs it owns movement, so the built-in types below are skipped.
        if (motion != null || "none".equals(movement.type)) return;
        if ("hold".equals(movement.type)) {
            hold();
            return;
        }
        // Built-in types start from the horizontal direction toward the target and turn it: left
        // maps (x,z) to (z,-x), right to (-z,x), and away negates it.
        BattleworkMotion.Point direction = BattleworkMotion.direction(position, target, 180.0D, "toward");
        double x = direction.x();
        double z = direction.z();
        double speed = movement.speed;
        switch (movement.type) {
            case "away" -> {
                x = -x;
                z = -z;
            }
            case "left" -> {
                double old = x;
                x = z;
                z = -old;
            }
            case "right" -> {
                double old = x;
                x = -z;
                z = old;
            }
            case "orbit" -> {
                // Orbit moves along the tangent (-z,x) at speed plus a pull toward the ring,
                // clamped to ±speed; e.g. distance 5 and radius 3 give 0.24 toward the target when
                // speed is at least that.
                double radial = Math.max(-speed, Math.min(speed, (Math.hypot(target.x() - position.x(), target.z() - position.z()) - movement.radius) * 0.12D));
                velocity = new BattleworkMotion.Point(-z * speed + x * radial, velocity.y(), x * speed + z * radial);
                return;
            }
            case "zigzag" -> {
                // Zigzag swaps side every switchTicks ticks (at least 1) and adds a quarter of
                // speed forward.
                int side = local / Math.max(1, movement.switchTicks) % 2 == 0 ? 1 : -1;
                velocity = new BattleworkMotion.Point(-z * side * speed + x * speed * 0.25D, velocity.y(), x * side * speed + z * speed * 0.25D);
                return;
            }
        }
        // Other types set horizontal velocity along the direction each tick; jump also sets
        // vertical velocity to verticalPower on local tick 1.
        velocity = new BattleworkMotion.Point(x * speed, "jump".equals(movement.type) && local == 1 ? movement.verticalPower : velocity.y(), z * speed);
    }

    /**
     * Vertical velocity is kept so an airborne actor still falls.
     */
    private void hold() {
        if (motion != null) motion.finish(this);
        motion = null;
        stopNavigation();
        velocity = new BattleworkMotion.Point(0.0D, velocity.y(), 0.0D);
    }

    /**
     * Walking replaces horizontal velocity with a step of at most walkSpeed*0.1 that never
     * overshoots. Position then moves by velocity with y floored at 0; horizontal velocity keeps
     * 60%, vertical loses 0.08 then 2%, or is zeroed on the ground. E.g. vy 0.625 from the ground
     * gives y 0.625 and vy 0.5341.
     */
    private void integrate() {
        if (destination != null) {
            double dx = destination.x() - position.x();
            double dz = destination.z() - position.z();
            double distance = Math.hypot(dx, dz);
            double step = Math.min(distance, walkSpeed * 0.1D);
            if (distance > 1.0E-4D) velocity = new BattleworkMotion.Point(dx / distance * step, velocity.y(), dz / distance * step);
        }
        double y = Math.max(0.0D, position.y() + velocity.y());
        position = new BattleworkMotion.Point(position.x() + velocity.x(), y, position.z() + velocity.z());
        velocity = new BattleworkMotion.Point(velocity.x() * 0.6D, y <= 0.0D ? 0.0D : (velocity.y() - 0.08D) * 0.98D, velocity.z() * 0.6D);
    }

    private void integrateTarget(int tick) {
        // On even ticks telekinesis keeps 75% of target velocity and adds 15% of the gap to the
        // actor plus offset.
        if (telekinesisOffset != null && tick < telekinesisUntil && tick % 2 == 0) {
            targetVelocity = new BattleworkTargetMovement.Point(
                    targetVelocity.x() * 0.75D + (position.x() + telekinesisOffset.x() - target.x()) * 0.15D,
                    targetVelocity.y() * 0.75D + (position.y() + telekinesisOffset.y() - target.y()) * 0.15D,
                    targetVelocity.z() * 0.75D + (position.z() + telekinesisOffset.z() - target.z()) * 0.15D);
        }
        // The pull sees the actor as the boss and always valid; it is dropped once its tick
        // returns false.
        if (pull != null && !pull.tick(tick, new BattleworkTargetMovement.PullDriver() {
            @Override public boolean valid() {
                return true;
            }

            @Override public BattleworkTargetMovement.Point bossCenter() {
                return new BattleworkTargetMovement.Point(position.x(), position.y(), position.z());
            }

            @Override public BattleworkTargetMovement.Point targetCenter() {
                return new BattleworkTargetMovement.Point(target.x(), target.y(), target.z());
            }

            @Override public void addVelocity(BattleworkTargetMovement.Point impulse) {
                targetVelocity = targetVelocity.add(impulse);
            }
        })) pull = null;
        // Target y is floored at 0, and its velocity keeps 65% per tick.
        target = new BattleworkMotion.Point(target.x() + targetVelocity.x(),
                Math.max(0.0D, target.y() + targetVelocity.y()), target.z() + targetVelocity.z());
        targetVelocity = new BattleworkTargetMovement.Point(targetVelocity.x() * 0.65D,
                targetVelocity.y() * 0.65D, targetVelocity.z() * 0.65D);
    }

    @Override
    public BattleworkMotion.Point position() {
        return position;
    }

    @Override
    public void stopNavigation() {
        destination = null;
    }

    @Override
    public boolean walk(BattleworkMotion.Point target, double speed) {
        // Only records the goal; integrate steps toward it every tick until stopNavigation clears
        // it.
        destination = target;
        walkSpeed = speed;
        return true;
    }

    @Override
    public void impulse(BattleworkMotion.Point value) {
        // Replaces velocity rather than adding to it.
        velocity = value;
    }

    @Override
    public boolean teleport(BattleworkMotion.Point value) {
        teleported = true;
        position = value;
        return true;
    }
}
