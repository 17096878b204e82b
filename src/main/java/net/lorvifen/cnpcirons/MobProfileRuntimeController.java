/*
 * Runs server-side attack patterns for managed NPCs on each living tick. The tick hook loads the
 * entity's profile and first resumes any running pattern session or chain combo. Otherwise it
 * finds a target, filters the profile's patterns (or the steps of an event-selected flow) by
 * trigger, range, cooldown, chance and conditions, and picks one by priority, weight, sequence or
 * chain order. A picked pattern becomes a PatternSession whose timed events run actions (melee
 * hits, hitbox attacks with animations, spell casts or registry actions) until its duration ends.
 * Per-entity state lives in static weak-keyed maps shared by all these steps, and interop with
 * entity, player and faction APIs goes through reflection that falls back to defaults on failure.
 */
package net.lorvifen.cnpcirons;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import net.lorvifen.cnpcirons.battleworks.BattleworkStore;
import net.lorvifen.cnpcirons.fabric.FabricEvents.EntityTickEvent;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelApi;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettingsStore;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MobProfileRuntimeController {
    /**
     * The running pattern per entity. While an entry exists, onLivingTick keeps ticking that
     * session instead of choosing a new pattern. Entries are removed when the session ends,
     * becomes invalid, is interrupted or the profile is disabled.
     */
    private static final Map<LivingEntity, PatternSession> ACTIVE_SESSIONS = new WeakHashMap<>();
    /**
     * Per-entity map from a cooldown key to the first tick it may start again. Keys are pattern
     * ids and, for flow steps, the "manager_step:" keys from managedStepKey, so a pattern and each
     * step that uses it cool down separately. Example: a pattern started at tick 100 with duration
     * 20 and cooldown 40 is stored as 160.
     */
    private static final Map<LivingEntity, Map<String, Integer>> NEXT_PATTERN_TICK = new WeakHashMap<>();
    /**
     * Throttle for pattern selection: the next tick a scan may run, spaced by the profile's
     * aiTick. It is removed when the target is lost, so a newly valid target is scanned on the
     * next tick.
     */
    private static final Map<LivingEntity, Integer> NEXT_PATTERN_SCAN_TICK = new WeakHashMap<>();
    /**
     * Earliest tick at which any new pattern may be chosen. startPatternSession overwrites it with
     * start plus duration plus global cooldown. finishCombo only raises it.
     */
    private static final Map<LivingEntity, Integer> NEXT_GLOBAL_PATTERN_TICK = new WeakHashMap<>();
    /**
     * Id of the most recently started pattern. Avoid-repeat filtering and sequence mode both read
     * it.
     */
    private static final Map<LivingEntity, String> LAST_PATTERN_ID = new WeakHashMap<>();
    /**
     * The PatternChoice behind the pattern about to start. startPatternSession reads it to learn
     * the step key, step cooldown and flow, so choosePattern and advanceCombo must store it before
     * calling that method.
     */
    private static final Map<LivingEntity, PatternChoice> LAST_PATTERN_CHOICE = new WeakHashMap<>();
    /**
     * Chain-combo progress per entity. While an entry exists, advanceCombo runs the flow's steps
     * in order before normal selection is considered.
     */
    private static final Map<LivingEntity, ComboSession> ACTIVE_COMBOS = new WeakHashMap<>();
    /**
     * Picks the managed flow plan that applies to an npc and target, if any. Its per-npc state is
     * cleared when the profile is disabled.
     */
    private static final MobPatternFlowEventMatcher FLOW_EVENTS = new MobPatternFlowEventMatcher();

    private MobProfileRuntimeController() {
    }

    /**
     * Cancels the running pattern, the combo and the remembered choice, then tells the magic
     * provider registry to interrupt. Pattern cooldowns, the global ready tick and the last
     * pattern id are kept. The interrupted pattern therefore stays on cooldown, and repeat
     * avoidance still sees it. A null npc is ignored.
     */
    public static void interrupt(LivingEntity npc) {
        if (npc == null) return;
        ACTIVE_SESSIONS.remove(npc);
        ACTIVE_COMBOS.remove(npc);
        LAST_PATTERN_CHOICE.remove(npc);
        MagicProviderRegistry.interrupt(npc);
    }

    /**
     * Per-tick entry point. It runs the gates in order: server side, supported and managed NPC, no
     * explicit battlework, profile enabled, not staggered. Then it gives the tick to the first of
     * these that claims it: a running session, a provider cast in progress, a pending combo step,
     * or finally a new pattern choice.
     */
    public static void onLivingTick(EntityTickEvent.Pre event) {
        if (event != null && !(event.getEntity() instanceof LivingEntity)) return;
        if (event == null) return;
        LivingEntity npc = (LivingEntity) event.getEntity();
        // Only the server side drives patterns; client ticks and entities without a level stop
        // here.
        if (npc == null || npc.level() == null || npc.level().isClientSide()) return;
        if (!CnpcIronsSpellBridgeMod.isSupportedNpc(npc)) return;
        if (!MobProfileStore.isManagedFast(npc)) return;
        // Entities with an explicit battlework entry are not driven by this controller.
        if (BattleworkStore.hasExplicit(npc)) return;

        // The profile is loaded fresh on every tick, and the legacy-model migration and clamp run
        // before any field is read.
        MobProfileDocument profile = MobProfileStore.loadRuntime(npc);
        MobProfileAppearanceApplier.migrateLegacyModel(npc, profile.appearance);
        profile.clamp();
        // A disabled profile drops the session, combo, global ready tick, last id, last choice and
        // flow-event state, so re-enabling starts clean. Per-pattern cooldowns and the scan
        // throttle stay in place.
        if (!profile.enabled) {
            ACTIVE_SESSIONS.remove(npc);
            NEXT_GLOBAL_PATTERN_TICK.remove(npc);
            LAST_PATTERN_ID.remove(npc);
            LAST_PATTERN_CHOICE.remove(npc);
            ACTIVE_COMBOS.remove(npc);
            FLOW_EVENTS.clear(npc);
            return;
        }

        // While staggered nothing runs, but a session's elapsed time is derived from tickCount, so
        // time keeps passing. One-shot events that came due during the stagger fire together on
        // the next tick. Repeating events whose exact tick was missed are skipped.
        if (MobHitReactionController.isStaggered(npc)) return;
        // A running session returns true and blocks selection. A session that finished this tick
        // returns false, so the combo check below can start the next step on the same tick.
        if (tickActiveSession(npc, profile) || MagicProviderRegistry.isCasting(npc)) return;

        int tick = npc.tickCount;
        // A pending combo claims the tick while it waits for its ready tick or starts a step. When
        // the combo ends it returns false and normal selection proceeds.
        if (advanceCombo(npc, profile, tick)) return;
        if (profile.patterns == null || profile.patterns.isEmpty()) return;
        LivingEntity target = findTarget(npc, profile);
        // With no usable target the scan throttle is cleared, so selection runs as soon as a
        // target appears.
        if (!isValidTarget(npc, target)) {
            NEXT_PATTERN_SCAN_TICK.remove(npc);
            return;
        }

        Integer nextGlobalTick = NEXT_GLOBAL_PATTERN_TICK.get(npc);
        // Two gates follow: the global cooldown, then the per-entity scan throttle.
        if (nextGlobalTick != null && tick < nextGlobalTick) return;
        Integer nextScanTick = NEXT_PATTERN_SCAN_TICK.get(npc);
        if (nextScanTick != null && tick < nextScanTick) return;
        // The throttle is set before choosing, so a scan that finds nothing still waits aiTick
        // ticks. Example: aiTick 10 at tick 200 allows the next scan at 210. An aiTick of 0 or
        // less scans every tick.
        NEXT_PATTERN_SCAN_TICK.put(npc, tick + Math.max(1, profile.base.aiTick));

        MobProfileDocument.MobPattern pattern = choosePattern(npc, target, profile, tick);
        if (pattern == null) return;
        startPatternSession(npc, target, profile, pattern, tick);
        // Ticking the new session at once makes events with timeTicks 0 fire on the tick the
        // pattern starts.
        tickActiveSession(npc, profile);
    }

    /**
     * Picks the next pattern and records its PatternChoice. Candidates come from the active
     * managed flow's steps when the flow matcher selects one, otherwise from the profile's pattern
     * list. The flow's mode and repeat setting, or those of profile.patternFlow, decide how the
     * candidates are narrowed and picked. Returns null when nothing can start.
     */
    private static MobProfileDocument.MobPattern choosePattern(LivingEntity npc, LivingEntity target, MobProfileDocument profile, int tick) {
        MobProfileDocument.PatternFlowPlan flow = activeManagedFlow(npc, target, profile);
        List<PatternChoice> candidates = flow == null
                ? patternChoices(npc, target, profile, tick)
                : managedPatternChoices(npc, target, profile, flow, tick);
        String mode = flow == null
                ? clean(profile.patternFlow == null ? "" : profile.patternFlow.mode)
                : clean(flow.mode);
        // A non-chain flow with no ready steps falls back to the plain pattern list. A chain_combo
        // flow never falls back, so a combo can only begin from its own steps.
        if (candidates.isEmpty() && flow != null && !"chain_combo".equals(mode)) candidates = patternChoices(npc, target, profile, tick);
        if (candidates.isEmpty()) return null;
        boolean avoidRepeat = flow == null
                ? profile.patternFlow != null && profile.patternFlow.avoidImmediateRepeat
                : flow.avoidImmediateRepeat;
        // Avoid-repeat removes candidates whose pattern id matches the last started pattern, but
        // only if something else remains. A sole candidate may therefore repeat. The comparison
        // uses pattern ids, so every step that references the last pattern is removed.
        if (!"chain_combo".equals(mode) && avoidRepeat && candidates.size() > 1) {
            String lastPatternId = clean(LAST_PATTERN_ID.get(npc));
            List<PatternChoice> fresh = new ArrayList<>(candidates);
            fresh.removeIf(candidate -> lastPatternId.equals(candidate.pattern.id));
            if (!fresh.isEmpty()) candidates = fresh;
        }

        PatternChoice choice;
        // A blank or unrecognised mode falls through to priority-then-weight selection.
        if ("chain_combo".equals(mode)) choice = chooseChainStartChoice(flow, candidates);
        else if ("sequence".equals(mode)) choice = chooseSequenceChoice(npc, candidates);
        else if ("weighted_random".equals(mode)) choice = chooseWeightedChoice(candidates);
        else choice = choosePriorityWeightedChoice(candidates);
        // Stored for startPatternSession, which attaches combo state and step cooldowns only when
        // this choice's pattern is the one being started.
        if (choice != null) LAST_PATTERN_CHOICE.put(npc, choice);
        return choice == null ? null : choice.pattern;
    }

    /**
     * Builds candidates from the profile's own patterns. The index is the list position and the
     * key is the pattern id. Step cooldown is 0 and the flow is null, so only the pattern's own
     * cooldown is written when one starts.
     */
    private static List<PatternChoice> patternChoices(LivingEntity npc, LivingEntity target, MobProfileDocument profile, int tick) {
        List<PatternChoice> candidates = new ArrayList<>();
        if (profile.patterns == null) return candidates;
        for (int i = 0; i < profile.patterns.size(); i++) {
            MobProfileDocument.MobPattern pattern = profile.patterns.get(i);
            if (canStartPattern(npc, target, profile, pattern, tick)) {
                candidates.add(new PatternChoice(pattern, i, pattern.id, Math.max(1, pattern.weight), pattern.priority, 0, null));
            }
        }
        return candidates;
    }

    /**
     * Builds candidates from a managed flow's enabled steps. Each step's pattern must pass
     * canStartPattern, including that pattern's own cooldown and chance. The step's separate
     * cooldown and chance are checked afterwards. Example: a 50% step on a 50% pattern passes
     * about a quarter of the time. A step whose pattern id resolves to nothing is rejected by
     * canStartPattern.
     */
    private static List<PatternChoice> managedPatternChoices(LivingEntity npc, LivingEntity target, MobProfileDocument profile, MobProfileDocument.PatternFlowPlan flow, int tick) {
        List<PatternChoice> candidates = new ArrayList<>();
        if (flow == null || flow.steps == null) return candidates;
        // Read with an empty default so checking cooldowns never creates a map for the entity.
        Map<String, Integer> cooldowns = NEXT_PATTERN_TICK.getOrDefault(npc, Map.of());
        for (int i = 0; i < flow.steps.size(); i++) {
            MobProfileDocument.PatternStep step = flow.steps.get(i);
            if (step == null || !step.enabled || step.patternId == null || step.patternId.isBlank()) continue;
            MobProfileDocument.MobPattern pattern = profile.findPattern(step.patternId);
            if (!canStartPattern(npc, target, profile, pattern, tick)) continue;
            String stepKey = managedStepKey(i, step);
            Integer nextReadyTick = cooldowns.get(stepKey);
            if (nextReadyTick != null && tick < nextReadyTick) continue;
            if (step.chancePercent < 100 && ThreadLocalRandom.current().nextInt(100) >= step.chancePercent) continue;
            candidates.add(new PatternChoice(pattern, i, stepKey, Math.max(1, step.weight), step.priority, Math.max(0, step.cooldownTicks), flow));
        }
        return candidates;
    }

    private static MobProfileDocument.PatternFlowPlan activeManagedFlow(LivingEntity npc, LivingEntity target, MobProfileDocument profile) {
        return FLOW_EVENTS.select(npc, target, profile);
    }

    /**
     * Including the index gives two steps that use the same pattern separate cooldowns. Example:
     * step 2 with pattern id "slash" gives "manager_step:2:slash".
     */
    private static String managedStepKey(int index, MobProfileDocument.PatternStep step) {
        String id = step == null ? "" : clean(step.patternId);
        return "manager_step:" + index + ":" + id;
    }

    /**
     * Keeps only the candidates that share the highest priority, clearing the list whenever a
     * higher value appears, then picks among them by weight. Example: priorities 1, 3, 3 with
     * weights 5, 1, 3 pick between the last two, at 25% and 75%. An empty source yields null.
     */
    private static PatternChoice choosePriorityWeightedChoice(List<PatternChoice> source) {
        List<PatternChoice> candidates = new ArrayList<>();
        int bestPriority = Integer.MIN_VALUE;
        for (PatternChoice choice : source) {
            if (choice.priority > bestPriority) {
                candidates.clear();
                bestPriority = choice.priority;
            }
            if (choice.priority < bestPriority) continue;
            candidates.add(choice);
        }
        return chooseWeightedChoice(candidates);
    }

    /**
     * Decides which candidate may begin a chain combo. Under the "skip" failure policy the
     * lowest-index candidate starts it, even if earlier steps are not ready. Under any other
     * policy only the flow's first enabled step may start it. If that step is not among the
     * candidates (because of cooldown, chance or conditions), no combo begins this scan.
     */
    private static PatternChoice chooseChainStartChoice(MobProfileDocument.PatternFlowPlan flow, List<PatternChoice> candidates) {
        if (flow == null || candidates == null || candidates.isEmpty()) return null;
        PatternChoice firstCandidate = candidates.stream().min(Comparator.comparingInt(PatternChoice::index)).orElse(null);
        if ("skip".equals(clean(flow.comboFailurePolicy))) return firstCandidate;
        int firstConfiguredIndex = firstEnabledStepIndex(flow, 0);
        if (firstConfiguredIndex < 0) return null;
        for (PatternChoice candidate : candidates) {
            if (candidate.index == firstConfiguredIndex) return candidate;
        }
        return null;
    }

    /**
     * Returns the first step at or after startIndex that is enabled and names a pattern, or -1. A
     * negative start is treated as 0. Whether the named pattern exists is not checked here.
     */
    private static int firstEnabledStepIndex(MobProfileDocument.PatternFlowPlan flow, int startIndex) {
        if (flow == null || flow.steps == null) return -1;
        for (int i = Math.max(0, startIndex); i < flow.steps.size(); i++) {
            MobProfileDocument.PatternStep step = flow.steps.get(i);
            if (step != null && step.enabled && step.patternId != null && !step.patternId.isBlank()) return i;
        }
        return -1;
    }

    /**
     * Steps through candidates in list order. When the remembered choice matches the last pattern
     * id and belongs to the same flow (or both have no flow), it takes the first candidate with a
     * higher index and wraps to the first. Example: candidate indices 0, 2, 4 after index 2 give
     * 4, and after 4 give 0. Otherwise it finds the last id among candidates and takes the next by
     * position, else the first. Candidates are non-empty when choosePattern calls it.
     */
    private static PatternChoice chooseSequenceChoice(LivingEntity npc, List<PatternChoice> candidates) {
        String lastPatternId = clean(LAST_PATTERN_ID.get(npc));
        PatternChoice last = LAST_PATTERN_CHOICE.get(npc);
        PatternChoice first = candidates.get(0);
        if (last != null && !lastPatternId.isBlank() && lastPatternId.equals(clean(last.pattern.id))
                && (last.flow == null) == (first.flow == null)
                && clean(last.flow == null ? null : last.flow.id).equals(clean(first.flow == null ? null : first.flow.id))) {
            for (PatternChoice candidate : candidates) {
                if (candidate.index > last.index) return candidate;
            }
            return first;
        }
        if (!lastPatternId.isBlank()) {
            for (int i = 0; i < candidates.size(); i++) {
                if (lastPatternId.equals(candidates.get(i).pattern.id)) return candidates.get((i + 1) % candidates.size());
            }
        }
        return candidates.get(0);
    }

    /**
     * Cumulative-weight roll with each weight floored at 1. Example: weights 2, 1, 3 total 6; a
     * roll of 0–1 picks the first, 2 the second, 3–5 the third. If the sum overflows to a
     * non-positive int, null is returned instead of calling nextInt with an invalid bound. The
     * final return is reached only when the loop finds no pick.
     */
    private static PatternChoice chooseWeightedChoice(List<PatternChoice> candidates) {
        int totalWeight = 0;
        for (PatternChoice choice : candidates) totalWeight += Math.max(1, choice.weight);
        if (candidates.isEmpty() || totalWeight <= 0) return null;
        int roll = ThreadLocalRandom.current().nextInt(totalWeight);
        for (PatternChoice choice : candidates) {
            roll -= Math.max(1, choice.weight);
            if (roll < 0) return choice;
        }
        return candidates.get(candidates.size() - 1);
    }

    /**
     * Checks, in order: enabled with positive weight and a trigger; a trigger type of
     * "target_in_range" or "always"; range; the pattern-id cooldown; the chance roll; the
     * conditions. Both trigger types are handled alike, and range is enforced only when
     * pattern.range is positive. The chance is rolled again on every scan, so a pattern that fails
     * its roll can pass on the next scan.
     */
    private static boolean canStartPattern(LivingEntity npc, LivingEntity target, MobProfileDocument profile, MobProfileDocument.MobPattern pattern, int tick) {
        if (pattern == null || !pattern.enabled || pattern.weight <= 0 || pattern.trigger == null) return false;
        String triggerType = clean(pattern.trigger.type);
        if (!"target_in_range".equals(triggerType) && !"always".equals(triggerType)) return false;
        if (pattern.range > 0.0D && !NpcSpellCaster.isInRange(npc, target, pattern.range)) return false;
        Integer nextReadyTick = NEXT_PATTERN_TICK.getOrDefault(npc, Map.of()).get(pattern.id);
        if (nextReadyTick != null && tick < nextReadyTick) return false;
        if (pattern.chancePercent < 100 && ThreadLocalRandom.current().nextInt(100) >= pattern.chancePercent) return false;
        return passesConditions(npc, target, profile, pattern.conditions);
    }

    /**
     * All conditions must pass. Null entries and unknown types are ignored, and an empty or null
     * list passes. Distance bounds are inclusive and measured in blocks. The health conditions
     * pass when health is at or below the percent; example: 30% health with percent 30 passes.
     * provider_available reads the provider id from targetType, falling back to the profile's
     * magic provider.
     */
    private static boolean passesConditions(LivingEntity npc, LivingEntity target, MobProfileDocument profile, List<MobProfileDocument.MobCondition> conditions) {
        if (conditions == null || conditions.isEmpty()) return true;
        for (MobProfileDocument.MobCondition condition : conditions) {
            if (condition == null) continue;
            String type = clean(condition.type);
            if ("distance".equals(type)) {
                double distance = Math.sqrt(Math.max(0.0D, npc.distanceToSqr(target)));
                if (distance < condition.min || distance > condition.max) return false;
            } else if ("self_health_below".equals(type)) {
                if (healthPercent(npc) > condition.percent) return false;
            } else if ("target_health_below".equals(type)) {
                if (healthPercent(target) > condition.percent) return false;
            } else if ("not_casting".equals(type)) {
                if (MagicProviderRegistry.isCasting(npc)) return false;
            } else if ("has_line_of_sight".equals(type)) {
                if (!hasLineOfSight(npc, target)) return false;
            } else if ("provider_available".equals(type)) {
                String providerId = condition.targetType == null || condition.targetType.isBlank()
                        ? profile.combat.magicProvider
                        : condition.targetType;
                if (!MagicProviderRegistry.isAvailable(providerId)) return false;
            }
        }
        return true;
    }

    /**
     * Runs the next step of an active chain combo. It returns true when it used the tick, either
     * waiting out the transition delay or starting a step. It returns false when no combo exists
     * or when the combo ends. Ending happens on an invalid target, when the flow is missing or no
     * longer chain_combo, when steps run out, or when a step fails under a non-skip policy.
     */
    private static boolean advanceCombo(LivingEntity npc, MobProfileDocument profile, int tick) {
        ComboSession combo = ACTIVE_COMBOS.get(npc);
        if (combo == null) return false;
        if (!isValidTarget(npc, combo.target)) {
            finishCombo(npc, null, tick);
            return false;
        }

        // The flow is looked up by id on every call because the profile is reloaded each tick.
        // Editing or removing the flow ends the combo.
        MobProfileDocument.PatternFlowPlan flow = findFlow(profile, combo.flowId);
        if (flow == null || !"chain_combo".equals(clean(flow.mode))) {
            finishCombo(npc, flow, tick);
            return false;
        }
        // Between steps the npc stands still and keeps facing the target until readyTick.
        if (tick < combo.readyTick) {
            stopMoving(npc);
            NpcSpellCaster.faceTarget(npc, combo.target);
            return true;
        }

        while (true) {
            // Looping lets the "skip" policy pass over several failing steps in one tick,
            // advancing nextStepIndex each time, until a step starts or none remain.
            int stepIndex = firstEnabledStepIndex(flow, combo.nextStepIndex);
            if (stepIndex < 0) {
                finishCombo(npc, flow, tick);
                return false;
            }
            MobProfileDocument.PatternStep step = flow.steps.get(stepIndex);
            MobProfileDocument.MobPattern pattern = profile.findPattern(step.patternId);
            // Continuing a combo ignores the pattern and step cooldowns and rechecks only trigger,
            // range, conditions and the step's chance. A chance roll that fails ends the combo
            // unless the policy is "skip".
            boolean stepReady = canContinueComboStep(npc, combo.target, profile, pattern)
                    && (step.chancePercent >= 100 || ThreadLocalRandom.current().nextInt(100) < step.chancePercent);
            if (!stepReady) {
                if ("skip".equals(clean(flow.comboFailurePolicy))) {
                    combo.nextStepIndex = stepIndex + 1;
                    continue;
                }
                finishCombo(npc, flow, tick);
                return false;
            }

            // startPatternSession reads this choice from LAST_PATTERN_CHOICE to update the combo's
            // step indices and write the step-key cooldown.
            PatternChoice choice = new PatternChoice(
                    pattern,
                    stepIndex,
                    managedStepKey(stepIndex, step),
                    Math.max(1, step.weight),
                    step.priority,
                    Math.max(0, step.cooldownTicks),
                    flow
            );
            LAST_PATTERN_CHOICE.put(npc, choice);
            startPatternSession(npc, combo.target, profile, pattern, tick);
            // Ticking at once fires the step's tick-0 events with no gap after the transition.
            tickActiveSession(npc, profile);
            return true;
        }
    }

    /**
     * Same checks as canStartPattern but without weight, pattern cooldown and pattern chance, so a
     * combo step can reuse a pattern that is still cooling down from an earlier step.
     */
    private static boolean canContinueComboStep(LivingEntity npc, LivingEntity target, MobProfileDocument profile, MobProfileDocument.MobPattern pattern) {
        if (pattern == null || !pattern.enabled || pattern.trigger == null) return false;
        String triggerType = clean(pattern.trigger.type);
        if (!"target_in_range".equals(triggerType) && !"always".equals(triggerType)) return false;
        if (pattern.range > 0.0D && !NpcSpellCaster.isInRange(npc, target, pattern.range)) return false;
        return passesConditions(npc, target, profile, pattern.conditions);
    }

    /**
     * Finds a flow in the profile's pattern manager by exact id. It returns null for a null id or
     * when no flow matches.
     */
    private static MobProfileDocument.PatternFlowPlan findFlow(MobProfileDocument profile, String flowId) {
        if (profile == null || profile.patternManager == null || profile.patternManager.flows == null || flowId == null) return null;
        for (MobProfileDocument.PatternFlowPlan flow : profile.patternManager.flows) {
            if (flow != null && flowId.equals(flow.id)) return flow;
        }
        return null;
    }

    /**
     * Ends the combo and pushes the global ready tick to at least now plus the flow's global
     * cooldown, never lowering it. Example: stored 250, tick 200, cooldown 30 keeps 250, while
     * cooldown 80 gives 280. A null flow adds no cooldown.
     */
    private static void finishCombo(LivingEntity npc, MobProfileDocument.PatternFlowPlan flow, int tick) {
        ACTIVE_COMBOS.remove(npc);
        int cooldown = flow == null ? 0 : Math.max(0, flow.globalCooldownTicks);
        int current = NEXT_GLOBAL_PATTERN_TICK.getOrDefault(npc, tick);
        NEXT_GLOBAL_PATTERN_TICK.put(npc, Math.max(current, tick + cooldown));
    }

    /**
     * Creates and registers the session and decides whether it holds position. It writes the
     * pattern cooldown, the step-key cooldown, the last id and the global ready tick, then stops
     * or faces as needed and starts the first hitbox animation. The remembered choice is used only
     * if it refers to this same pattern object, so a stale choice cannot attach combo state or
     * step cooldowns.
     */
    private static void startPatternSession(LivingEntity npc, LivingEntity target, MobProfileDocument profile, MobProfileDocument.MobPattern pattern, int tick) {
        PatternSession session = new PatternSession(pattern, target, tick);
        PatternChoice choice = LAST_PATTERN_CHOICE.get(npc);
        if (choice != null && choice.pattern == pattern && choice.flow != null && "chain_combo".equals(clean(choice.flow.mode))) {
            ComboSession combo = ACTIVE_COMBOS.get(npc);
            // A new ComboSession is created when none exists or when the step belongs to a
            // different flow. Otherwise the existing one is advanced.
            if (combo == null || !choice.flow.id.equals(combo.flowId)) {
                combo = new ComboSession(choice.flow.id, target);
                ACTIVE_COMBOS.put(npc, combo);
            }
            // currentStepIndex is used later to read the step's transition delay, and
            // nextStepIndex is where advanceCombo resumes. readyTick is replaced when the session
            // ends.
            combo.currentStepIndex = choice.index;
            combo.nextStepIndex = choice.index + 1;
            combo.readyTick = tick;
            session.combo = combo;
        }
        session.faceTarget = true;
        // hold, retreat and strafe hold position and approach lets the npc move. Any other policy
        // follows the profile's approachTarget, and a missing movement section means holding.
        String movementPolicy = clean(pattern.movementPolicy);
        if ("hold".equals(movementPolicy) || "retreat".equals(movementPolicy) || "strafe".equals(movementPolicy)) session.holdPosition = true;
        else if ("approach".equals(movementPolicy)) session.holdPosition = false;
        else session.holdPosition = profile.movement == null || !profile.movement.approachTarget;
        ACTIVE_SESSIONS.put(npc, session);
        // Cooldowns count from the start of the pattern. Example: tick 100, duration 20 and
        // cooldown 40 give 160. A duration of 0 or less counts as 1.
        NEXT_PATTERN_TICK.computeIfAbsent(npc, ignored -> new HashMap<>())
                .put(pattern.id, tick + Math.max(1, pattern.durationTicks) + Math.max(0, pattern.cooldownTicks));
        // Only flow-step choices have a key different from the pattern id. They get a second entry
        // that uses the step's own cooldown.
        if (choice != null && choice.pattern == pattern && !choice.key.equals(pattern.id)) {
            NEXT_PATTERN_TICK.computeIfAbsent(npc, ignored -> new HashMap<>())
                    .put(choice.key, tick + Math.max(1, pattern.durationTicks) + Math.max(0, choice.cooldownTicks));
        }
        LAST_PATTERN_ID.put(npc, pattern.id);
        // The global cooldown comes from the remembered choice's flow. With no choice it comes
        // from a freshly selected managed flow, and with no flow at all from profile.patternFlow.
        // Example: tick 100, duration 20 and global 10 give 130. This overwrites any earlier
        // value.
        MobProfileDocument.PatternFlowPlan flow = choice == null ? activeManagedFlow(npc, target, profile) : choice.flow;
        int globalCooldown = flow == null
                ? (profile.patternFlow == null ? 0 : Math.max(0, profile.patternFlow.globalCooldownTicks))
                : Math.max(0, flow.globalCooldownTicks);
        NEXT_GLOBAL_PATTERN_TICK.put(npc, tick + Math.max(1, pattern.durationTicks) + globalCooldown);
        if (session.holdPosition) stopMoving(npc);
        NpcSpellCaster.faceTarget(npc, target);
        // The first hitbox action's animation starts with the pattern and is recorded, so the
        // hitbox action skips replaying it when its event fires.
        startPatternHitboxAnimation(npc, profile, session);
    }

    /**
     * Advances the running session by one tick and returns true while it continues. An invalid
     * session is dropped and its combo finished with cooldown. Events run before the duration
     * check, so an event timed exactly at the duration still fires on the final tick. On
     * completion the combo's readyTick becomes now plus the current step's transition delay. With
     * a delay of 0 the next step can start on this same tick.
     */
    private static boolean tickActiveSession(LivingEntity npc, MobProfileDocument profile) {
        PatternSession session = ACTIVE_SESSIONS.get(npc);
        if (session == null) return false;
        if (!session.isValid(npc)) {
            ACTIVE_SESSIONS.remove(npc);
            if (session.combo != null) finishCombo(npc, findFlow(profile, session.combo.flowId), npc.tickCount);
            return false;
        }

        int elapsed = Math.max(0, npc.tickCount - session.startTick);
        if (session.holdPosition) stopMoving(npc);
        if (session.faceTarget && isValidTarget(npc, session.target)) NpcSpellCaster.faceTarget(npc, session.target);
        executeDueEvents(npc, profile, session, elapsed);
        // A session whose duration is 0 or less ends on its first tick, after its tick-0 events.
        if (elapsed >= session.pattern.durationTicks) {
            ACTIVE_SESSIONS.remove(npc);
            if (session.combo != null) {
                MobProfileDocument.PatternFlowPlan flow = findFlow(profile, session.combo.flowId);
                int delay = 0;
                if (flow != null && flow.steps != null && session.combo.currentStepIndex >= 0 && session.combo.currentStepIndex < flow.steps.size()) {
                    MobProfileDocument.PatternStep step = flow.steps.get(session.combo.currentStepIndex);
                    delay = step == null ? 0 : Math.max(0, step.transitionDelayTicks);
                }
                session.combo.readyTick = npc.tickCount + delay;
            }
            return false;
        }
        return true;
    }

    /**
     * One-shot events fire once when elapsed reaches timeTicks, tracked by event id. Because of
     * the >= test, a late tick still fires them, and events sharing an id fire only once.
     * Repeating events fire at timeTicks plus whole multiples of the interval, up to timeTicks
     * plus the repeat duration inclusive. Example: time 10, every 5, duration 12 fire at 10, 15
     * and 20. A missed exact tick is not made up.
     */
    private static void executeDueEvents(LivingEntity npc, MobProfileDocument profile, PatternSession session, int elapsed) {
        if (session.pattern.events == null) return;
        for (MobProfileDocument.MobEvent event : session.pattern.events) {
            if (event == null) continue;
            if (event.repeatEveryTicks > 0 && event.repeatDurationTicks > 0) {
                int endTick = event.timeTicks + event.repeatDurationTicks;
                if (elapsed < event.timeTicks || elapsed > endTick) continue;
                if ((elapsed - event.timeTicks) % event.repeatEveryTicks != 0) continue;
                String key = event.id + "@" + elapsed;
                if (!session.executedEvents.add(key)) continue;
                executeEvent(npc, profile, session, event);
            } else if (elapsed >= event.timeTicks && session.executedEvents.add(event.id)) {
                executeEvent(npc, profile, session, event);
            }
        }
    }

    /**
     * Resolves the event's target and runs its actions in order. Events targeting owner or self
     * run even without a valid enemy. All other events are skipped when their target is invalid.
     */
    private static void executeEvent(LivingEntity npc, MobProfileDocument profile, PatternSession session, MobProfileDocument.MobEvent event) {
        LivingEntity target = resolveEventTarget(npc, session, event);
        String targetPolicy = clean(event.targetPolicy);
        boolean selfAction = "owner".equals(targetPolicy) || "self".equals(targetPolicy);
        if (!selfAction && !isValidTarget(npc, target)) return;
        for (MobProfileDocument.MobAction action : event.actions) {
            executeAction(npc, target, profile, session, action);
        }
    }

    /**
     * owner and self resolve to the npc. rescan prefers the mob's current target when it is valid.
     * Every other case uses the session's target.
     */
    private static LivingEntity resolveEventTarget(LivingEntity npc, PatternSession session, MobProfileDocument.MobEvent event) {
        String policy = event == null ? "" : clean(event.targetPolicy);
        if ("owner".equals(policy) || "self".equals(policy)) return npc;
        if ("rescan".equals(policy)) {
            LivingEntity rescanned = currentTarget(npc);
            if (isValidTarget(npc, rescanned)) return rescanned;
        }
        return session.target;
    }

    /**
     * Dispatches one action by type. Built-in types are handled here and every other type goes to
     * MobActionRegistry with a context built from the current tick. face_target and hold_position
     * also set session flags, so every later tick of the session keeps facing or holding.
     */
    private static void executeAction(LivingEntity npc, LivingEntity target, MobProfileDocument profile, PatternSession session, MobProfileDocument.MobAction action) {
        if (action == null) return;
        String type = clean(action.type);
        if ("drm:face_target".equals(type)) {
            session.faceTarget = true;
            if (isValidTarget(npc, target)) NpcSpellCaster.faceTarget(npc, target);
        } else if ("drm:hold_position".equals(type)) {
            session.holdPosition = true;
            stopMoving(npc);
        } else if ("drm:basic_attack".equals(type)) {
            basicAttackAction(npc, target, profile, session, action);
        } else if ("drm:hitbox_attack".equals(type)) {
            hitboxAttackAction(npc, target, profile, session, action);
        } else if ("irons_spellbooks:cast_spell".equals(type)) {
            castIronsSpellAction(npc, target, profile, session.pattern, action);
        } else {
            MobActionRegistry.execute(new MobActionContext(npc, target, profile, session == null ? null : session.pattern, npc.tickCount), action);
        }
    }

    /**
     * Plays the attack animation unless it matches the one already started for this pattern, then
     * builds a hitbox spec. A hitbox named by the hitboxId param supplies all geometry and
     * effects, with damage scaled by damageMultiplier. Example: 6 × 1.5 gives 9, and negative
     * results become 0. Without a match every field comes from the action params and their
     * defaults. Sweep steps are clamped to 2–12 in both cases.
     */
    private static void hitboxAttackAction(LivingEntity npc, LivingEntity target, MobProfileDocument profile, PatternSession session, MobProfileDocument.MobAction action) {
        String animation = attackAnimation(profile, session, action);
        if (session == null || !animation.equals(session.patternAttackAnimation)) {
            playAttackAnimationOnce(npc, profile, session, action);
        }

        MobProfileDocument.HitboxDefinition hitbox = profile == null
                ? null
                : profile.findHitbox(paramString(action, "hitboxId", ""));
        if (hitbox != null) {
            MobHitboxExecutor.HitboxSpec spec = new MobHitboxExecutor.HitboxSpec();
            spec.shapeType = hitboxShape(hitbox.shape);
            spec.damage = Math.max(0.0D, hitbox.attackDamage * paramDouble(action, "damageMultiplier", 1.0D));
            spec.radius = hitbox.radius;
            spec.width = hitbox.width;
            spec.height = hitbox.height;
            spec.depth = hitbox.depth;
            spec.thickness = hitbox.thickness;
            spec.rotationYawDegrees = hitbox.yaw;
            spec.rotationPitchDegrees = hitbox.pitch;
            spec.offsetX = hitbox.offsetX;
            spec.offsetY = hitbox.offsetY;
            spec.offsetZ = hitbox.offsetZ;
            spec.timeTicks = paramInt(action, "debugDurationTicks", 12);
            spec.steps = Math.max(2, Math.min(12, hitbox.sweepSteps));
            spec.arcStartH = hitbox.arcStartH;
            spec.arcStartV = hitbox.arcStartV;
            spec.arcEndH = hitbox.arcEndH;
            spec.arcEndV = hitbox.arcEndV;
            spec.lockedOnly = paramBoolean(action, "lockedOnly", false);
            spec.points = hitboxPoints(hitbox.points);
            spec.effectId = hitbox.effectId;
            spec.effectAmplifier = hitbox.effectAmplifier;
            spec.effectDurationTicks = hitbox.effectDurationTicks;
            spec.effectShowParticles = hitbox.effectShowParticles;
            spec.effectAmbient = hitbox.effectAmbient;
            executeRuntimeHitbox(npc, target, spec);
            return;
        }

        MobHitboxExecutor.HitboxSpec spec = new MobHitboxExecutor.HitboxSpec();
        spec.shapeType = hitboxShape(paramString(action, "shapeType", "box"));
        spec.damage = paramDouble(action, "damage", 4.0D);
        spec.radius = paramDouble(action, "radius", spec.radius);
        spec.width = paramDouble(action, "width", spec.width);
        spec.height = paramDouble(action, "height", spec.height);
        spec.depth = paramDouble(action, "depth", spec.depth);
        // The default thickness comes from the radius resolved just above. Example: radius 2 gives
        // 0.7, and any radius below about 0.71 gives the 0.25 minimum.
        spec.thickness = paramDouble(action, "thickness", Math.max(0.25D, spec.radius * 0.35D));
        spec.rotationYawDegrees = paramDouble(action, "rotationYaw", 0.0D);
        spec.rotationPitchDegrees = paramDouble(action, "rotationPitch", 0.0D);
        spec.offsetX = paramDouble(action, "offsetX", 0.0D);
        spec.offsetY = paramDouble(action, "offsetY", 0.0D);
        spec.offsetZ = paramDouble(action, "offsetZ", 1.0D);
        spec.timeTicks = paramInt(action, "debugDurationTicks", 12);
        spec.steps = Math.max(2, Math.min(12, paramInt(action, "steps", 6)));
        spec.arcStartH = paramDouble(action, "arcStartH", 90.0D);
        spec.arcStartV = paramDouble(action, "arcStartV", 20.0D);
        spec.arcEndH = paramDouble(action, "arcEndH", -90.0D);
        spec.arcEndV = paramDouble(action, "arcEndV", -20.0D);
        spec.lockedOnly = paramBoolean(action, "lockedOnly", false);
        spec.points = hitboxPoints(action == null || action.params == null ? null : action.params.get("points"));
        // The effect id is read from "effectId", then "effect", then blank.
        spec.effectId = paramString(action, "effectId", paramString(action, "effect", ""));
        spec.effectAmplifier = paramInt(action, "effectAmplifier", 0);
        spec.effectDurationTicks = paramInt(action, "effectDurationTicks", 100);
        spec.effectShowParticles = paramBoolean(action, "effectShowParticles", true);
        spec.effectAmbient = paramBoolean(action, "effectAmbient", false);
        executeRuntimeHitbox(npc, target, spec);
    }

    /**
     * Called as a pattern starts. It plays the first hitbox action's animation, chosen in event
     * and action list order regardless of when that event is due, and stores the resulting id on
     * the session.
     */
    private static void startPatternHitboxAnimation(LivingEntity npc, MobProfileDocument profile, PatternSession session) {
        MobProfileDocument.MobAction action = firstHitboxAction(session == null ? null : session.pattern);
        if (action == null) return;
        session.patternAttackAnimation = playAttackAnimationOnce(npc, profile, session, action);
    }

    private static MobProfileDocument.MobAction firstHitboxAction(MobProfileDocument.MobPattern pattern) {
        if (pattern == null || pattern.events == null) return null;
        for (MobProfileDocument.MobEvent event : pattern.events) {
            if (event == null || event.actions == null) continue;
            for (MobProfileDocument.MobAction action : event.actions) {
                if (action != null && "drm:hitbox_attack".equals(clean(action.type))) return action;
            }
        }
        return null;
    }

    /**
     * Plays an attack animation and returns its id string, or blank when nothing played. A repeat
     * of the same id is suppressed until the lock from its last play expires. Humanoid animations
     * go through the BetterCombat bridge. Otherwise a blank clip plays a behavior through
     * NpcModelApi, while a named clip plays only on models whose settings use GeckoLib. The
     * suppression window is set only when something actually played.
     */
    private static String playAttackAnimationOnce(LivingEntity npc, MobProfileDocument profile, PatternSession session, MobProfileDocument.MobAction action) {
        if (npc == null || profile == null) return "";
        String animation = attackAnimation(profile, session, action);
        if (animation.isBlank()) return "";
        int tick = npc.tickCount;
        if (session != null && animation.equals(session.lastAttackAnimation) && tick < session.nextAttackAnimationTick) {
            return animation;
        }
        int lockTicks = attackAnimationLockTicks(session, action);
        boolean played;
        if (isHumanoidAnimation(action)) {
            played = BetterCombatNpcAnimationBridge.play(npc,
                    paramString(action, "humanoidAnimation", "bettercombat:one_handed_slash_horizontal_right"),
                    lockTicks,
                    (float) paramDouble(action, "animationSpeed", 1.0D),
                    paramInt(action, "animationFadeTicks", 2));
            if (played && session != null) {
                session.lastAttackAnimation = animation;
                session.nextAttackAnimationTick = tick + lockTicks;
            }
            return played ? animation : "";
        }
        String directClip = attackAnimationClip(session, action);
        played = directClip.isBlank()
                ? NpcModelApi.playBehavior(npc, attackAnimationBehavior(action), lockTicks)
                : NpcModelSettingsStore.loadExplicit(npc).usesGeckoLib()
                && NpcModelApi.playAnimation(npc, "geckolib", directClip, 1.0D, lockTicks);
        if (played && session != null) {
            session.lastAttackAnimation = animation;
            session.nextAttackAnimationTick = tick + lockTicks;
            return animation;
        }
        return "";
    }

    /**
     * Builds the id used to compare animations: "humanoid:" plus the animation id, "clip:" plus
     * the clip, or the bare behavior name. Example: no params and a blank pattern animation give
     * "attack".
     */
    private static String attackAnimation(MobProfileDocument profile, PatternSession session, MobProfileDocument.MobAction action) {
        if (isHumanoidAnimation(action)) {
            return "humanoid:" + clean(paramString(action, "humanoidAnimation", "bettercombat:one_handed_slash_horizontal_right"));
        }
        String clip = attackAnimationClip(session, action);
        return clip.isBlank() ? attackAnimationBehavior(action) : "clip:" + clip;
    }

    private static boolean isHumanoidAnimation(MobProfileDocument.MobAction action) {
        // The source param defaults to "drm"; only the exact value "bettercombat" selects the
        // humanoid path.
        return "bettercombat".equals(clean(paramString(action, "animationSource", "drm")));
    }

    private static String attackAnimationBehavior(MobProfileDocument.MobAction action) {
        return clean(paramString(action, "animationBehavior", "attack"));
    }

    /**
     * The action's "animation" param wins, otherwise the pattern's animation. Blank means no
     * direct clip.
     */
    private static String attackAnimationClip(PatternSession session, MobProfileDocument.MobAction action) {
        String fallback = session == null || session.pattern == null ? "" : clean(session.pattern.animation);
        return clean(paramString(action, "animation", fallback));
    }

    /**
     * The lock defaults to the pattern duration clamped to 8–80, or 20 without a pattern.
     * Examples: duration 100 gives 80 and duration 5 gives 8. An explicit animationLockTicks value
     * is floored at 1.
     */
    private static int attackAnimationLockTicks(PatternSession session, MobProfileDocument.MobAction action) {
        int patternDuration = session == null || session.pattern == null ? 20 : Math.max(1, session.pattern.durationTicks);
        int fallback = Math.max(8, Math.min(80, patternDuration));
        return Math.max(1, paramInt(action, "animationLockTicks", fallback));
    }

    private static void executeRuntimeHitbox(LivingEntity npc, LivingEntity target, MobHitboxExecutor.HitboxSpec spec) {
        MobHitboxExecutor.executeHitbox(npc, target, spec);
        // The debug display time is clamped to 8–30 ticks on its own and does not affect the hit
        // itself.
        int debugTicks = Math.max(8, Math.min(30, spec == null ? 12 : spec.timeTicks));
        CnpcIronsNetwork.sendHitboxDebug(npc, spec, debugTicks);
    }

    /**
     * Only the listed names pass through; anything else, including blank or differently cased
     * names, becomes "box".
     */
    private static String hitboxShape(String value) {
        String clean = clean(value);
        if ("capsule".equals(clean) || "sphere".equals(clean) || "cylinder".equals(clean)
                || "sweep".equals(clean) || "polygon".equals(clean)) return clean;
        return "box";
    }

    /**
     * Copies definition points, skipping nulls and keeping at most 12.
     */
    private static List<MobHitboxExecutor.HitPoint> hitboxPoints(List<MobProfileDocument.Vec3Def> source) {
        List<MobHitboxExecutor.HitPoint> points = new ArrayList<>();
        if (source == null) return points;
        for (MobProfileDocument.Vec3Def point : source) {
            if (point == null) continue;
            if (points.size() >= 12) break;
            points.add(new MobHitboxExecutor.HitPoint(point.x, point.y, point.z));
        }
        return points;
    }

    /**
     * Accepts any Iterable of entries. Each entry may be a map with x, y, z or a list of at least
     * three numbers; other entries are skipped, and at most 12 are kept.
     */
    private static List<MobHitboxExecutor.HitPoint> hitboxPoints(Object value) {
        List<MobHitboxExecutor.HitPoint> points = new ArrayList<>();
        if (!(value instanceof Iterable<?>)) return points;
        for (Object entry : (Iterable<?>) value) {
            MobHitboxExecutor.HitPoint point = hitboxPoint(entry);
            if (point == null) continue;
            if (points.size() >= 12) break;
            points.add(point);
        }
        return points;
    }

    @SuppressWarnings("unchecked")
    private static MobHitboxExecutor.HitPoint hitboxPoint(Object value) {
        if (value instanceof Map<?, ?>) {
            Map<Object, Object> map = (Map<Object, Object>) value;
            return new MobHitboxExecutor.HitPoint(numberValue(map.get("x"), 0.0D), numberValue(map.get("y"), 0.0D), numberValue(map.get("z"), 0.0D));
        }
        if (value instanceof List<?> list && list.size() >= 3) {
            return new MobHitboxExecutor.HitPoint(numberValue(list.get(0), 0.0D), numberValue(list.get(1), 0.0D), numberValue(list.get(2), 0.0D));
        }
        return null;
    }

    /**
     * Numbers convert directly and text is parsed after trimming. Null or unparsable values give
     * the fallback.
     */
    private static double numberValue(Object value, double fallback) {
        if (value instanceof Number number) return number.doubleValue();
        if (value == null) return fallback;
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Deals direct damage to a target in range. The range defaults to the pattern range (at least
     * 1), or 3 without a pattern, and an explicit range of 0 or less skips the range check. Damage
     * of 0 or less, or no obtainable damage source, does nothing and plays no animation. Knockback
     * applies only when hurt reports success. Exceptions are logged by class name only.
     */
    private static void basicAttackAction(LivingEntity npc, LivingEntity target, MobProfileDocument profile, PatternSession session, MobProfileDocument.MobAction action) {
        if (!isValidTarget(npc, target)) return;
        double range = paramDouble(action, "range", session != null && session.pattern != null ? Math.max(1.0D, session.pattern.range) : 3.0D);
        if (range > 0.0D && !NpcSpellCaster.isInRange(npc, target, range)) return;
        DamageSource source = mobAttackDamageSource(npc);
        if (source == null) return;
        float damage = (float) Math.max(0.0D, paramDouble(action, "damage", 4.0D));
        if (damage <= 0.0F) return;
        playAttackAnimationOnce(npc, profile, session, action);
        try {
            if (target.hurt(source, damage)) {
                double knockback = Math.max(0.0D, paramDouble(action, "knockback", 0.0D));
                if (knockback > 0.0D) applyKnockback(npc, target, knockback);
            }
        } catch (Throwable throwable) {
            CnpcIronsSpellBridgeMod.log("mob pattern basic attack failed: " + throwable.getClass().getSimpleName());
        }
    }

    /**
     * Gets the entity's damage sources reflectively and asks for a mob-attack source, trying a
     * LivingEntity parameter and then an Entity parameter. It returns null on any failure, which
     * makes the basic attack do nothing.
     */
    private static DamageSource mobAttackDamageSource(LivingEntity npc) {
        if (npc == null) return null;
        try {
            Object sources = callNoArg(npc, "damageSources");
            if (sources == null) sources = callNoArg(npc, "damageSources");
            if (sources == null) return null;
            for (String name : List.of("mobAttack", "mobAttack")) {
                Object value = invokeDamageSourceFactory(sources, name, LivingEntity.class, npc);
                if (value == null) value = invokeDamageSourceFactory(sources, name, Entity.class, npc);
                if (value instanceof DamageSource source) return source;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Looks up a public method by name and parameter type and invokes it. Any failure returns
     * null.
     */
    private static Object invokeDamageSourceFactory(Object sources, String name, Class<?> argumentType, Entity npc) {
        try {
            Method method = sources.getClass().getMethod(name, argumentType);
            method.setAccessible(true);
            return method.invoke(sources, npc);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * dx and dz point from the target toward the npc and are passed to the target's public
     * knockback(strength, x, z). Failures are swallowed and no knockback happens.
     */
    private static void applyKnockback(LivingEntity npc, LivingEntity target, double strength) {
        double dx = npc.getX() - target.getX();
        double dz = npc.getZ() - target.getZ();
        for (String name : List.of("knockback", "knockback")) {
            try {
                Method method = target.getClass().getMethod(name, double.class, double.class, double.class);
                method.setAccessible(true);
                method.invoke(target, strength, dx, dz);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Casts an Iron's Spellbooks spell for this action. The primary spell config is filled from
     * the action params, falling back to its own values or the pattern's cooldown and range. A
     * throwaway profile containing only this spell and no patterns is then handed to the provider
     * registry. Chance is set to 100 so the cast is not rolled again. Nothing happens without a
     * valid target or an available provider.
     */
    private static void castIronsSpellAction(LivingEntity npc, LivingEntity target, MobProfileDocument profile, MobProfileDocument.MobPattern pattern, MobProfileDocument.MobAction action) {
        if (!isValidTarget(npc, target) || !MagicProviderRegistry.isAvailable("irons_spellbooks")) return;
        NpcSpellConfig config = profile.primarySpellConfig();
        config.enabled = true;
        config.autoCastInRange = true;
        config.spellId = paramString(action, "spellId", config.spellId);
        config.level = paramInt(action, "level", config.level);
        config.windupTicks = paramInt(action, "windupTicks", config.windupTicks);
        config.cooldownTicks = paramInt(action, "cooldownTicks", pattern.cooldownTicks);
        config.chancePercent = 100;
        config.range = paramDouble(action, "range", pattern.range > 0.0D ? pattern.range : config.range);
        config.showCastingAnimation = paramBoolean(action, "showCastingAnimation", config.showCastingAnimation);
        config.approachTarget = profile.movement != null && profile.movement.approachTarget;
        config.fallbackVanillaAttack = profile.combat == null || profile.combat.basicAttackEnabled;
        config.clamp();
        MobProfileDocument actionProfile = MobProfileDocument.empty();
        actionProfile.enabled = true;
        actionProfile.combat.magicAutoCastEnabled = true;
        actionProfile.combat.magicProvider = "irons_spellbooks";
        actionProfile.combat.basicAttackEnabled = config.fallbackVanillaAttack;
        actionProfile.targeting.scanRange = config.range;
        actionProfile.movement.approachTarget = config.approachTarget;
        actionProfile.ironsSpell = config;
        actionProfile.patterns = new ArrayList<>();
        actionProfile.clamp();
        MagicProviderRegistry.castPrimarySpell(npc, target, actionProfile, false);
    }

    /**
     * Keeps the mob's current target if it passes the filters, with no field-of-view check.
     * Otherwise, when scanWhenNoTarget is set, it scans nearby. A scanned target is assigned to
     * the mob only if it has none, and it is returned even if that assignment fails.
     */
    private static LivingEntity findTarget(LivingEntity npc, MobProfileDocument profile) {
        LivingEntity target = currentTarget(npc);
        if (isTargetAllowed(npc, target, profile, false)) return target;
        if (profile == null || profile.targeting == null || !profile.targeting.scanWhenNoTarget) return null;
        LivingEntity scanned = scanNearestTarget(npc, profile);
        if (scanned != null && npc instanceof Mob mob && mob.getTarget() == null) {
            try {
                mob.setTarget(scanned);
            } catch (Throwable ignored) {
            }
        }
        return scanned;
    }

    private static LivingEntity currentTarget(LivingEntity npc) {
        if (npc instanceof Mob mob) return mob.getTarget();
        return null;
    }

    /**
     * Searches a cube around the npc whose half-size is the scan range clamped to 1–128; example:
     * 200 gives 128. Candidates that pass the filters, including the field-of-view check, are
     * ordered by priority (0 first) and then by squared distance, and the first is returned.
     */
    private static LivingEntity scanNearestTarget(LivingEntity npc, MobProfileDocument profile) {
        Level level = npc.level();
        if (level == null) return null;
        double range = profile == null || profile.targeting == null ? 1.0D : profile.targeting.scanRange;
        double cleanRange = Math.max(1.0D, Math.min(128.0D, range));
        AABB searchBox = new AABB(npc.getX() - cleanRange, npc.getY() - cleanRange, npc.getZ() - cleanRange,
                npc.getX() + cleanRange, npc.getY() + cleanRange, npc.getZ() + cleanRange);

        List<LivingEntity> candidates = scanLivingEntities(level, npc, searchBox);
        return candidates.stream()
                .filter(candidate -> isTargetAllowed(npc, candidate, profile, true))
                .min(Comparator
                        .<LivingEntity>comparingInt(candidate -> targetPriority(npc, candidate, profile))
                        .thenComparingDouble(npc::distanceToSqr))
                .orElse(null);
    }

    /**
     * Calls the level's public getEntities(Entity, AABB, Predicate) reflectively with the npc as
     * the excluded entity, then keeps only living entities. A missing method returns an empty
     * list. Any other failure is logged and also returns empty.
     */
    private static List<LivingEntity> scanLivingEntities(Level level, LivingEntity npc, AABB searchBox) {
        if (level == null || npc == null || searchBox == null) return Collections.emptyList();
        Predicate<Object> livingOnly = candidate -> candidate instanceof LivingEntity;
        for (String methodName : List.of("getEntities", "getEntities")) {
            try {
                Method method = level.getClass().getMethod(methodName, Entity.class, AABB.class, Predicate.class);
                Object result = method.invoke(level, npc, searchBox, livingOnly);
                if (result instanceof List<?> list) {
                    return list.stream().filter(LivingEntity.class::isInstance).map(LivingEntity.class::cast).toList();
                }
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable throwable) {
                CnpcIronsSpellBridgeMod.log("mob profile target scan failed: " + throwable.getClass().getSimpleName());
                return Collections.emptyList();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Without configured selectors, enemies are players not in creative or spectator mode, and
     * Monsters that are not supported NPCs. A player whose mode cannot be read counts as an enemy.
     */
    private static boolean isDefaultEnemyCandidate(LivingEntity entity) {
        if (entity instanceof Player player) {
            try {
                return !isCreativeMode(player) && !player.isSpectator();
            } catch (Throwable ignored) {
                return true;
            }
        }
        return entity instanceof Monster && !CnpcIronsSpellBridgeMod.isSupportedNpc(entity);
    }

    /**
     * Layered target filter. It rejects invalid targets and creative or spectator players, then
     * checks range (128 without a targeting section, none when scanRange is 0 or less), line of
     * sight if required, field of view on scans only, and exclude tags. Between two supported
     * NPCs, same-faction targets are allowed only with attackSameFaction and an include tag;
     * otherwise faction hostility or a selector match decides. All other targets follow configured
     * selectors, or else the default enemy rule.
     */
    private static boolean isTargetAllowed(LivingEntity npc, LivingEntity target, MobProfileDocument profile, boolean visualScan) {
        if (!isValidTarget(npc, target)) return false;
        if (target instanceof Player player && isCreativeOrSpectator(player)) return false;

        MobProfileDocument.Targeting targeting = profile == null ? null : profile.targeting;
        double range = targeting == null ? 128.0D : targeting.scanRange;
        if (range > 0.0D && !NpcSpellCaster.isInRange(npc, target, range)) return false;
        if (targeting != null && targeting.lineOfSight && !hasLineOfSight(npc, target)) return false;
        if (visualScan && targeting != null && !isTargetInsideAwarenessFov(npc, target, targeting.awarenessFovDegrees)) return false;
        if (targeting != null && hasAnyEntityTag(target, targeting.targetExcludeTags)) return false;

        boolean selectorConfigured = hasConfiguredTargetSelectors(targeting);
        boolean selectorMatches = matchesConfiguredTargetSelector(target, targeting);
        boolean bothCustomNpcs = CnpcIronsSpellBridgeMod.isSupportedNpc(npc) && CnpcIronsSpellBridgeMod.isSupportedNpc(target);
        if (bothCustomNpcs) {
            if (isSameCustomNpcFaction(npc, target)) {
                return targeting != null
                        && targeting.targetTagsAttackSameFaction
                        && hasAnyEntityTag(target, targeting.targetIncludeTags);
            }
            return isCustomNpcFactionHostile(npc, target) || selectorMatches;
        }
        return selectorConfigured ? selectorMatches : isDefaultEnemyCandidate(target);
    }

    /**
     * Selectors count as configured when entity ids are listed, or when tag rules are enabled with
     * include tags.
     */
    private static boolean hasConfiguredTargetSelectors(MobProfileDocument.Targeting targeting) {
        return targeting != null
                && ((targeting.targetEntityIds != null && !targeting.targetEntityIds.isEmpty())
                || (targeting.targetTagRulesEnabled && targeting.targetIncludeTags != null && !targeting.targetIncludeTags.isEmpty()));
    }

    /**
     * Matches the entity's registry key string, such as "minecraft:zombie", against the id list,
     * then the include tags when tag rules are enabled.
     */
    private static boolean matchesConfiguredTargetSelector(LivingEntity target, MobProfileDocument.Targeting targeting) {
        if (target == null || targeting == null) return false;
        String entityId = entityTypeId(target);
        if (entityId != null && targeting.targetEntityIds != null && targeting.targetEntityIds.contains(entityId)) return true;
        return targeting.targetTagRulesEnabled
                && targeting.targetIncludeTags != null
                && !targeting.targetIncludeTags.isEmpty()
                && hasAnyEntityTag(target, targeting.targetIncludeTags);
    }

    /**
     * Same-faction targets that carry an include tag get priority 0, so the scan sorts them before
     * every other candidate.
     */
    private static int targetPriority(LivingEntity npc, LivingEntity target, MobProfileDocument profile) {
        MobProfileDocument.Targeting targeting = profile == null ? null : profile.targeting;
        return targeting != null
                && targeting.targetTagsAttackSameFaction
                && isSameCustomNpcFaction(npc, target)
                && hasAnyEntityTag(target, targeting.targetIncludeTags) ? 0 : 1;
    }

    /**
     * Requires both entities present, distinct and in the same level object, both alive, and the
     * target not removed.
     */
    private static boolean isValidTarget(LivingEntity npc, LivingEntity target) {
        return npc != null
                && target != null
                && target != npc
                && npc.level() == target.level()
                && npc.isAlive()
                && target.isAlive()
                && !target.isRemoved();
    }

    /**
     * Reads the abilities field "instabuild" reflectively. Only if that field is missing does it
     * read "invulnerable". The first field found decides on its own, and other reflection failures
     * give false.
     */
    private static boolean isCreativeMode(Player player) {
        if (player == null) return false;
        Object abilities = player.getAbilities();
        if (abilities == null) return false;
        for (String fieldName : List.of("instabuild", "invulnerable")) {
            try {
                Field field = abilities.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.getBoolean(abilities);
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * A failing spectator check falls through to the creative check.
     */
    private static boolean isCreativeOrSpectator(Player player) {
        if (player == null) return false;
        try {
            if (player.isSpectator()) return true;
        } catch (Throwable ignored) {
        }
        return isCreativeMode(player);
    }

    /**
     * Compares the angle between the npc's look vector and the direction to the target's position
     * with half the field of view. Example: with 120 degrees, a target 50 degrees off is inside
     * and one 70 degrees off is outside. Values of 359 or more accept every direction. A failure
     * also accepts.
     */
    private static boolean isTargetInsideAwarenessFov(LivingEntity npc, LivingEntity target, double fovDegrees) {
        if (npc == null || target == null) return false;
        double cleanFov = Math.max(1.0D, Math.min(360.0D, fovDegrees));
        if (cleanFov >= 359.0D) return true;
        try {
            Vec3 look = npc.getLookAngle().normalize();
            Vec3 toTarget = target.position().subtract(npc.position()).normalize();
            double dot = Math.max(-1.0D, Math.min(1.0D, look.dot(toTarget)));
            double angle = Math.toDegrees(Math.acos(dot));
            return angle <= cleanFov * 0.5D;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Desired tags are trimmed and matched exactly, case included, against the entity's tag set.
     * An empty or null list never matches.
     */
    private static boolean hasAnyEntityTag(Entity entity, List<String> desiredTags) {
        if (entity == null || desiredTags == null || desiredTags.isEmpty()) return false;
        Set<String> tags = entityTags(entity);
        if (tags.isEmpty()) return false;
        for (String desired : desiredTags) {
            String clean = desired == null ? "" : desired.trim();
            if (!clean.isBlank() && tags.contains(clean)) return true;
        }
        return false;
    }

    /**
     * Fetches the entity's tags through getTags and keeps non-blank strings. A non-Set result
     * gives an empty set.
     */
    private static Set<String> entityTags(Entity entity) {
        if (entity == null) return Set.of();
        Object value = callNoArg(entity, "getTags");
        if (!(value instanceof Set<?>)) value = callNoArg(entity, "getTags");
        if (!(value instanceof Set<?> rawTags)) return Set.of();
        Set<String> tags = new LinkedHashSet<>();
        for (Object rawTag : rawTags) {
            if (rawTag instanceof String tag && !tag.isBlank()) tags.add(tag);
        }
        return tags;
    }

    /**
     * Two supported NPCs share a faction when their faction keys are non-blank and equal.
     */
    private static boolean isSameCustomNpcFaction(LivingEntity first, LivingEntity second) {
        if (!CnpcIronsSpellBridgeMod.isSupportedNpc(first) || !CnpcIronsSpellBridgeMod.isSupportedNpc(second)) return false;
        Object firstFaction = customNpcFaction(first);
        Object secondFaction = customNpcFaction(second);
        String firstKey = factionKey(firstFaction);
        String secondKey = factionKey(secondFaction);
        return !firstKey.isBlank() && firstKey.equals(secondKey);
    }

    /**
     * Returns true when either entity is not a supported NPC. Otherwise it asks the npc's faction
     * about the target's faction id through hostileToFaction, then hasHostile, then
     * isAggressiveToNpc, and uses the first Boolean answer. Without any answer it checks whether
     * an attackFactions collection holds the id. A missing faction or unreadable id gives false.
     */
    private static boolean isCustomNpcFactionHostile(LivingEntity npc, LivingEntity target) {
        if (!CnpcIronsSpellBridgeMod.isSupportedNpc(npc) || !CnpcIronsSpellBridgeMod.isSupportedNpc(target)) return true;
        Object npcFaction = customNpcFaction(npc);
        Object targetFaction = customNpcFaction(target);
        int targetFactionId = factionId(targetFaction, Integer.MIN_VALUE);
        if (npcFaction == null || targetFactionId == Integer.MIN_VALUE) return false;

        Object hostile = callOneArg(npcFaction, "hostileToFaction", targetFactionId);
        if (hostile instanceof Boolean hostileResult) return hostileResult;
        hostile = callOneArg(npcFaction, "hasHostile", targetFactionId);
        if (hostile instanceof Boolean hasHostileResult) return hasHostileResult;
        hostile = callOneArg(npcFaction, "isAggressiveToNpc", target);
        if (hostile instanceof Boolean aggressiveResult) return aggressiveResult;

        Object attackFactions = reflectedFieldValue(npcFaction, "attackFactions");
        return attackFactions instanceof Collection<?> values && values.contains(targetFactionId);
    }

    /**
     * Uses getFaction(), then a field named faction.
     */
    private static Object customNpcFaction(LivingEntity entity) {
        Object faction = callNoArg(entity, "getFaction");
        if (faction != null) return faction;
        return reflectedFieldValue(entity, "faction");
    }

    /**
     * Tries getId, getID and the fields id and factionId in turn, and converts the first non-null
     * value with intValue.
     */
    private static int factionId(Object faction, int fallback) {
        if (faction == null) return fallback;
        Object id = callNoArg(faction, "getId");
        if (id == null) id = callNoArg(faction, "getID");
        if (id == null) id = reflectedFieldValue(faction, "id");
        if (id == null) id = reflectedFieldValue(faction, "factionId");
        return intValue(id, fallback);
    }

    /**
     * Builds "class name:id", or "class name:name" when no id is found. Including the class keeps
     * equal ids from different faction types apart. It returns blank when neither an id nor a name
     * exists.
     */
    private static String factionKey(Object faction) {
        if (faction == null) return "";
        Object id = callNoArg(faction, "getId");
        if (id == null) id = callNoArg(faction, "getID");
        if (id == null) id = reflectedFieldValue(faction, "id");
        if (id == null) id = reflectedFieldValue(faction, "factionId");
        if (id != null && !String.valueOf(id).isBlank()) return faction.getClass().getName() + ":" + id;
        Object name = callNoArg(faction, "getName");
        if (name == null) name = reflectedFieldValue(faction, "name");
        return name == null ? "" : faction.getClass().getName() + ":" + name;
    }

    /**
     * Walks up the class hierarchy for a declared field of that name, making it accessible. A
     * missing field and a field holding null both return null.
     */
    private static Object reflectedFieldValue(Object target, String fieldName) {
        if (target == null || fieldName == null) return null;
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (Throwable ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Walks up the class hierarchy for a declared no-argument method, including private ones. Any
     * failure, including an exception thrown by the method itself, moves the search to the
     * superclass; null means nothing succeeded.
     */
    private static Object callNoArg(Object target, String methodName) {
        if (target == null || methodName == null) return null;
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(methodName);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (Throwable ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Tries each declared one-parameter method with that name, walking up the hierarchy, and
     * returns the first result that invokes without error. Overloads whose parameter type does not
     * accept arg throw and are skipped.
     */
    private static Object callOneArg(Object target, String methodName, Object arg) {
        if (target == null || methodName == null) return null;
        Class<?> type = target.getClass();
        while (type != null) {
            for (Method method : type.getDeclaredMethods()) {
                if (!methodName.equals(method.getName()) || method.getParameterCount() != 1) continue;
                try {
                    method.setAccessible(true);
                    return method.invoke(target, arg);
                } catch (Throwable ignored) {
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    /**
     * Numbers truncate to int and text is parsed after trimming. Null or unparsable values give
     * the fallback.
     */
    private static int intValue(Object value, int fallback) {
        if (value instanceof Number number) return number.intValue();
        if (value == null) return fallback;
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Returns the entity type's registry key as text, or null on failure.
     */
    private static String entityTypeId(Entity entity) {
        if (entity == null) return null;
        try {
            Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            return id == null ? null : id.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Stops pathing, sets the wanted position to the current spot at speed 0 and zeroes velocity,
     * vertical included. Each step is guarded separately, so one failure does not skip the rest.
     */
    private static void stopMoving(LivingEntity npc) {
        if (npc == null) return;
        if (npc instanceof Mob mob) {
            try {
                mob.getNavigation().stop();
            } catch (Throwable ignored) {
            }
            try {
                mob.getMoveControl().setWantedPosition(npc.getX(), npc.getY(), npc.getZ(), 0.0D);
            } catch (Throwable ignored) {
            }
        }
        try {
            npc.setDeltaMovement(new Vec3(0.0D, 0.0D, 0.0D));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Formats an entity as its simple class name, "#", and its id.
     */
    private static String entityDebug(LivingEntity entity) {
        if (entity == null) return "null";
        return entity.getClass().getSimpleName() + "#" + entity.getId();
    }

    /**
     * Gives health as 0–100 percent with max health floored at 1; example: 5 of 20 gives 25. A
     * null entity gives 0, so health-below conditions pass for it. A failure gives 100.
     */
    private static double healthPercent(LivingEntity entity) {
        if (entity == null) return 0.0D;
        try {
            float maxHealth = Math.max(1.0F, entity.getMaxHealth());
            return Math.max(0.0D, Math.min(100.0D, entity.getHealth() / maxHealth * 100.0D));
        } catch (Throwable ignored) {
            return 100.0D;
        }
    }

    /**
     * Calls a public hasLineOfSight(Entity) reflectively. A non-Boolean result or a failed call
     * gives false. If the method is not found, it returns true.
     */
    private static boolean hasLineOfSight(LivingEntity npc, LivingEntity target) {
        if (npc == null || target == null) return false;
        for (String methodName : List.of("hasLineOfSight", "hasLineOfSight")) {
            try {
                Method method = npc.getClass().getMethod(methodName, Entity.class);
                Object value = method.invoke(npc, target);
                return value instanceof Boolean bool && bool;
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable ignored) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stringifies the value and trims it. Missing or blank values return the fallback as passed,
     * without trimming.
     */
    private static String paramString(MobProfileDocument.MobAction action, String key, String fallback) {
        Object value = action == null || action.params == null ? null : action.params.get(key);
        String text = value == null ? fallback : String.valueOf(value);
        return text == null || text.isBlank() ? fallback : text.trim();
    }

    /**
     * Numbers truncate (2.9 gives 2). Text must parse as an int, so "2.5" gives the fallback.
     */
    private static int paramInt(MobProfileDocument.MobAction action, String key, int fallback) {
        Object value = action == null || action.params == null ? null : action.params.get(key);
        if (value instanceof Number number) return number.intValue();
        if (value == null) return fallback;
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Numbers convert directly and text is parsed after trimming. Unparsable text gives the
     * fallback.
     */
    private static double paramDouble(MobProfileDocument.MobAction action, String key, double fallback) {
        Object value = action == null || action.params == null ? null : action.params.get(key);
        if (value instanceof Number number) return number.doubleValue();
        if (value == null) return fallback;
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Text counts as true for "true", "yes" and "on" in any case, or "1". Any other non-null value
     * is false, not the fallback.
     */
    private static boolean paramBoolean(MobProfileDocument.MobAction action, String key, boolean fallback) {
        Object value = action == null || action.params == null ? null : action.params.get(key);
        if (value instanceof Boolean bool) return bool;
        if (value == null) return fallback;
        String text = String.valueOf(value).trim();
        return "true".equalsIgnoreCase(text)
                || "1".equals(text)
                || "yes".equalsIgnoreCase(text)
                || "on".equalsIgnoreCase(text);
    }

    /**
     * Only trims and maps null to ""; case is kept, so every type and mode comparison is
     * case-sensitive.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A candidate pattern with its list or step index and its cooldown key (the pattern id, or a
     * step key for flow steps). It also holds weight, priority, the step cooldown (0 for plain
     * patterns) and the owning flow (null for plain patterns).
     */
    private record PatternChoice(
            MobProfileDocument.MobPattern pattern,
            int index,
            String key,
            int weight,
            int priority,
            int cooldownTicks,
            MobProfileDocument.PatternFlowPlan flow
    ) {
    }

    /**
     * State of one running pattern. executedEvents holds one-shot ids and repeat "id@tick" keys.
     * The animation fields support replay suppression and hold the animation started with the
     * pattern. combo links back to the chain combo that started it.
     */
    private static final class PatternSession {
        final MobProfileDocument.MobPattern pattern;
        final LivingEntity target;
        final int startTick;
        final Set<String> executedEvents = new HashSet<>();
        String lastAttackAnimation = "";
        String patternAttackAnimation = "";
        int nextAttackAnimationTick;
        boolean holdPosition;
        boolean faceTarget;
        ComboSession combo;

        PatternSession(MobProfileDocument.MobPattern pattern, LivingEntity target, int startTick) {
            this.pattern = pattern;
            this.target = target;
            this.startTick = startTick;
        }

        /**
         * A session aimed at the npc itself stays valid while the npc lives. Others also need a
         * valid target.
         */
        boolean isValid(LivingEntity npc) {
            return pattern != null
                    && npc != null
                    && npc.isAlive()
                    && (target == npc || MobProfileRuntimeController.isValidTarget(npc, target));
        }
    }

    /**
     * Progress through a chain-combo flow. currentStepIndex is -1 until a step starts,
     * nextStepIndex is where the next search begins, and readyTick is when that search may run.
     */
    private static final class ComboSession {
        final String flowId;
        final LivingEntity target;
        int currentStepIndex = -1;
        int nextStepIndex;
        int readyTick;

        ComboSession(String flowId, LivingEntity target) {
            // A null flow id is stored as "", which no lookup by flow id can match.
            this.flowId = flowId == null ? "" : flowId;
            this.target = target;
        }
    }

}
