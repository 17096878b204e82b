/*
 * Plays death timelines. When a supported server-side NPC with explicit, enabled Battlework data
 * dies, its runtime is interrupted. A Workflow then holds the NPC, its killer and the document,
 * and fires the events due at tick 0 at once. Each server tick advances every unfinished workflow
 * by one tick, optionally pins the corpse horizontally, and fires the events now due, until the
 * document's death duration has passed. The ticking flag and QUEUED list let deaths reported
 * during that loop register without changing WORKFLOWS while it is being iterated.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Runs an NPC's configured death timeline after it dies. */
public final class BattleworkDeathController {
    private static final List<Workflow> WORKFLOWS = new ArrayList<>();
    private static final List<Workflow> QUEUED = new ArrayList<>();
    private static boolean ticking;

    private BattleworkDeathController() {
    }

    public static void onLivingDeath(
            FabricEvents.LivingDeathEvent event) {
        LivingEntity npc = event == null ? null : event.getEntity();
        if (npc == null || npc.level() == null
                || npc.level().isClientSide()
                || !CnpcIronsSpellBridgeMod.isSupportedNpc(npc)
                || !BattleworkStore.hasExplicit(npc)) {
            return;
        }
        BattleworkDocument document = BattleworkStore.load(npc);
        if (!document.enabled || !document.death.enabled) {
            return;
        }
        BattleworkRuntimeController.interrupt(npc);
        Entity source = event.getSource() == null ? null
                : event.getSource().getEntity();
        // killer is null when the damage source has no entity or a non-living one.
        LivingEntity killer = source instanceof LivingEntity living
                ? living : null;
        Workflow workflow = new Workflow(npc, killer, document);
        workflow.runDue();
        if (!workflow.finished()) {
            // Workflows started while the list is being iterated wait
            // until the iteration ends.
            if (ticking) {
                QUEUED.add(workflow);
            } else {
                // A workflow that finishes during its first runDue, such as one with durationTicks
                // of 0 or less, is never stored.
                WORKFLOWS.add(workflow);
            }
        }
    }

    public static void onServerTick(
            FabricEvents.ServerTickEvent.Post event) {
        if (event == null) {
            return;
        }
        // Runs on every server tick, even when no workflow is active.
        BattleworkHitRegions.finishModelChanges(event.getServer());
        if (WORKFLOWS.isEmpty()) {
            return;
        }
        ticking = true;
        try {
            Iterator<Workflow> iterator = WORKFLOWS.iterator();
            while (iterator.hasNext()) {
                Workflow workflow = iterator.next();
                // The tick is incremented before runDue, so an event with at = N fires on the Nth
                // server tick after death. Only the initial call in onLivingDeath sees tick 0.
                workflow.tick++;
                workflow.holdCorpse();
                workflow.runDue();
                if (workflow.finished()) {
                    iterator.remove();
                }
            }
        } finally {
            ticking = false;
            if (!QUEUED.isEmpty()) {
                WORKFLOWS.addAll(QUEUED);
                QUEUED.clear();
            }
        }
    }

    private static final class Workflow {
        final LivingEntity npc;
        final LivingEntity killer;
        final BattleworkDocument document;
        /**
         * Counts, per event id, how many times each event has come due. Events sharing an id share
         * one counter.
         */
        final Map<String, Integer> repeats = new HashMap<>();
        int tick;

        Workflow(LivingEntity npc, LivingEntity killer,
                BattleworkDocument document) {
            this.npc = npc;
            this.killer = killer;
            this.document = document;
        }

        void runDue() {
            for (BattleworkDocument.TimelineEvent event
                    : document.death.events) {
                int count = repeats.getOrDefault(event.id, 0);
                // An event is due on its exact at tick, or every interval ticks after it while
                // repeats remain. Example: at = 10, interval = 5, count = 3 fires at 10, 15 and
                // 20; at 25 the count is used up. The next check also skips the exact-at case once
                // count has reached event.count.
                boolean due = tick == event.at || event.interval > 0
                        && count < event.count && tick >= event.at
                        && (tick - event.at) % event.interval == 0;
                if (!due || count >= event.count) {
                    continue;
                }
                repeats.put(event.id, count + 1);
                // The repeat is counted before the chance roll, so a failed roll still uses up one
                // repeat. A chancePercent of 100 or more always passes, and 0 or less never does.
                if (Math.random() * 100.0 >= event.chancePercent) {
                    continue;
                }
                for (BattleworkDocument.Action action : event.actions) {
                    BattleworkRuntimeController.executeDeathAction(npc,
                            killer, document, action);
                }
            }
        }

        /** Keeps the corpse from moving horizontally while the timeline runs. */
        void holdCorpse() {
            if (!document.death.lockCorpse) {
                return;
            }
            if (npc instanceof Mob mob) {
                try {
                    // Any failure while stopping navigation is ignored, so the velocity clamp
                    // below still happens.
                    mob.getNavigation().stop();
                } catch (Throwable ignored) {
                }
            }
            Vec3 velocity = npc.getDeltaMovement();
            // Vertical velocity is kept, so the corpse can still fall while horizontal drift is
            // cancelled every tick.
            npc.setDeltaMovement(new Vec3(0.0, velocity.y(), 0.0));
        }

        boolean finished() {
            return tick >= document.death.durationTicks;
        }
    }
}
