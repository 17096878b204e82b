/*
 * Drives an NPC's movement every tick from a movement plan supplied by a Driver. It chases with
 * periodic repathing, holds or faces the target in the other active modes, and leaves movement
 * alone in MOTION and SUSPENDED. The Driver separates this logic from the Mob, and NpcDriver fills
 * it from BattleworkRuntimeController. tick calls plan() before any target-based Driver method,
 * because plan() caches the target those methods use. The goal claims the MOVE and LOOK flags, so
 * the goal selector will not run other goals needing those flags while a plan is active.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.EnumSet;
import java.util.Objects;
import java.util.UUID;

import net.lorvifen.cnpcirons.NpcSpellCaster;
import net.lorvifen.cnpcirons.platform.BattleworkNpcControl;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/** Moves Battlework-controlled NPCs according to the runtime movement plan. */
public final class BattleworkCombatGoal extends Goal {
    /**
     * Everything the goal needs from the NPC. The package-private constructor accepts any
     * implementation, not just NpcDriver.
     */
    interface Driver {
        BattleworkCombatMovement.Plan plan();
        UUID targetId();
        void faceTarget();
        void lookAtTarget();
        void navigate(double speed);
        void stopNavigation();
        void stopHorizontal();
    }

    private final Driver driver;
    /**
     * Ticks left before the chase path is recomputed. pathTarget is the UUID the current path was
     * made for.
     */
    private int repathTicks;
    private UUID pathTarget;

    public BattleworkCombatGoal(Mob npc) {
        this(new NpcDriver(npc));
    }

    BattleworkCombatGoal(Driver driver) {
        this.driver = driver;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // canContinueToUse reuses this, so the goal ends on the first tick the plan turns
        // inactive.
        return driver.plan().active();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        repathTicks = 0;
        pathTarget = null;
    }

    @Override
    public void tick() {
        BattleworkCombatMovement.Plan plan = driver.plan();
        if (!plan.active()) {
            stop();
            return;
        }
        if (plan.mode() == BattleworkCombatMovement.Mode.MOTION
                || plan.mode() == BattleworkCombatMovement.Mode.SUSPENDED) {
            // In these modes navigation and facing are left untouched. Only the path state is
            // forgotten, so a later CHASE paths immediately.
            repathTicks = 0;
            pathTarget = null;
            return;
        }
        if (plan.mode() == BattleworkCombatMovement.Mode.CHASE) {
            if (plan.faceTarget()) {
                driver.lookAtTarget();
            }
            UUID target = driver.targetId();
            // Repaths every 5 ticks, or at once when the target changes. Because start() sets
            // repathTicks to 0, the first chase tick decrements it to -1 and paths immediately.
            if (--repathTicks <= 0 || !Objects.equals(pathTarget, target)) {
                driver.navigate(plan.speed());
                repathTicks = 5;
                pathTarget = target;
            }
        } else {
            // In every other active mode navigation is stopped, and HOLD also cancels horizontal
            // motion.
            driver.stopNavigation();
            repathTicks = 0;
            pathTarget = null;
            if (plan.mode() == BattleworkCombatMovement.Mode.HOLD) {
                driver.stopHorizontal();
            }
            if (plan.faceTarget()) {
                driver.faceTarget();
            }
        }
    }

    @Override
    public void stop() {
        driver.stopNavigation();
        repathTicks = 0;
        pathTarget = null;
    }

    private static final class NpcDriver implements Driver {
        private final Mob npc;
        /**
         * The target cached by the last plan() call and read by the other methods. It is null when
         * there is no movement target, which makes navigate do nothing.
         */
        private LivingEntity target;

        private NpcDriver(Mob npc) {
            this.npc = npc;
        }

        @Override
        public BattleworkCombatMovement.Plan plan() {
            // NPCs not owned by BattleworkNpcControl always get INACTIVE. In that case the cached
            // target is left as it was.
            if (!BattleworkNpcControl.owns(npc)) {
                return BattleworkCombatMovement.INACTIVE;
            }
            target = BattleworkRuntimeController.movementTarget(npc);
            return BattleworkRuntimeController.movementPlan(npc, target);
        }

        @Override
        public UUID targetId() {
            return target == null ? null : target.getUUID();
        }

        @Override
        public void faceTarget() {
            NpcSpellCaster.faceTarget(npc, target);
        }

        @Override
        public void lookAtTarget() {
            NpcSpellCaster.lookAtTarget(npc, target);
        }

        @Override
        public void navigate(double speed) {
            if (target != null) {
                npc.getNavigation().moveTo(target, speed);
            }
        }

        @Override
        public void stopNavigation() {
            BattleworkRuntimeController.stopNavigation(npc);
        }

        @Override
        public void stopHorizontal() {
            BattleworkRuntimeController.stopHorizontal(npc);
        }
    }
}
