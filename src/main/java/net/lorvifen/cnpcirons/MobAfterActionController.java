/*
 * Runs the after-death step lists of managed NPC profiles on the server. onLivingDeath handles
 * each NPC's death once, fires the passive "death" trigger and starts a PendingWorkflow. If the
 * first steps have no delay, they run immediately. Otherwise the workflow waits in WORKFLOWS, and
 * onServerTick counts down its delay and resumes it. advance runs consecutive steps until one has
 * a delay, the per-call budget runs out, or the list ends. Each step is gated by passesCondition.
 * Its result selects the next step through nextOnSuccess or nextOnFailure. Steps either grant
 * experience or items, fire an AFTER_ACTION event, or run a MobActionRegistry action.
 */
package net.lorvifen.cnpcirons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.loader.api.FabricLoader;
import net.lorvifen.cnpcirons.fabric.FabricCallbacks;
import net.lorvifen.cnpcirons.fabric.FabricEvents.LivingDeathEvent;
import net.lorvifen.cnpcirons.fabric.FabricEvents.ServerTickEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Executes mob-specific death follow-up workflows for managed NPC deaths.
 * Actions are deliberately resumable: delayed steps wait on the server tick,
 * while branches can skip directly to configured result-specific next steps.
 */
public final class MobAfterActionController {
    /**
     * At most 64 zero-delay steps run per advance call, and at most 256 steps over a workflow's
     * life, which ends any loop made by next-step jumps.
     */
    private static final int MAX_SEQUENTIAL_STEPS_PER_TICK = 64;
    private static final int MAX_STEPS_PER_WORKFLOW = 256;

    /**
     * Weak-keyed set: Set.add returning false stops a second death event for the same entity from
     * starting another workflow, and an entry disappears once its entity is garbage collected.
     */
    private static final Set<LivingEntity> PROCESSED =
            Collections.newSetFromMap(new WeakHashMap<>());
    private static final List<PendingWorkflow> WORKFLOWS = new ArrayList<>();
    private static final List<PendingWorkflow> QUEUED_WORKFLOWS = new ArrayList<>();
    /**
     * Set while WORKFLOWS is being iterated. Workflows started during that time go to
     * QUEUED_WORKFLOWS, because adding to WORKFLOWS mid-iteration would break its iterator.
     */
    private static boolean tickingWorkflows;

    private MobAfterActionController() {
    }

    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity npc = event == null ? null : event.getEntity();
        if (npc == null || npc.level() == null || npc.level().isClientSide()
                || !CnpcIronsSpellBridgeMod.isSupportedNpc(npc)
                || !MobProfileStore.isManagedFast(npc) || !PROCESSED.add(npc))
            return;

        MobProfileDocument profile = MobProfileStore.loadRuntime(npc);
        profile.clamp();
        LivingEntity killer = killer(event);
        // The passive death trigger fires whenever the profile loads, even when the profile or its
        // after-actions are disabled.
        MobPassiveRuntimeController.fire(npc, killer, profile, "death");

        MobProfileDocument.AfterActions after = profile.afterActions;
        if (!profile.enabled || after == null || !after.enabled)
            return;
        if (after.steps == null || after.steps.isEmpty())
            return;

        PendingWorkflow workflow = new PendingWorkflow(npc, killer, profile, after.steps);
        // The first steps run during the death event itself. Only a workflow left waiting on a
        // delay or on the step budget is kept for later ticks.
        if (advance(workflow))
            return;
        if (tickingWorkflows)
            QUEUED_WORKFLOWS.add(workflow);
        else
            WORKFLOWS.add(workflow);
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (event == null || WORKFLOWS.isEmpty())
            return;
        tickingWorkflows = true;
        try {
            Iterator<PendingWorkflow> iterator = WORKFLOWS.iterator();
            while (iterator.hasNext()) {
                PendingWorkflow workflow = iterator.next();
                if (workflow == null || workflow.finished()) {
                    iterator.remove();
                    continue;
                }
                // A delay of 3 reaches 0 on the third post-tick after the workflow was stored, and
                // advance runs on that tick. A workflow that stopped with a delay of 0 because its
                // budget ran out resumes on the next tick.
                if (workflow.remainingTicks > 0)
                    workflow.remainingTicks--;
                if (workflow.remainingTicks <= 0 && advance(workflow))
                    iterator.remove();
            }
        } finally {
            // In a finally block so the flag resets and queued workflows are merged even if a step
            // throws. They first tick on the following server tick.
            tickingWorkflows = false;
            if (!QUEUED_WORKFLOWS.isEmpty()) {
                WORKFLOWS.addAll(QUEUED_WORKFLOWS);
                QUEUED_WORKFLOWS.clear();
            }
        }
    }

    /** @return true when the workflow has no remaining step. */
    private static boolean advance(PendingWorkflow workflow) {
        int sameTickBudget = MAX_SEQUENTIAL_STEPS_PER_TICK;
        while (!workflow.finished() && workflow.remainingTicks <= 0 && sameTickBudget-- > 0) {
            // Disabled and null steps also count toward this cap, because the counter increases
            // before they are skipped. Reaching the cap ends the workflow.
            if (++workflow.executedSteps > MAX_STEPS_PER_WORKFLOW)
                return true;
            MobProfileDocument.AfterActionStep step = workflow.current();
            // A skipped step ignores its success and failure targets and always moves to the next
            // index.
            if (step == null || !step.enabled) {
                workflow.moveSequentially();
                continue;
            }
            // A failed condition counts as failure, so the step is not executed and nextOnFailure
            // is followed.
            boolean succeeded = passesCondition(workflow, step) && executeStep(workflow, step);
            workflow.moveNext(step, succeeded);
        }
        return workflow.finished();
    }

    private static boolean executeStep(PendingWorkflow workflow,
            MobProfileDocument.AfterActionStep step) {
        // Only "experience", "item" and "event" are handled here. Any other kind, including null,
        // is treated as a registry action.
        if ("experience".equals(step.kind))
            return grantExperience(workflow.npc, workflow.killer, step.experience);
        if ("item".equals(step.kind))
            return grantItem(workflow.npc, workflow.killer, step.reward);
        if ("event".equals(step.kind)) {
            if (step.eventId == null || step.eventId.isBlank())
                return false;
            // The trimmed event id is passed to AFTER_ACTION listeners. Firing counts as success
            // whether or not any listener handles it.
            FabricCallbacks.AFTER_ACTION.fire(new MobAfterActionEvent(
                    step.eventId.trim(), workflow.npc, workflow.killer, workflow.profile));
            return true;
        }
        // Passes null and the NPC's current tick count in the context. Unknown or unavailable
        // actions report failure.
        return MobActionRegistry.execute(new MobActionContext(
                workflow.npc, workflow.killer, workflow.profile, null, workflow.npc.tickCount),
                step.action);
    }

    private static boolean passesCondition(PendingWorkflow workflow,
            MobProfileDocument.AfterActionStep step) {
        // A null condition counts as "always". Matching ignores case and surrounding whitespace.
        String type = step.condition == null ? "always"
                : step.condition.trim().toLowerCase(Locale.ROOT);
        boolean base = switch (type) {
            case "killer_present" -> workflow.killer != null;
            case "killer_player" -> workflow.killer instanceof Player;
            // Compares health as a percentage of max health, with max health floored at 1. A
            // killer at 5 of 20 health is at 25 and passes a threshold of 30.
            case "killer_health_below" -> workflow.killer != null
                    && workflow.killer.getHealth() > 0
                    && workflow.killer.getHealth() / Math.max(1, workflow.killer.getMaxHealth()) * 100
                            <= step.conditionValue;
            case "killer_has_tag" -> hasTag(workflow.killer, step.conditionText);
            case "npc_has_tag" -> hasTag(workflow.npc, step.conditionText);
            // conditionValue is a percent chance: 25 passes about one time in four, and 100 or
            // more always passes without drawing a random number.
            case "random_chance" -> step.conditionValue >= 100
                    || ThreadLocalRandom.current().nextDouble(100) < step.conditionValue;
            case "mod_loaded" -> step.conditionText != null && !step.conditionText.isBlank()
                    && FabricLoader.getInstance().isModLoaded(step.conditionText.trim());
            // Unknown types, including "always", pass. invertCondition still applies to them, so
            // an inverted unknown condition always fails.
            default -> true;
        };
        return step.invertCondition ? !base : base;
    }

    private static boolean hasTag(LivingEntity entity, String tag) {
        return entity != null && tag != null && !tag.isBlank()
                && entity.getTags().contains(tag.trim());
    }

    private static LivingEntity killer(LivingDeathEvent event) {
        if (event == null || event.getSource() == null)
            return null;
        Entity source = event.getSource().getEntity();
        return source instanceof LivingEntity living ? living : null;
    }

    private static boolean grantExperience(LivingEntity npc, LivingEntity killer, int amount) {
        // The amount is clamped to 0..1,000,000, and zero or negative amounts report failure.
        int cleanAmount = Math.max(0, Math.min(1_000_000, amount));
        if (cleanAmount <= 0)
            return false;
        // A player killer receives the points directly. Otherwise orbs are spawned at the NPC's
        // position, which requires a server level.
        if (killer instanceof Player player) {
            player.giveExperiencePoints(cleanAmount);
            return true;
        }
        if (npc.level() instanceof ServerLevel level) {
            ExperienceOrb.award(level, npc.position(), cleanAmount);
            return true;
        }
        return false;
    }

    private static boolean grantItem(LivingEntity npc, LivingEntity killer,
            MobProfileDocument.ItemReward reward) {
        if (reward == null || reward.itemId == null || reward.itemId.isBlank())
            return false;
        Identifier id;
        try {
            id = Identifier.parse(reward.itemId.trim());
        } catch (RuntimeException ignored) {
            return false;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null || item == Items.AIR)
            return false;
        // The count is clamped to 1..4096, so zero or a negative count still grants one item.
        int remaining = Math.max(1, Math.min(4096, reward.count));
        boolean granted = false;
        while (remaining > 0) {
            // Delivers the items in stacks no larger than the item's max stack size. For example,
            // 100 of an item that stacks to 64 is split into 64 and then 36.
            int count = Math.min(new ItemStack(item).getMaxStackSize(), remaining);
            remaining -= count;
            ItemStack stack = new ItemStack(item, count);
            // Items go into the killer's inventory only when the recipient is "killer" and the
            // killer is a player. Every other recipient value drops the items in the world.
            if ("killer".equals(reward.recipient) && killer instanceof Player player
                    && player.getInventory().add(stack)) {
                granted = true;
                continue;
            }
            // Whatever the inventory did not take is still in the stack and is dropped just above
            // the NPC.
            if (!stack.isEmpty() && npc.level() instanceof ServerLevel level) {
                ItemEntity dropped = new ItemEntity(npc.level(),
                        npc.getX(), npc.getY() + 0.25D, npc.getZ(), stack);
                // Success means at least one stack reached an inventory or the world.
                granted |= level.addFreshEntity(dropped);
            }
        }
        return granted;
    }

    private static final class PendingWorkflow {
        final LivingEntity npc;
        final LivingEntity killer;
        final MobProfileDocument profile;
        final List<MobProfileDocument.AfterActionStep> steps;
        int index;
        int remainingTicks;
        int executedSteps;

        PendingWorkflow(LivingEntity npc, LivingEntity killer,
                MobProfileDocument profile, List<MobProfileDocument.AfterActionStep> steps) {
            this.npc = npc;
            this.killer = killer;
            this.profile = profile;
            // Copied so that later edits to the profile's step list do not shift a running
            // workflow's indexes.
            this.steps = steps == null ? List.of() : new ArrayList<>(steps);
            index = 0;
            // Only the first step's delay is applied at creation. Each later step's delay is set
            // when the workflow moves to it.
            remainingTicks = this.steps.isEmpty() ? 0
                    : Math.max(0, this.steps.get(0).delayTicks);
        }

        MobProfileDocument.AfterActionStep current() {
            return finished() ? null : steps.get(index);
        }

        boolean finished() {
            return index < 0 || index >= steps.size();
        }

        void moveNext(MobProfileDocument.AfterActionStep step, boolean succeeded) {
            String target = step == null ? "" : succeeded ? step.nextOnSuccess : step.nextOnFailure;
            // A blank target, or an id that matches no step, continues to the next index. A
            // matching id can jump forward or back, which is why advance caps the total steps.
            int next = target == null || target.isBlank() ? index + 1 : indexOf(target);
            if (next < 0)
                next = index + 1;
            index = next;
            // The target step's own delay starts now. A negative delay counts as 0, and a finished
            // workflow keeps 0.
            remainingTicks = finished() ? 0 : Math.max(0, steps.get(index).delayTicks);
        }

        void moveSequentially() {
            index++;
            remainingTicks = finished() ? 0 : Math.max(0, steps.get(index).delayTicks);
        }

        /**
         * Returns the first step with the given id, so later steps that repeat an id can never be
         * jumped to.
         */
        private int indexOf(String id) {
            for (int candidate = 0; candidate < steps.size(); candidate++) {
                MobProfileDocument.AfterActionStep step = steps.get(candidate);
                if (step != null && id.equals(step.id))
                    return candidate;
            }
            return -1;
        }
    }
}
