/*
 * Moves a combat target for an NPC in two ways. Instant moves compute a destination, check it in
 * move and teleport the target. Pulls are multi-tick sessions kept in PULLS, one per NPC;
 * startPull runs the first tick at once, and tick advances the session each game tick through a
 * PullDriver that supplies entity centres and adds velocity to the target. Starting a pull or
 * calling cancel discards any earlier pull for that NPC.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Applies target-movement actions and refuses a move before changing the
 * target if the destination is outside the build height or world border,
 * inside unloaded terrain, or inside any block or entity collision volume.
 */
final class BattleworkTargetMovementController
{
    /**
     * Weakly keyed by NPC; the target is stored by UUID and looked up again every tick.
     */
    private static final Map<LivingEntity, ActivePull> PULLS = new WeakHashMap<>();

    private BattleworkTargetMovementController()
    {
    }

    static void tick(LivingEntity npc)
    {
        ActivePull active = PULLS.get(npc);
        if (active == null)
        {
            return;
        }
        // A pull ends once the NPC is dead or not in a server level.
        if (!(npc.level() instanceof ServerLevel level) || !npc.isAlive())
        {
            PULLS.remove(npc);
            return;
        }

        // The target is looked up in the NPC's level; if that gives no living entity, the pull
        // ends.
        Entity entity = level.getEntity(active.targetId);
        if (!(entity instanceof LivingEntity target))
        {
            PULLS.remove(npc);
            return;
        }
        // A session that reports it is finished or failed is removed.
        if (!active.session.tick(level.getGameTime(), new PullDriver(npc, target)))
        {
            PULLS.remove(npc);
        }
    }

    static void cancel(LivingEntity npc)
    {
        if (npc != null)
        {
            PULLS.remove(npc);
        }
    }

    static boolean startPull(LivingEntity npc, LivingEntity target,
                              BattleworkTargetMovement.PullSpec spec)
    {
        if (!validPair(npc, target) || spec == null)
        {
            report(npc, target, "lorvifen_battleworks:pull_target",
                   "missing or invalid target");
            return false;
        }
        cancel(npc);
        long now = npc.level().getGameTime();
        BattleworkTargetMovement.PullSession session =
                new BattleworkTargetMovement.PullSession(spec, now);
        // Runs the first tick immediately, so a pull that cannot start is rejected before anything
        // is stored.
        if (!session.tick(now, new PullDriver(npc, target)))
        {
            report(npc, target, "lorvifen_battleworks:pull_target",
                   "pull session could not start");
            return false;
        }
        // Stored only if the session is still active on the next tick; a one-tick pull completes
        // without being registered.
        if (session.active(now + 1L))
        {
            PULLS.put(npc, new ActivePull(target.getUUID(), session));
        }
        return true;
    }

    static boolean moveRelative(LivingEntity npc, LivingEntity target,
                                 BattleworkTargetMovement.RelativeSpec spec)
    {
        // With a null NPC, both boss point and yaw are missing; move then rejects the request
        // through validPair.
        BattleworkTargetMovement.Point boss = npc == null ? null :
                new BattleworkTargetMovement.Point(
                        npc.getX(), npc.getY(), npc.getZ());
        BattleworkTargetMovement.Point destination =
                BattleworkTargetMovement.relativeDestination(
                        boss, npc == null ? 0.0 : npc.getYRot(), spec);
        return move(npc, target, destination,
                    "lorvifen_battleworks:move_target_relative");
    }

    static boolean moveAbsolute(LivingEntity npc, LivingEntity target,
                                 BattleworkTargetMovement.AbsoluteSpec spec)
    {
        return move(npc, target,
                    BattleworkTargetMovement.absoluteDestination(spec),
                    "lorvifen_battleworks:move_target_absolute");
    }

    static boolean move(LivingEntity npc, LivingEntity target,
                         BattleworkTargetMovement.Point destination,
                         String actionType)
    {
        if (!validPair(npc, target) || destination == null)
        {
            report(npc, target, actionType, "missing target or destination");
            return false;
        }

        ServerLevel level = (ServerLevel) npc.level();
        // Flooring maps -0.5 to block -1, where a plain int cast would give 0.
        BlockPos pos = new BlockPos(
                (int) Math.floor(destination.x()),
                (int) Math.floor(destination.y()),
                (int) Math.floor(destination.z()));
        if (!level.getWorldBorder().isWithinBounds(pos))
        {
            report(npc, target, actionType,
                   "destination is outside the world border");
            return false;
        }
        // Uses the exact y plus the target's height: with minY -64 and height 384 the top is 320,
        // so a 1.8-high target at y 318.5 reaches 320.3 and is rejected.
        if (destination.y() < level.getMinY()
                || destination.y() + target.getBbHeight()
                   > level.getMinY() + level.getHeight())
        {
            report(npc, target, actionType,
                   "destination is outside the dimension build height");
            return false;
        }
        if (!level.hasChunkAt(pos))
        {
            report(npc, target, actionType,
                   "destination chunk is not loaded");
            return false;
        }

        // A floor of 0.01 keeps a zero-width target from producing a flat box; the box is centred
        // on x and z and starts at the destination's y.
        double halfWidth = Math.max(0.01, target.getBbWidth() * 0.5);
        AABB destinationBox = new AABB(
                destination.x() - halfWidth, destination.y(),
                destination.z() - halfWidth,
                destination.x() + halfWidth,
                destination.y() + target.getBbHeight(),
                destination.z() + halfWidth);
        // Entity collision excludes the target itself, so its current
        // position does not make the destination test fail on every request.
        if (!collisionFree(level, target, destinationBox))
        {
            report(npc, target, actionType,
                   "destination collides with blocks or entities");
            return false;
        }

        // After the teleport, a Mob's navigation is stopped so it does not follow a path made from
        // its old position.
        target.teleportTo(destination.x(), destination.y(), destination.z());
        if (target instanceof Mob mob)
        {
            BattleworkRuntimeController.stopNavigation(mob);
        }
        // Clears momentum so the target does not keep moving after arriving, and flags the
        // velocity for sync.
        target.setDeltaMovement(Vec3.ZERO);
        target.syncVelocity = true;
        target.syncVelocity = true;
        return true;
    }

    static boolean collisionFree(ServerLevel level, LivingEntity target, AABB box)
    {
        return level.noCollision(target, box);
    }

    private static boolean validPair(LivingEntity npc, LivingEntity target)
    {
        // Both entities must be alive and in the same server level.
        return npc != null && target != null
                && npc.level() instanceof ServerLevel
                && npc.level() == target.level()
                && npc.isAlive() && target.isAlive();
    }

    private static void report(LivingEntity npc, LivingEntity target,
                               String actionType, String reason)
    {
        // Logs the rejection with null-safe UUIDs; callers then return false.
        CnpcIronsSpellBridgeMod.log("Battleworks target movement rejected: npc="
                + (npc == null ? "null" : npc.getUUID()) + " target="
                + (target == null ? "null" : target.getUUID())
                + " action=" + actionType + " reason=" + reason);
    }

    private record ActivePull(
            UUID targetId, BattleworkTargetMovement.PullSession session)
    {
    }

    /**
     * Adapter passed to a PullSession; valid re-checks the pair on every tick.
     */
    private record PullDriver(LivingEntity npc, LivingEntity target)
            implements BattleworkTargetMovement.PullDriver
    {
        @Override
        public boolean valid()
        {
            return BattleworkTargetMovementController.validPair(npc, target);
        }

        @Override
        public BattleworkTargetMovement.Point bossCenter()
        {
            return center(npc);
        }

        @Override
        public BattleworkTargetMovement.Point targetCenter()
        {
            return center(target);
        }

        @Override
        public void addVelocity(BattleworkTargetMovement.Point impulse)
        {
            // Adds the impulse to the current velocity instead of replacing it, so it combines
            // with existing motion.
            Vec3 current = target.getDeltaMovement();
            target.setDeltaMovement(new Vec3(
                    current.x + impulse.x(),
                    current.y + impulse.y(),
                    current.z + impulse.z()));
            target.syncVelocity = true;
            target.syncVelocity = true;
        }

        private static BattleworkTargetMovement.Point center(LivingEntity entity)
        {
            // Centre at half the bounding-box height: a 1.8-high entity at y 64 gives y 64.9.
            return new BattleworkTargetMovement.Point(
                    entity.getX(),
                    entity.getY() + entity.getBbHeight() * 0.5,
                    entity.getZ());
        }
    }
}
