/*
 * Keeps at most one movement session per NPC and drives it through a Driver adapter that turns
 * abstract points into navigation, velocity and teleport calls. start() resolves a direction,
 * cancels any running session and stores the new one only if it starts active. tick() advances the
 * session and drops it when it reports done. cancel() removes it and lets it finish through the
 * driver. Keys are weak, so an NPC that is collected loses its session without cancel being
 * called.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

final class BattleworkMotionController {
    private static final Map<LivingEntity, BattleworkMotion.Session> SESSIONS = new WeakHashMap<>();

    private BattleworkMotionController() {
    }

    static boolean active(LivingEntity npc) {
        return SESSIONS.get(npc) != null && SESSIONS.get(npc).active(npc.level().getGameTime());
    }

    static void tick(LivingEntity npc) {
        BattleworkMotion.Session session = SESSIONS.get(npc);
        // A false return from tick ends the session by removal alone; unlike cancel(), finish is
        // not called.
        if (session != null && !session.tick(npc.level().getGameTime(), new Driver(npc))) SESSIONS.remove(npc);
    }

    static void cancel(LivingEntity npc) {
        BattleworkMotion.Session session = SESSIONS.remove(npc);
        if (session != null) session.finish(new Driver(npc));
    }

    static void start(LivingEntity npc, LivingEntity target, BattleworkMotion.Spec spec) {
        if (!(npc.level() instanceof ServerLevel) || !npc.isAlive()) return;
        Driver driver = new Driver(npc);
        BattleworkMotion.Point aim = target == null ? null
            : new BattleworkMotion.Point(target.getX(), target.getY(), target.getZ());
        BattleworkMotion.Point direction = BattleworkMotion.direction(driver.position(),
            aim, npc.getYRot(), spec.direction());
        // A null direction is rejected before cancel runs, so a failed request leaves the current
        // motion untouched.
        if (direction == null) { report(npc, spec); return; }
        cancel(npc);
        long now = npc.level().getGameTime();
        BattleworkMotion.Session session = new BattleworkMotion.Session(spec, direction, now, driver);
        // A session that is not active at its start tick is never stored, only logged.
        if (session.active(now)) SESSIONS.put(npc, session);
        else report(npc, spec);
    }

    private static void report(LivingEntity npc, BattleworkMotion.Spec spec) {
        CnpcIronsSpellBridgeMod.log("Battleworks movement rejected: npc=" + npc.getUUID() + " type=" + spec.type()
            + " (missing target, unreachable path, or unsafe teleport destination)");
    }

    private record Driver(LivingEntity npc) implements BattleworkMotion.Driver {
        @Override public BattleworkMotion.Point position() {
            return new BattleworkMotion.Point(npc.getX(), npc.getY(), npc.getZ());
        }
        @Override public void stopNavigation() {
            if (npc instanceof Mob mob) BattleworkRuntimeController.stopNavigation(mob);
        }
        @Override public boolean walk(BattleworkMotion.Point point, double speed) {
            return npc instanceof Mob mob && mob.getNavigation().moveTo(point.x(), point.y(), point.z(), speed);
        }
        @Override public void impulse(BattleworkMotion.Point velocity) {
            npc.setDeltaMovement(new Vec3(velocity.x(), velocity.y(), velocity.z()));
            npc.syncVelocity = true;
        }
        @Override public boolean teleport(BattleworkMotion.Point point) {
            // Flooring maps negative coordinates to the right block: -0.5 becomes -1, where a
            // plain int cast would give 0.
            BlockPos pos = new BlockPos((int) Math.floor(point.x()), (int) Math.floor(point.y()), (int) Math.floor(point.z()));
            if (!npc.level().getWorldBorder().isWithinBounds(pos)) return false;
            boolean moved = npc.randomTeleport(point.x(), point.y(), point.z(), false,
                BlockTags.DANGEROUS_FOR_TELEPORTATION);
            // After a successful teleport, velocity is zeroed so leftover momentum does not carry
            // the NPC off the destination.
            if (moved) impulse(new BattleworkMotion.Point(0, 0, 0));
            return moved;
        }
    }
}
