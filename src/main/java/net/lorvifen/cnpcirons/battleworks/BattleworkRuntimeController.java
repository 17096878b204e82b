/*
 * Runs a per-NPC boss combat loop driven by a BattleworkDocument. onLivingTick resolves a target,
 * updates the health phase, and then either steps the active pattern through its windup, action
 * and recovery stages or picks a new pattern. The choice can be a queued reactive pattern, a phase
 * transition, a passive, a pending combo or a weighted random pick. onLivingDamage feeds reactive
 * triggers and passive damage triggers from the same per-NPC State held in STATES. Stage timeline
 * events dispatch actions to the skill, animation, movement, hitbox, projectile, summon and
 * spatial helpers. interrupt, cancelForStagger and finish tear that work down in their own ways.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.lorvifen.cnpcirons.CnpcIronsNetwork;
import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.CombatModActionBridge;
import net.lorvifen.cnpcirons.MobActionContext;
import net.lorvifen.cnpcirons.MobActionRegistry;
import net.lorvifen.cnpcirons.MobHitReactionController;
import net.lorvifen.cnpcirons.MobHitboxExecutor;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.NpcMovementControl;
import net.lorvifen.cnpcirons.NpcSpellCaster;
import net.lorvifen.cnpcirons.ResolvedNpcDamageEvent;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkBundledModels;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMob;
import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.lorvifen.cnpcirons.foundation.api.skill.NpcSkillResult;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcAnimationBinding;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelApi;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettings;
import net.lorvifen.cnpcirons.foundation.skill.NpcSkillRuntimeService;
import net.lorvifen.cnpcirons.platform.BattleworkNpcControl;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BattleworkRuntimeController {
    /**
     * Mutable combat state per NPC UUID. The tick and damage handlers create it lazily with
     * computeIfAbsent, and it is removed when the NPC is interrupted, dies, or stops being
     * managed, which discards cooldowns, phase and combo history.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Rate-limit memory for skill-failure log lines. Each NPC maps "skillId/code" to the game time
     * of its last log line. Weak keys let an entry go once the entity itself is no longer
     * referenced.
     */
    private static final Map<LivingEntity, Map<String, Long>> SKILL_FAILURES = new WeakHashMap<>();
    /**
     * Same rate-limit memory for animation failures, keyed by playback key and measured in the
     * NPC's tickCount rather than game time.
     */
    private static final Map<LivingEntity, Map<String, Long>> ANIMATION_FAILURES = new WeakHashMap<>();

    private BattleworkRuntimeController() {
    }

    /**
     * Hit-region capture sees the impact before the projectile controller handles the same event.
     */
    public static void onProjectileImpact(FabricEvents.ProjectileImpactEvent event) {
        BattleworkHitRegions.captureImpact(event.getProjectile(), event.getRayTraceResult());
        BattleworkProjectileController.onImpact(event);
    }

    public static boolean isBattleworkProjectileStuck(Projectile projectile) {
        return BattleworkProjectileController.stuck(projectile);
    }

    /**
     * Full teardown: the whole State is dropped, so cooldowns, phase and anchors start over, and
     * summons are cancelled too. stopHorizontal only acts while BattleworkNpcControl.owns the NPC,
     * which is why it runs before release.
     */
    public static void interrupt(LivingEntity npc) {
        if (npc == null) return;
        NpcSpellCaster.clearBattleworkFacing(npc);
        NpcModelApi.stopStandaloneAnimations(npc);
        STATES.remove(npc.getUUID());
        BattleworkParticlePlayback.cancel(npc);
        BattleworkMotionController.cancel(npc);
        BattleworkTargetMovementController.cancel(npc);
        BattleworkTetherController.cancel(npc);
        BattleworkProjectileController.cancelAll(npc);
        BattleworkSummonController.cancelAll(npc);
        NpcSkillRuntimeService.cancel(npc);
        CombatModActionBridge.cancelOwned(npc);
        BattleworkOwnedSkillRuntime.cancel(npc);
        stopHorizontal(npc);
        BattleworkNpcControl.release(npc);
    }

    /**
     * Lighter cancel used while staggered: State, summons and the control claim are kept. If a
     * pattern was running, only its own cooldownTicks is charged (no global cooldown), so a
     * pattern interrupted at tick 400 with cooldown 60 becomes usable again at tick 460.
     */
    public static void cancelForStagger(LivingEntity npc) {
        if (npc == null) return;
        NpcSpellCaster.clearBattleworkFacing(npc);
        NpcModelApi.stopStandaloneAnimations(npc);
        State state = STATES.get(npc.getUUID());
        BattleworkParticlePlayback.cancel(npc);
        BattleworkMotionController.cancel(npc);
        BattleworkTargetMovementController.cancel(npc);
        BattleworkTetherController.cancel(npc);
        BattleworkProjectileController.cancelAll(npc);
        NpcSkillRuntimeService.cancel(npc);
        CombatModActionBridge.cancelOwned(npc);
        BattleworkOwnedSkillRuntime.cancel(npc);
        // With no active pattern this block is skipped, so calling this every staggered tick only
        // keeps helpers cancelled and stops horizontal motion.
        if (state != null && state.pattern != null) {
            state.cooldowns.put(state.pattern.id, npc.tickCount + state.pattern.cooldownTicks);
            state.pattern = null;
            state.pendingPatternId = "";
            state.repeatCounts.clear();
            state.animationStarted = false;
            state.activeAnimationKey = "";
        }
        stopHorizontal(npc);
    }

    public static void onLivingDamage(ResolvedNpcDamageEvent event) {
        // Non-finite or non-positive damage never counts as a hit for reactive or passive
        // triggers.
        if (event == null || !Float.isFinite(event.getNewDamage()) || event.getNewDamage() <= 0F) return;
        LivingEntity npc = event.getEntity();
        if (npc == null || npc.level().isClientSide() || !npc.isAlive() || !CnpcIronsSpellBridgeMod.isSupportedNpc(npc) || !BattleworkStore.isManagedFast(npc)) return;
        BattleworkDocument doc = BattleworkStore.loadRuntime(npc);
        if (!doc.enabled || !doc.isRuntimeValid()) return;
        if (!BattleworkNpcControl.claim(npc)) return;
        // State is created here as well, so damage taken before the NPC's first managed tick still
        // has somewhere to record windows and cooldowns.
        State state = STATES.computeIfAbsent(npc.getUUID(), ignored -> new State());
        applyCombatStats(npc, doc, state);
        // The owner is the responsible entity and the direct entity is what touched the NPC. A
        // projectile has the shooter as owner and itself as direct.
        Entity owner = event.getSource().getEntity();
        Entity direct = event.getSource().getDirectEntity();
        // Only a valid target can count as the attacker, so creative or spectator players, dead
        // entities and other dimensions leave attacker null.
        LivingEntity attacker = owner instanceof LivingEntity living && validTarget(npc, living) ? living : null;
        // Classification: any projectile, or a valid attacker acting through some other direct
        // entity, is ranged. A living entity hitting in person is melee. Anything else, such as
        // environmental damage, is other.
        String kind = direct instanceof Projectile || attacker != null && direct != null && direct != owner
            ? "ranged_damage"
            : direct instanceof LivingEntity && direct == owner
                ? "melee_damage"
                : "other_damage";
        // Self-inflicted damage stops here, after combat stats were applied but before any trigger
        // runs.
        if (owner == npc) return;
        LivingEntity target = attacker != null ? attacker : resolveTarget(npc, doc, state);
        // An active pattern keeps its own locked target, and only an idle NPC retargets to whoever
        // hit it.
        if (state.pattern == null && target != null) state.targetId = target.getUUID();
        // Phase is computed from health after this hit. With max 100, health 60 and damage 15 the
        // ratio is 0.45, so a hit that crosses a phase threshold already counts for the triggers
        // below.
        updatePhase(npc, target, doc, state, event.getNewDamage());
        int now = npc.tickCount;
        // A reactive trigger that cancels the damage ends handling here, so hit regions and
        // passive damage triggers never see that hit.
        if (handleReactiveDamage(event, npc, target, doc, state, kind, now)) return;
        String hitRegion = BattleworkHitRegions.onDamage(npc, doc.combat, event.getSource(), event.getNewDamage());
        // A hit that will kill the NPC still updates hit regions but skips passive damage
        // triggers. With health 10 and damage 10 it returns here.
        if (event.getNewDamage() >= npc.getHealth()) return;
        // busy tells the passive scheduler whether something already occupies the NPC: an active
        // pattern, a motion, a stagger, or recovery time not yet over.
        boolean busy = state.pattern != null
            || BattleworkMotionController.active(npc)
            || MobHitReactionController.isStaggered(npc)
            || now < state.readyTick;
        state.passives.damage(doc.patterns, kind, hitRegion, event.getNewDamage(), target == null ? null : target.getUUID(), now, busy,
            p -> canUse(npc, target, doc, state, p, now, false), Math::random);
    }

    /**
     * Order each server tick: discard test actors, tick summons, projectiles and particles, bail
     * out for unmanaged, rupturing or staggered NPCs, then run helpers, targeting, arena, phase
     * and passives, and finally either advance the active pattern or choose a new one.
     */
    public static void onLivingTick(FabricEvents.EntityTickEvent.Pre event) {
        LivingEntity npc = event == null || !(event.getEntity() instanceof LivingEntity living)
            ? null
            : living;
        if (npc == null || npc.level() == null || npc.level().isClientSide()) return;
        // Entities tagged as test actors never survive a server tick.
        if (npc.entityTags().contains("lorvifen_battleworks.test_actor")) {
            npc.discard();
            return;
        }
        // Summons tick for every server-side living entity, before the supported-NPC check below.
        BattleworkSummonController.tick(npc);
        if (npc.isRemoved() || !CnpcIronsSpellBridgeMod.isSupportedNpc(npc)) return;
        BattleworkProjectileController.tick(npc);
        BattleworkParticlePlayback.tick(npc);
        // Projectiles and particles above still ran this tick. Past this point the NPC loses its
        // claim and its State once it is dead, removed or no longer managed.
        if (!npc.isAlive() || npc.isRemoved() || !BattleworkStore.isManagedFast(npc)) {
            BattleworkNpcControl.release(npc);
            STATES.remove(npc.getUUID());
            BattleworkParticlePlayback.cancel(npc);
            BattleworkMotionController.cancel(npc);
            BattleworkTargetMovementController.cancel(npc);
            BattleworkScriptSpellBridge.cancel(npc);
            return;
        }
        // While a zombie-series model-change clip plays, an active pattern is cancelled as if
        // staggered and the NPC otherwise just halts horizontally. No targeting or pattern choice
        // happens that tick.
        if (zombieRupturePlaying(npc)) {
            State state = STATES.get(npc.getUUID());
            if (state != null && state.pattern != null) cancelForStagger(npc);
            else stopHorizontal(npc);
            return;
        }
        if (MobHitReactionController.isStaggered(npc)) {
            cancelForStagger(npc);
            return;
        }
        BattleworkDocument document = BattleworkStore.loadRuntime(npc);
        // A disabled or invalid document triggers a full interrupt every tick until it becomes
        // valid again.
        if (!document.enabled || !document.isRuntimeValid()) {
            interrupt(npc);
            return;
        }
        State state = STATES.computeIfAbsent(npc.getUUID(), ignored -> new State());
        // If another controller holds the NPC, State exists but nothing else runs this tick.
        if (!BattleworkNpcControl.claim(npc)) return;
        applyCombatStats(npc, document, state);
        BattleworkMotionController.tick(npc);
        BattleworkTargetMovementController.tick(npc);
        BattleworkTetherController.tick(npc);
        BattleworkOwnedSkillRuntime.tickScripts(npc);
        LivingEntity target = resolveTarget(npc, document, state);
        // The arena controller can consume the tick, for example while it handles the target
        // relative to the arena. Nothing below runs when it returns true.
        if (BattleworkArenaController.tick(npc, document, target)) return;
        int now = npc.tickCount;
        if (target != null) {
            // The first tick with a target opens combat and delays the first pattern by a random
            // engage delay. With engageDelayMin 10 and engageDelayMax 30 the first pattern can
            // start between 10 and 30 ticks later.
            if (!state.combatActive) {
                state.combatActive = true;
                state.readyTick = now + randomBetween(document.combat.engageDelayMin, document.combat.engageDelayMax);
            }
            state.lastTargetTick = now;
        }
        updatePhase(npc, target, document, state);
        state.passives.prune(now);
        // Health-based passives are checked only while fighting, or when some passive pattern can
        // run without a target. The health ratio divides by at least 1 so a zero max health does
        // not divide by zero.
        if (target != null || state.combatActive || document.patterns.stream().anyMatch(p -> !p.targetRequired && p.trigger.passive()))
            state.passives.health(document.patterns, npc.getHealth() / Math.max(1D, npc.getMaxHealth()),
                target == null ? null : target.getUUID(), now,
                state.pattern != null
                    || BattleworkMotionController.active(npc)
                    || now < state.readyTick,
            p -> canUse(npc, target, document, state, p, now, false), Math::random);
        // A lost or invalid target ends the active pattern as a failure only when the pattern
        // requires a target. Other patterns keep ticking with a null target.
        if (state.pattern != null) {
            if (target == null || !validTarget(npc, target)) {
                if (state.pattern.targetRequired) {
                    finish(npc, document, state, false);
                    return;
                }
            }
            tickActive(npc, target, document, state);
            return;
        }
        // A running motion blocks any new pattern choice.
        if (BattleworkMotionController.active(npc)) return;
        if (target == null) {
            // Without a target only passives can start. Once combatResetDelayTicks have passed
            // since the last target, all combat memory is cleared. With lastTargetTick 1000 and
            // delay 200 the reset happens at tick 1200.
            if (now >= state.readyTick && startPassive(npc, null, document, state, now)) return;
            if (state.combatActive && now - state.lastTargetTick >= document.combat.combatResetDelayTicks)
                state.resetCombat();
            return;
        }
        if (now < state.readyTick) return;
        // A reactive pattern queued while busy gets exactly one attempt. It is forced, so its
        // cooldown and line-of-sight checks are skipped.
        if (!state.pendingReactivePatternId.isBlank()) {
            BattleworkDocument.Pattern reactive = document.findPattern(state.pendingReactivePatternId);
            state.pendingReactivePatternId = "";
            if (reactive != null && canUse(npc, target, document, state, reactive, now, true)) {
                begin(npc, target, document, state, reactive, true);
                return;
            }
        }
        // A phase transition pattern is forced and preempts normal selection. It discards any
        // pending combo, and transitionedPhase is set so it plays once per phase.
        BattleworkDocument.Pattern phaseTransition = phaseTransition(document, state);
        if (phaseTransition != null && canUse(npc, target, document, state, phaseTransition, now, true)) {
            state.transitionedPhase = state.phase;
            state.pendingPatternId = "";
            begin(npc, target, document, state, phaseTransition, true);
            return;
        }
        // The weighted pick happens before the passive check because the scheduler uses whether a
        // normal choice exists to decide if a passive may go first.
        BattleworkDocument.Pattern choice = pick(npc, target, document, state, now);
        if (BattleworkPassiveScheduler.mayRunBeforeManager(state.lastWasPassive, choice != null, phaseTransition != null)
            && startPassive(npc, target, document, state, now)) return;
        // A pending combo follow-up waits for its own ready tick, and while waiting returns every
        // tick, holding off normal picks. It is consumed once; if it cannot be used, the earlier
        // choice runs instead.
        if (!state.pendingPatternId.isBlank()) {
            if (now < state.pendingReadyTick) return;
            BattleworkDocument.Pattern pending = document.findPattern(state.pendingPatternId);
            state.pendingPatternId = "";
            if (pending != null && !pending.trigger.passive() && canUse(npc, target, document, state, pending, now, false)) {
                begin(npc, target, document, state, pending, false);
                return;
            }
        }
        if (choice == null) {
            // No usable pattern: try again after the retry delay instead of rescoring every tick.
            state.readyTick = now + document.combat.retryDelayTicks;
            return;
        }
        begin(npc, target, document, state, choice, false);
    }

    /**
     * Phase from current health, with no incoming damage taken off.
     */
    private static void updatePhase(LivingEntity npc, LivingEntity target, BattleworkDocument document, State state) {
        updatePhase(npc, target, document, state, 0D);
    }

    private static void updatePhase(LivingEntity npc, LivingEntity target, BattleworkDocument document, State state, double incomingDamage) {
        double max = Math.max(1D, npc.getMaxHealth());
        // The ratio is clamped to 0..1, and the previous phase is passed to phaseFor along with
        // it.
        double ratio = Math.max(0D, Math.min(1D, (npc.getHealth() - Math.max(0D, incomingDamage)) / max));
        state.phase = document.phaseFor(ratio, state.phase);
    }

    private static BattleworkDocument.Pattern phaseTransition(BattleworkDocument document, State state) {
        // transitionedPhase records the highest phase whose transition has been handled, so each
        // phase's transition is looked up only after the phase rises.
        if (state.phase <= state.transitionedPhase) return null;
        for (BattleworkDocument.Phase phase : document.phases) {
            if (phase.enabled && phase.index == state.phase && !phase.transitionPatternId.isBlank())
                return document.findPattern(phase.transitionPatternId);
        }
        // A phase with no enabled transition pattern is marked handled here so it is not scanned
        // again. When a transition pattern exists but canUse rejects it, the caller leaves
        // transitionedPhase alone and it is retried next tick.
        state.transitionedPhase = state.phase;
        return null;
    }

    /**
     * Weighted random choice among usable non-passive patterns with a positive randomized score.
     * Only the highest priority level is kept, and within it only scores at least selectionFloor
     * times the best score. If no top-priority pattern reaches that floor, every candidate at or
     * above the floor is used instead. Example: A scores 10 at priority 0, B scores 6 at priority
     * 1, floor 0.7 gives a cutoff of 7; B falls below it, so the fallback list is just A.
     */
    private static BattleworkDocument.Pattern pick(LivingEntity npc, LivingEntity target, BattleworkDocument document, State state, int now) {
        List<ScoredPattern> candidates = new ArrayList<>();
        double best = 0D;
        for (BattleworkDocument.Pattern pattern : document.patterns) {
            if (pattern.trigger.passive()) continue;
            if (!canUse(npc, target, document, state, pattern, now, false)) continue;
            double score = score(npc, target, document, state, pattern, now);
            if (score <= 0D) continue;
            best = Math.max(best, score);
            candidates.add(new ScoredPattern(pattern, score));
        }
        if (candidates.isEmpty()) return null;
        int highestPriority = candidates.stream().mapToInt(scored -> scored.pattern.priority).max().orElse(0);
        double floor = best * document.manager.selectionFloor;
        List<ScoredPattern> filtered = candidates.stream()
            .filter(scored -> scored.pattern.priority == highestPriority && scored.score >= floor)
            .toList();
        if (filtered.isEmpty()) filtered = candidates.stream().filter(scored -> scored.score >= floor).toList();
        double total = filtered.stream().mapToDouble(ScoredPattern::score).sum();
        // The roll falls in 0..total and scores are subtracted in order. With scores 6 and 4 and a
        // roll of 7.3, the first leaves 1.3 and the second leaves -2.7, so the second is chosen.
        // The final return covers floating-point leftovers.
        double roll = Math.random() * Math.max(0.0001D, total);
        for (ScoredPattern scored : filtered) {
            roll -= scored.score;
            if (roll <= 0D) return scored.pattern;
        }
        return filtered.get(filtered.size() - 1).pattern;
    }

    /**
     * forced skips only the cooldown and line-of-sight checks. All other limits still apply.
     */
    private static boolean canUse(LivingEntity npc, LivingEntity target, BattleworkDocument document, State state, BattleworkDocument.Pattern pattern, int now, boolean forced) {
        return rejection(npc, target, document, state, pattern, now, forced).isEmpty();
    }

    /**
     * Checks run in a fixed order and the first failure names the reason shown in diagnostics. An
     * empty string means usable. With no target, a pattern that does not require one passes right
     * after the phase check, and distance, height and health limits are not evaluated.
     */
    private static String rejection(LivingEntity npc, LivingEntity target, BattleworkDocument document, State state,
                                    BattleworkDocument.Pattern pattern, int now, boolean forced) {
        if (pattern == null || !pattern.enabled) return "disabled";
        if (!conditionsPass(pattern.conditions, npc, target, state)) return "conditions";
        if (pattern.targetRequired && !validTarget(npc, target)) return "target";
        if (!forced && state.cooldowns.getOrDefault(pattern.id, 0) > now) return "cooldown";
        if (state.phase < pattern.minPhase || state.phase > pattern.maxPhase) return "phase";
        if (target == null) return "";
        Context context = context(npc, target);
        // Distance here is horizontal only, while the height limit applies to the absolute
        // vertical offset.
        if (context.distance < pattern.minDistance || context.distance > pattern.maxDistance) return "distance";
        if (Math.abs(context.vertical) > pattern.maxVertical) return "height";
        if (context.bossHealth < pattern.minBossHealth || context.bossHealth > pattern.maxBossHealth) return "boss_health";
        if (context.targetHealth < pattern.minTargetHealth || context.targetHealth > pattern.maxTargetHealth) return "target_health";
        if (pattern.requiresLineOfSight && !npc.hasLineOfSight(target) && !forced) return "line_of_sight";
        return "";
    }

    /**
     * Builds a JSON snapshot for inspection. Without live State a default State is used, so values
     * read as a fresh NPC would see them. The blocker is the first reason in a fixed order why no
     * new pattern would start.
     */
    public static JsonObject diagnostics(LivingEntity npc) {
        BattleworkDocument doc = BattleworkStore.loadRuntime(npc);
        State state = STATES.get(npc.getUUID());
        if (state == null) state = new State();
        LivingEntity target = null;
        if (target == null && npc instanceof Mob mob) target = mob.getTarget();
        if (target == null && state.targetId != null && npc.level() instanceof ServerLevel level) {
            Entity entity = level.getEntity(state.targetId);
            if (entity instanceof LivingEntity living) target = living;
        }
        int now = npc.tickCount;
        JsonObject result = new JsonObject();
        // Validity here comes from validate().hasErrors(), while the runtime gate in onLivingTick
        // uses isRuntimeValid().
        String blocker = !BattleworkStore.isManagedFast(npc) ? "unbound"
            : !doc.enabled ? "disabled"
                : doc.validate().hasErrors() ? "invalid"
                    : MobHitReactionController.isStaggered(npc) ? "stagger"
                        : state.pattern != null ? "active"
                            : BattleworkMotionController.active(npc) ? "movement"
                                : now < state.readyTick ? "recovery"
                                    : !validTarget(npc, target) ? "target" : "eligible";
        result.addProperty("blocker", blocker);
        result.addProperty("active", state.pattern == null ? "" : state.pattern.name);
        result.addProperty("stage", state.stage.name());
        result.addProperty("tick", state.stageTick);
        result.addProperty("phase", state.phase);
        result.addProperty("ready", Math.max(0, state.readyTick - now));
        result.addProperty("lastAction", state.lastAction);
        result.addProperty("lastResult", state.lastResult);
        result.addProperty("lastDetail", state.lastDetail);
        Context measured = context(npc, target);
        result.addProperty("distance", measured.distance);
        result.addProperty("vertical", Math.abs(measured.vertical));
        result.addProperty("bossHealth", measured.bossHealth);
        result.addProperty("targetHealth", measured.targetHealth);
        result.addProperty("targetPresent", target != null);
        JsonArray rows = new JsonArray();
        for (BattleworkDocument.Pattern p : doc.patterns) {
            JsonObject row = new JsonObject();
            row.addProperty("id", p.id);
            row.addProperty("name", p.name);
            String why = rejection(npc, target, doc, state, p, now, false);
            // Rows use the unrandomized base score, so "weight" means the pattern can never score
            // above zero under the current situation.
            if (why.isBlank() && !p.trigger.passive() && scoreBase(npc, target, doc, state, p, now) <= 0D) why = "weight";
            row.addProperty("reason", why.isBlank() ? p.trigger.passive() ? "passive" : "eligible" : why);
            // Remaining cooldown ticks, never negative.
            row.addProperty("cooldown", Math.max(0, state.cooldowns.getOrDefault(p.id, 0) - now));
            row.addProperty("minDistance", p.minDistance);
            row.addProperty("maxDistance", p.maxDistance);
            row.addProperty("maxVertical", p.maxVertical);
            row.addProperty("minPhase", p.minPhase);
            row.addProperty("maxPhase", p.maxPhase);
            row.addProperty("minBossHealth", p.minBossHealth);
            row.addProperty("maxBossHealth", p.maxBossHealth);
            row.addProperty("minTargetHealth", p.minTargetHealth);
            row.addProperty("maxTargetHealth", p.maxTargetHealth);
            rows.add(row);
        }
        result.add("patterns", rows);
        return result;
    }

    private static double score(LivingEntity npc, LivingEntity target, BattleworkDocument document, State state, BattleworkDocument.Pattern pattern, int now) {
        double random = document.manager.randomFactor;
        // The base score is scaled by a uniform factor in [1 - r, 1 + r). With randomFactor 0.2, a
        // base of 50 lands between 40 and 60.
        return scoreBase(npc, target, document, state, pattern, now) * (1D - random + Math.random() * random * 2D);
    }

    /**
     * Additive bonuses come first, then multipliers for phase weight, repetition, role and
     * mobility. The result is clamped at zero, and pick drops zero scores.
     */
    private static double scoreBase(LivingEntity npc, LivingEntity target, BattleworkDocument document, State state, BattleworkDocument.Pattern pattern, int now) {
        Context context = context(npc, target);
        BattleworkDocument.Score config = pattern.score;
        double value = config.base;
        // Distance bonus is a triangle peaking at idealDistance inside the pattern's range. With
        // min 2, ideal 6, max 14 and peak 10, distance 4 gives 10*(4-2)/4 = 5 and distance 10
        // gives 10*(14-10)/8 = 5. A negative idealDistance disables it, and the 0.001 floor avoids
        // dividing by zero.
        if (config.idealDistance >= 0D && context.distance >= pattern.minDistance && context.distance <= pattern.maxDistance) {
            if (context.distance <= config.idealDistance)
                value += config.distancePeak * (context.distance - pattern.minDistance) / Math.max(0.001D, config.idealDistance - pattern.minDistance);
            else value += config.distancePeak * (pattern.maxDistance - context.distance) / Math.max(0.001D, pattern.maxDistance - config.idealDistance);
        }
        // Phase 2 adds only phase2Bonus and phase 3 and above add only phase3Bonus; these do not
        // stack.
        if (state.phase == 2) value += config.phase2Bonus;
        if (state.phase >= 3) value += config.phase3Bonus;
        value += (1D - context.bossHealth) * config.missingBossHealth;
        if (config.lowTargetAt >= 0D && context.targetHealth <= config.lowTargetAt) value += config.lowTargetBonus;
        if (config.closeAt >= 0D && context.distance <= config.closeAt) value += config.closeBonus;
        if (config.farAt >= 0D && context.distance >= config.farAt) value += config.farBonus;
        if (context.lineOfSight) value += config.lineOfSightBonus;
        else value += config.noLineOfSightBonus;
        // Time since the last mobility pattern adds a rate per tick up to mobilityAgeCap, and each
        // consecutive stationary pattern adds stationaryStreakRate.
        value += Math.min(config.mobilityAgeCap, Math.max(0, now - state.lastMobilityTick) * config.mobilityAgeRate);
        value += state.stationaryStreak * config.stationaryStreakRate;
        if (target != null) {
            Vec3 tv = target.getDeltaMovement();
            Vec3 nv = npc.getDeltaMovement();
            double rvx = tv.x() - nv.x(), rvz = tv.z() - nv.z();
            double rdx = target.getX() - npc.getX(), rdz = target.getZ() - npc.getZ();
            double rlen = Math.hypot(rdx, rdz);
            // Radial speed is the relative horizontal velocity projected onto the NPC-to-target
            // direction, so negative values mean the gap is closing. A target 5 blocks away along
            // +x moving at -0.3 toward a still NPC gives -0.3, which earns closingBonus when
            // closingAt is 0.2.
            double radialSpeed = rlen < 0.000001D ? 0D : (rvx * rdx + rvz * rdz) / rlen;
            if (config.closingAt >= 0D && radialSpeed <= -config.closingAt) value += config.closingBonus;
            if (config.retreatingAt >= 0D && radialSpeed >= config.retreatingAt) value += config.retreatingBonus;
            Vec3 targetVelocity = target.getDeltaMovement();
            value += Math.min(config.targetSpeedCap, Math.hypot(targetVelocity.x(), targetVelocity.z()) * config.targetSpeedRate);
        }
        // Phase weights are keyed by the phase number as text, for example "2". A missing key
        // leaves the score unchanged.
        value *= config.phaseWeights.getOrDefault(String.valueOf(state.phase), 1D);

        // The last pattern and the one before it are penalized separately, and the role penalty
        // multiplies on top of either.
        if (pattern.id.equals(state.lastPattern)) value *= document.manager.samePatternPenalty;
        else if (pattern.id.equals(state.previousPattern)) value *= document.manager.recentPatternPenalty;
        if (!pattern.role.isBlank() && pattern.role.equals(state.lastRole))
            value *= document.manager.sameRolePenalty;
        // Mobility urgency grows linearly with ticks since the last mobility pattern, capped at
        // mobilityBonus. With mobilityBonus 0.5, mobilityUrgencyTicks 200 and 100 ticks elapsed,
        // urgency is 0.25 and the score is multiplied by 1.25.
        if (pattern.mobility) {
            double urgency = Math.min(document.manager.mobilityBonus,
                (double) Math.max(0, now - state.lastMobilityTick)
                    / document.manager.mobilityUrgencyTicks * document.manager.mobilityBonus);
            value *= 1D + urgency;
        } else if (pattern.stationary && state.stationaryStreak >= document.manager.maxStationaryStreak)
            value *= document.manager.stationaryChainPenalty;
        return Math.max(0D, value);
    }

    /**
     * Resets all per-pattern bookkeeping, including hit memory, which therefore lasts across all
     * three stages. The random side of -1 or 1 sets the orbit and zigzag direction. Clearing the
     * lease lets the windup animation start, and zero-length stages are skipped right after windup
     * is entered.
     */
    private static void begin(LivingEntity npc, LivingEntity target, BattleworkDocument document, State state, BattleworkDocument.Pattern pattern, boolean forced) {
        state.pattern = pattern;
        state.lastWasPassive = pattern.trigger.passive();
        state.stage = StageKind.WINDUP;
        state.stageTick = 0;
        state.targetId = target == null ? null : target.getUUID();
        state.side = Math.random() < 0.5D ? -1 : 1;
        state.repeatCounts.clear();
        state.hitMemory.clear();
        state.animationStarted = false;
        state.activeAnimationKey = "";
        state.authoredAnimationLeaseUntil = Integer.MIN_VALUE;
        state.combatActive = true;
        state.lastTargetTick = npc.tickCount;
        enterStage(npc, target, document, state, pattern.windup);
        advanceZeroLengthStages(npc, target, document, state);
    }

    private static void tickActive(LivingEntity npc, LivingEntity target, BattleworkDocument document, State state) {
        // Per-tick order: resume a deferred clip, advance stageTick so the first tick is 1 (tick 0
        // events already ran in enterStage), move unless held, face, telegraph, run events, and
        // advance once stageTick reaches the stage length. A 10-tick stage runs events at 0
        // through 10 and advances at 10.
        BattleworkDocument.Stage stage = stage(state.pattern, state.stage);
        resumeDeferredStageAnimation(npc, state, stage);
        state.stageTick++;
        if (!state.stageMovementHeld) applyMovement(npc, target, stage.movement, state, state.stageTick);
        if (stage.stopHorizontal || "hold".equals(stage.movement.type)) stopHorizontal(npc);
        if (stage.faceTarget && target != null) NpcSpellCaster.faceBattleworkTarget(npc, target);
        telegraph(npc, stage.telegraph, state.stageTick);
        BattleworkTelegraphRuntime.draw(npc, document, state.pattern, stage, state.stageTick);
        runEvents(npc, target, document, state, stage, state.stageTick);
        if (state.stageTick >= stage.ticks) advanceStage(npc, target, document, state);
    }

    private static void advanceZeroLengthStages(LivingEntity npc, LivingEntity target, BattleworkDocument document, State state) {
        // The guard caps the loop at four advances, enough to pass windup, action and recovery and
        // then finish. finish clears the pattern, which also ends the loop.
        int guard = 0;
        while (state.pattern != null && stage(state.pattern, state.stage).ticks <= 0 && guard++ < 4)
            advanceStage(npc, target, document, state);
    }

    private static void advanceStage(LivingEntity npc, LivingEntity target, BattleworkDocument document, State state) {
        if (state.stage == StageKind.WINDUP) state.stage = StageKind.ACTION;
        else if (state.stage == StageKind.ACTION) state.stage = StageKind.RECOVERY;
        else {
            // Leaving recovery is the only path that finishes a pattern as completed.
            finish(npc, document, state, true);
            return;
        }
        state.stageTick = 0;
        // Repeat counts are per stage, so a new stage starts with every event's count at zero.
        state.repeatCounts.clear();
        enterStage(npc, target, document, state, stage(state.pattern, state.stage));
        advanceZeroLengthStages(npc, target, document, state);
    }

    /**
     * Called on every stage entry. It releases any hold, decides whether the stage animation plays
     * now, is deferred, or is treated as already running, and then fires tick-0 events.
     */
    private static void enterStage(LivingEntity npc, LivingEntity target, BattleworkDocument document,
                                    State state, BattleworkDocument.Stage stage) {
        state.stageMovementHeld = false;
        state.animationStarted = false;
        // With native attacks suppressed, navigation is stopped on each stage entry unless a
        // motion is driving the NPC.
        if (document.combat.suppressNativeAttacks && !BattleworkMotionController.active(npc) && npc instanceof Mob mob)
            stopNavigation(mob);
        if (stage.stopHorizontal || "hold".equals(stage.movement.type)) stopHorizontal(npc);
        if (stage.faceTarget && target != null) NpcSpellCaster.faceBattleworkTarget(npc, target);
        // A recovery stage never cuts off an authored clip from a cast, an animation action or an
        // earlier stage while that clip's lease is still running. Its animation then stays
        // unstarted so resumeDeferredStageAnimation can play it after the lease ends.
        boolean recoveryWouldCutAuthoredClip = state.stage == StageKind.RECOVERY
            && !BattleworkAnimationPolicy.stageMayReplaceAuthoredAnimation(
                npc.tickCount, state.authoredAnimationLeaseUntil);
        if (!recoveryWouldCutAuthoredClip
            && (BattleworkAnimationPolicy.shouldStartStage(stage, state.activeAnimationKey)
            || BattleworkAnimationPolicy.stageMayReplaceAuthoredAnimation(
            npc.tickCount, state.authoredAnimationLeaseUntil))) {
            // The clip is asked to last across this stage and any following stages that the policy
            // counts as contiguous.
            int duration = BattleworkAnimationPolicy.contiguousStageTicks(state.pattern, state.stage.ordinal());
            state.animationStarted = playAnimation(npc, stage.animation, duration);
            if (state.animationStarted) {
                state.activeAnimationKey = BattleworkAnimationPolicy.playbackKey(stage.animation);
                // Windup and action clips take a lease so the recovery that follows will not
                // interrupt them. A recovery clip takes none.
                if (state.stage != StageKind.RECOVERY)
                    claimAuthoredAnimation(npc, state, stage.animation, duration);
            } else state.activeAnimationKey = "";
        } else if (!recoveryWouldCutAuthoredClip
            && BattleworkAnimationPolicy.isConfigured(stage.animation)) {
            // A configured clip that the policy says not to restart, while a lease is still
            // active, counts as already playing, so it is not started again later.
            state.animationStarted = true;
        } else if (!BattleworkAnimationPolicy.isConfigured(stage.animation)
            && BattleworkAnimationPolicy.stageMayReplaceAuthoredAnimation(
            npc.tickCount, state.authoredAnimationLeaseUntil)) {
            // A stage without its own clip clears the playing key once no lease protects it, so a
            // later stage with the same clip starts fresh.
            state.activeAnimationKey = "";
        }
        runEvents(npc, target, document, state, stage, 0);
    }

    /**
     * Starts a stage clip that was held back by a lease, once the lease expires. It plays only for
     * what is left of the stage. With a 20-tick stage and the lease ending at stageTick 12, it
     * plays for 8 ticks, and never less than 1.
     */
    private static void resumeDeferredStageAnimation(LivingEntity npc, State state,
                                                      BattleworkDocument.Stage stage) {
        if (state.animationStarted || !BattleworkAnimationPolicy.isConfigured(stage.animation)
            || !BattleworkAnimationPolicy.stageMayReplaceAuthoredAnimation(
            npc.tickCount, state.authoredAnimationLeaseUntil)) return;
        int remaining = Math.max(1, stage.ticks - state.stageTick);
        state.animationStarted = playAnimation(npc, stage.animation, remaining);
        if (state.animationStarted)
            state.activeAnimationKey = BattleworkAnimationPolicy.playbackKey(stage.animation);
    }

    /**
     * Completed patterns get the larger of their own cooldown and the global cooldown (40 and 60
     * give 60), update repetition history and the stationary streak, then queue a combo or set a
     * recovery delay. Failed or empty runs only get the retry delay and cancel skill,
     * owned-action, script and tether work; motions keep running. Both paths clear the per-pattern
     * fields.
     */
    private static void finish(LivingEntity npc, BattleworkDocument document, State state, boolean completed) {
        BattleworkDocument.Pattern pattern = state.pattern;
        int now = npc.tickCount;
        if (pattern != null && completed) {
            state.cooldowns.put(pattern.id, now + Math.max(pattern.cooldownTicks, document.manager.globalCooldownTicks));
            state.previousPattern = state.lastPattern;
            state.lastPattern = pattern.id;
            state.lastRole = pattern.role;
            if (pattern.mobility) {
                state.lastMobilityTick = now;
                state.stationaryStreak = 0;
            } else state.stationaryStreak++;
            BattleworkDocument.Combo combo = pattern.trigger.passive() ? null : chooseCombo(pattern, document, state, npc);
            if (combo != null) {
                // A combo leaves readyTick as it was and is gated by pendingReadyTick instead. A
                // negative delayMinTicks means the fixed delayTicks is used.
                state.pendingPatternId = combo.patternId;
                state.pendingReadyTick = now + (combo.delayMinTicks < 0 ? combo.delayTicks : randomBetween(combo.delayMinTicks, combo.delayMaxTicks));
            } else {
                int patternRecovery = pattern.recoveryMinTicks < 0 ? pattern.recoveryTicks
                    : randomBetween(pattern.recoveryMinTicks, pattern.recoveryMaxTicks);
                // Recovery is the longer of the pattern's own recovery, fixed or random, and a
                // random manager recovery.
                state.readyTick = now + Math.max(patternRecovery, randomBetween(document.manager.recoveryMin, document.manager.recoveryMax));
            }
        } else {
            state.readyTick = now + document.combat.retryDelayTicks;
            NpcSkillRuntimeService.cancel(npc);
            CombatModActionBridge.cancelOwned(npc);
            BattleworkOwnedSkillRuntime.cancel(npc);
            BattleworkTetherController.cancel(npc);
        }
        state.pattern = null;
        state.stageTick = 0;
        state.targetId = null;
        state.animationStarted = false;
        state.activeAnimationKey = "";
        state.authoredAnimationLeaseUntil = Integer.MIN_VALUE;
        state.repeatCounts.clear();
        stopHorizontal(npc);
    }

    /**
     * Each limit comes from the highest phase reached that has it set, where negative means unset
     * and falls back to the base value. The chain depth resets to zero whenever no combo follows.
     * With maxCombo 2, the third finish in a chain returns null.
     */
    private static BattleworkDocument.Combo chooseCombo(BattleworkDocument.Pattern pattern, BattleworkDocument document, State state, LivingEntity npc) {
        int maxCombo = state.phase >= 3 && document.manager.maxComboPhase3 >= 0 ? document.manager.maxComboPhase3
            : state.phase >= 2 && document.manager.maxComboPhase2 >= 0 ? document.manager.maxComboPhase2
            : document.manager.maxCombo;
        if (pattern.combos.isEmpty() || state.comboDepth >= maxCombo) { state.comboDepth = 0; return null; }
        double comboChance = state.phase >= 3 && pattern.comboChancePhase3 >= 0D ? pattern.comboChancePhase3
            : state.phase >= 2 && pattern.comboChancePhase2 >= 0D ? pattern.comboChancePhase2 : pattern.comboChancePercent;
        if (Math.random() * 100D >= comboChance) { state.comboDepth = 0; return null; }
        List<BattleworkDocument.Combo> choices = new ArrayList<>();
        double total = 0D;
        for (BattleworkDocument.Combo combo : pattern.combos) {
            // Combo conditions are checked against the mob's current movement target, not the
            // finished pattern's target. Combos with no weight or an unknown follow-up pattern are
            // left out.
            if (!conditionsPass(combo.conditions, npc, movementTarget(npc instanceof Mob mob ? mob : null), state) || combo.chancePercent <= 0D) continue;
            if (document.findPattern(combo.patternId) == null) continue;
            choices.add(combo);
            total += combo.chancePercent;
        }
        if (total <= 0D) { state.comboDepth = 0; return null; }
        // Weighted roll over the remaining combos. With weights 30 and 70 and a roll of 45, the
        // first leaves 15 and the second drops below zero, so the second combo is chosen and the
        // depth grows by one.
        double roll = Math.random() * total;
        for (BattleworkDocument.Combo combo : choices) {
            roll -= combo.chancePercent;
            if (roll < 0D) { state.comboDepth++; return combo; }
        }
        state.comboDepth = 0;
        return null;
    }

    /**
     * An event fires at its at tick and then every interval ticks while its count limit allows.
     * With at 5, interval 4 and count 3 it fires at 5, 9 and 13. A failed chance roll or failed
     * condition does not use up a repeat; the next due tick tries again.
     */
    private static void runEvents(LivingEntity npc, LivingEntity target, BattleworkDocument document, State state, BattleworkDocument.Stage stage, int tick) {
        for (BattleworkDocument.TimelineEvent event : stage.events) {
            int count = state.repeatCounts.getOrDefault(event.id, 0);
            boolean due = tick == event.at;
            if (!due && event.interval > 0 && count < event.count && tick >= event.at)
                due = (tick - event.at) % event.interval == 0;
            if (!due || count >= event.count || Math.random() * 100D >= event.chancePercent
                || !conditionsPass(event.conditions, npc, target, state)) continue;
            state.repeatCounts.put(event.id, count + 1);
            // The default mob attack effect plays once per firing, before the event's actions.
            BattleworkFxRuntime.playDefaultMobAttack(npc, event);
            for (int actionIndex = 0; actionIndex < event.actions.size(); actionIndex++) {
                BattleworkDocument.Action action = event.actions.get(actionIndex);
                // The key "patternId/eventId/actionIndex" identifies one action slot and is what
                // hitbox hit memory is keyed by.
                String actionKey = (state.pattern == null ? "" : state.pattern.id)
                    + "/" + event.id + "/" + actionIndex;
                executeAction(npc, target, document, state, stage, action, actionKey, count + 1);
            }
        }
    }

    /**
     * State and stage are null for death actions, so every branch that touches state checks it.
     * "dispatched" is only a placeholder; most branches replace it with success or failure.
     */
    private static void executeAction(LivingEntity npc, LivingEntity target, BattleworkDocument document,
                                      State state, BattleworkDocument.Stage stage,
                                      BattleworkDocument.Action action, String actionKey,
                                      int occurrence) {
        if (action == null || !passesActionChance(action, npc, state)) return;
        if (state != null) {
            state.lastAction = action.type;
            state.lastResult = "dispatched";
        }
        switch (action.type) {
            case "lorvifen_battleworks:skill" -> {
                // The skill runs with the NPC aimed at the target, and the current phase is passed
                // in (1 when there is no state).
                NpcSkillResult result = NpcSpellCaster.withBattleworkAim(npc, target,
                    () -> BattleworkSkillActions.use(npc, target, action, state == null ? 1 : state.phase));
                if (state != null) {
                    state.lastResult = result.success() ? "success" : "failure";
                    state.lastDetail = result.code() + ": " + result.message();
                }
                if (state != null && !action.text("resultId", "").isBlank())
                    state.actionResults.put(action.text("resultId", ""), result.success());
                // A successful cast clip takes a lease of 1 to 600 ticks. animationStarted is
                // cleared so the stage clip resumes once the cast clip's lease runs out.
                BattleworkCastAnimation.onCast(action, result.success(), (castAnimation, castDuration) -> {
                    int lease = Math.max(1, Math.min(600, castDuration));
                    boolean playedCast = playAnimation(npc, castAnimation, lease);
                    if (playedCast && state != null) {
                        claimAuthoredAnimation(npc, state, castAnimation, lease);
                        state.animationStarted = false;
                    }
                });
                if (!result.success()) {
                    // Failures are grouped by skill and status code. The per-NPC map is emptied
                    // once it holds 64 keys, and a game time that moved backwards also allows a
                    // new log line.
                    String key = result.skillId() + "/" + result.code();
                    long now = npc.level().getGameTime();
                    Map<String, Long> failures = SKILL_FAILURES.computeIfAbsent(npc, ignored -> new HashMap<>());
                    Long last = failures.get(key);
                    // The same failure is logged at most once per 100 ticks.
                    if (last == null || now < last || now - last >= 100L) {
                        if (failures.size() >= 64) failures.clear();
                        failures.put(key, now);
                        CnpcIronsSpellBridgeMod.log("Battleworks skill failed: npc="
                            + npc.getUUID() + " pattern=" + (state == null || state.pattern == null
                            ? "death" : state.pattern.id) + " skill=" + result.skillId()
                            + " status=" + result.code()
                            + " cooldown=" + result.cooldownTicks()
                            + " reason=" + result.message());
                    }
                }
            }
            case "lorvifen_battleworks:animation" -> {
                // Defaults: drm_behavior provider, clip from "animation", then "behavior", then
                // "attack", played once at speed 1 with a 2-tick fade.
                BattleworkDocument.Animation animation = new BattleworkDocument.Animation();
                animation.provider = action.text("provider", "drm_behavior");
                animation.id = action.text("animation", action.text("behavior", "attack"));
                animation.playback = action.text("playback", "once");
                animation.speed = action.decimal("speed", 1D);
                animation.fadeTicks = action.integer("fadeTicks", 2);
                animation.clamp();
                // On a stage's first tick, an action that would play the same clip the stage just
                // started is skipped rather than restarting it.
                if (state != null && state.stageTick == 0
                    && BattleworkAnimationPolicy.playbackKey(animation).equals(state.activeAnimationKey)) return;
                // Duration defaults to 20 ticks and is clamped to 1..600.
                int duration = Math.max(1, Math.min(600, action.integer("durationTicks", 20)));
                boolean played = playAnimation(npc, animation, duration);
                if (played && state != null) {
                    claimAuthoredAnimation(npc, state, animation, duration);
                    state.animationStarted = false;
                }
                storeResult(state, action, played);
            }
            case "lorvifen_battleworks:face_target" -> {
                if (target != null) NpcSpellCaster.faceBattleworkTarget(npc, target);
            }
            case "lorvifen_battleworks:movement" ->
                BattleworkMotionController.start(npc, target, BattleworkMotion.Spec.action(action));
            case "lorvifen_battleworks:pull_target" ->
                BattleworkTargetMovementController.startPull(npc, target,
                    BattleworkTargetMovement.PullSpec.action(action));
            case "lorvifen_battleworks:move_target_relative" ->
                BattleworkTargetMovementController.moveRelative(npc, target,
                    BattleworkTargetMovement.RelativeSpec.action(action));
            case "lorvifen_battleworks:move_target_absolute" ->
                BattleworkTargetMovementController.moveAbsolute(npc, target,
                    BattleworkTargetMovement.AbsoluteSpec.action(action));
            case "lorvifen_battleworks:sound", "lorvifen_battleworks:title",
                 "lorvifen_battleworks:command" ->
                BattleworkFxRuntime.execute(npc, target, action);
            case "lorvifen_battleworks:hold" -> {
                BattleworkMotionController.cancel(npc);
                stopHorizontal(npc);
                // With untilStageEnd, stage movement stays off until the next stage is entered,
                // because enterStage clears stageMovementHeld.
                if (state != null && action.bool("untilStageEnd", false))
                    state.stageMovementHeld = true;
            }
            case "lorvifen_battleworks:spawn_projectile",
                 "lorvifen_battleworks:release_projectiles",
                 "lorvifen_battleworks:remove_projectiles" ->
                storeResult(state, action, BattleworkProjectileController.execute(
                    npc, target, action, state == null ? Map.of() : state.anchors));
            case "lorvifen_battleworks:summon_clone",
                 "lorvifen_battleworks:dismiss_summons" ->
                storeResult(state, action, BattleworkSummonController.execute(
                    npc, target, action, state == null ? Map.of() : state.anchors));
            case "lorvifen_battleworks:save_position" ->
                storeResult(state, action, state != null && BattleworkSpatialActions.save(
                    npc, target, action, state.anchors));
            case "lorvifen_battleworks:clear_position" ->
                storeResult(state, action, state != null && BattleworkSpatialActions.clear(
                    action, state.anchors));
            case "lorvifen_battleworks:move_to_position" ->
                storeResult(state, action, state != null && BattleworkSpatialActions.move(
                    npc, target, action, state.anchors));
            case "lorvifen_battleworks:hitbox_at_position" -> {
                // A missing anchor, or a call without state, counts as a failure without running
                // the hitbox.
                BattleworkSpatialActions.Anchor anchor = state == null ? null
                    : BattleworkSpatialActions.get(action, state.anchors);
                boolean hit = anchor != null && executeHitbox(
                    npc, target, document, action, state, actionKey, occurrence, anchor) > 0;
                storeResult(state, action, hit);
            }
            case "lorvifen_battleworks:particle_shape" ->
                storeResult(state, action, BattleworkParticlePlayback.start(
                    npc, target, document, action, state == null ? Map.of() : state.anchors));
            case "lorvifen_battleworks:hitbox" -> {
                // When the stage faces its target, the hitbox runs inside the aim wrapper so its
                // orientation follows the target. The result is stored inside executeHitbox.
                if (stage != null && stage.faceTarget && target != null) {
                    NpcSpellCaster.withBattleworkAim(npc, target, () -> {
                        executeHitbox(npc, target, document, action, state, actionKey,
                            occurrence, null);
                        return null;
                    });
                } else executeHitbox(npc, target, document, action, state, actionKey, occurrence, null);
            }
            default -> {
                // Advanced actions read and write state.values, which conditions can test. Without
                // state they get a throwaway map. Other types go through the legacy action
                // registry.
                boolean result = BattleworkAdvancedActions.supports(action.type)
                    ? BattleworkAdvancedActions.execute(npc, target, action,
                    state == null ? new HashMap<>() : state.values)
                    : executeRegisteredAction(npc, target, document, state, action);
                storeResult(state, action, result);
            }
        }
    }

    /**
     * Death actions run with no State, no stage and a fixed action key, so anchor actions fail and
     * hit policies only remember hits within a single call.
     */
    static void executeDeathAction(LivingEntity npc, LivingEntity killer,
                                   BattleworkDocument document,
                                   BattleworkDocument.Action action) {
        executeAction(npc, killer, document, null, null, action, "death", 1);
    }

    /**
     * Copies the named hitbox definition into an executor spec, applies the hit policy, and
     * returns how many entities were hit. An unknown hitbox id returns 0 before any result is
     * stored.
     */
    private static int executeHitbox(LivingEntity npc, LivingEntity target,
                                     BattleworkDocument document,
                                     BattleworkDocument.Action action, State state,
                                     String actionKey, int occurrence,
                                     BattleworkSpatialActions.Anchor anchor) {
        BattleworkDocument.Hitbox source = document.findHitbox(action.text("hitboxId", ""));
        if (source == null) return 0;
        MobHitboxExecutor.HitboxSpec spec = new MobHitboxExecutor.HitboxSpec();
        spec.shapeType = source.shape;
        // The damage multiplier is floored at zero, so 8 damage times 1.5 gives 12 and a negative
        // multiplier gives 0.
        spec.damage = source.damage * Math.max(0D, action.decimal("damageMultiplier", 1D));
        spec.knockback = action.decimal("knockback", 0D);
        spec.radius = source.radius;
        spec.width = source.width;
        spec.height = source.height;
        spec.depth = source.depth;
        spec.thickness = source.thickness;
        spec.rotationYawDegrees = source.yaw;
        spec.rotationPitchDegrees = source.pitch;
        spec.offsetX = source.offsetX;
        spec.offsetY = source.offsetY;
        spec.offsetZ = source.offsetZ;
        spec.steps = source.sweepSteps;
        spec.arcStartH = source.arcStartYaw;
        spec.arcStartV = source.arcStartPitch;
        spec.arcEndH = source.arcEndYaw;
        spec.arcEndV = source.arcEndPitch;
        spec.lockedOnly = source.lockedTargetOnly || action.bool("lockedTargetOnly", false);
        spec.effectId = source.effectId;
        spec.effectAmplifier = source.effectAmplifier;
        spec.effectDurationTicks = source.effectDurationTicks;
        spec.effectShowParticles = source.effectShowParticles;
        spec.effectAmbient = source.effectAmbient;
        // The hit volume stays active for 12 ticks, matching the debug display sent below.
        spec.timeTicks = 12;
        for (BattleworkDocument.Point point : source.points)
            spec.points.add(new MobHitboxExecutor.HitPoint(point.x, point.y, point.z));

        // once_per_pattern remembers every entity hit by this action slot until the next begin.
        // once_per_repeat adds the occurrence to the key, so each repeat of the event keeps its
        // own memory. cooldown stores the tick at which an entity may be hit again. Any other
        // policy hits freely and ignores memory.
        String policy = action.text("hitPolicy", "unlimited");
        String memoryKey = actionKey
            + ("once_per_repeat".equals(policy) ? "/" + occurrence : "");
        Map<UUID, Integer> memory = state == null ? new HashMap<>()
            : state.hitMemory.computeIfAbsent(memoryKey, ignored -> new HashMap<>());
        int now = npc.tickCount;
        int cooldown = Math.max(1, Math.min(12_000, action.integer("targetCooldownTicks", 10)));
        Predicate<LivingEntity> filter = candidate -> switch (policy) {
            case "once_per_pattern",
                 "once_per_repeat" -> !memory.containsKey(candidate.getUUID());
            // With targetCooldownTicks 10, an entity hit at tick 200 can be hit again from tick
            // 210. The value is clamped to 1..12000.
            case "cooldown" ->
                memory.getOrDefault(candidate.getUUID(), Integer.MIN_VALUE) <= now;
            default -> true;
        };
        Consumer<LivingEntity> applied = candidate -> {
            if ("once_per_pattern".equals(policy)
                || "once_per_repeat".equals(policy))
                memory.put(candidate.getUUID(), Integer.MAX_VALUE);
            else if ("cooldown".equals(policy))
                memory.put(candidate.getUUID(), now + cooldown);
        };
        int hits = anchor == null
            ? MobHitboxExecutor.executeHitbox(npc, target, spec, filter, applied)
            : MobHitboxExecutor.executeHitboxAt(npc, target, spec, anchor.position(),
            anchor.yawDegrees(), filter, applied);
        // Debug shapes are sent only for hitboxes placed around the NPC, not for anchored ones.
        if (anchor == null) CnpcIronsNetwork.sendHitboxDebug(npc, spec, 12);
        storeResult(state, action, hits > 0);
        return hits;
    }

    /**
     * Runs an action through the legacy registry. With state, parameters are first copied and
     * phase variants replace their base keys. In phase 2, damage 6 with damagePhase2 9 becomes
     * damage 9, and the document's own action is untouched. The legacy profile is rebuilt on every
     * call.
     */
    private static boolean executeRegisteredAction(LivingEntity npc, LivingEntity target, BattleworkDocument document, State state, BattleworkDocument.Action action) {
        if (state != null) {
            BattleworkDocument.Action resolved = new BattleworkDocument.Action();
            resolved.type = action.type;
            resolved.chancePercent = action.chancePercent;
            resolved.params = new LinkedHashMap<>(action.params);
            // Phase-specific parameters ("damagePhase2" etc.) override the base value.
            for (String key : List.of("damage", "level", "size", "durationTicks")) {
                String phaseKey = key + "Phase" + state.phase;
                if (resolved.params.containsKey(phaseKey)) resolved.params.put(key, resolved.params.get(phaseKey));
            }
            action = resolved;
        }
        MobProfileDocument compatibility = document.toLegacyProfile();
        MobProfileDocument.MobPattern pattern = compatibility.findPattern(state != null && state.pattern != null ? state.pattern.id : "");
        return MobActionRegistry.execute(new MobActionContext(npc, target, compatibility, pattern, npc.tickCount), action.toLegacy());
    }

    private static boolean passesActionChance(BattleworkDocument.Action action, LivingEntity npc, State state) {
        double chance = action.chancePercent;
        // Missing health and phase raise the chance. A base of 40 with health 25/100 and
        // missingHealthChanceBonus 40 gives 70, and chanceBonusPhase3 10 makes it 80 in phase 3.
        if (npc != null) chance += (1D - npc.getHealth() / Math.max(1D, npc.getMaxHealth())) * action.decimal("missingHealthChanceBonus", 0D);
        if (state != null) chance += state.phase >= 3 ? action.decimal("chanceBonusPhase3", 0D)
            : state.phase >= 2 ? action.decimal("chanceBonusPhase2", 0D) : 0D;
        chance = Math.max(0D, Math.min(100D, chance));
        // The result is clamped to 0..100. 100 always passes and 0 never does.
        return chance >= 100D || chance > 0D && Math.random() < chance / 100D;
    }

    /**
     * Results stored under a resultId are what the action_succeeded and action_failed conditions
     * read.
     */
    private static void storeResult(State state, BattleworkDocument.Action action, boolean result) {
        if (state != null) state.lastResult = result ? "success" : "failure";
        if (state != null && action != null && !action.text("resultId", "").isBlank())
            state.actionResults.put(action.text("resultId", ""), result);
    }

    /**
     * Marks a clip as authored and protects it until tickCount plus duration, so a clip at tick
     * 500 lasting 30 holds its lease until 530.
     */
    private static void claimAuthoredAnimation(LivingEntity npc, State state,
                                               BattleworkDocument.Animation animation,
                                               int duration) {
        state.activeAnimationKey = BattleworkAnimationPolicy.playbackKey(animation);
        state.authoredAnimationLeaseUntil = npc.tickCount + Math.max(1, duration);
    }

    /**
     * Fires a hit-region projectile from the recorded break contact, exposed as the
     * "break_contact" anchor. A pattern running during a zombie rupture is cancelled first. An
     * attacker that is not a valid target leaves the projectile without a target.
     */
    static void spawnHitRegionProjectile(LivingEntity npc, Entity attacker,
                                         BattleworkDocument.Action action,
                                         BattleworkSpatialActions.Anchor contact) {
        State state = STATES.get(npc.getUUID());
        if (state != null && state.pattern != null && zombieRupturePlaying(npc)) cancelForStagger(npc);
        LivingEntity target = attacker instanceof LivingEntity living && validTarget(npc, living)
            ? living
            : null;
        BattleworkProjectileController.execute(npc, target, action,
            Map.of("break_contact", contact));
    }

    /**
     * Battlework mobs play the region clip directly and always report success. Other entities try
     * it as a geckolib clip, without the model-change block or failure logging that playAnimation
     * adds.
     */
    static boolean playHitRegionAnimation(LivingEntity npc, String clip, int duration) {
        if (npc instanceof BattleworkMob mob) {
            mob.playHitRegion(clip, duration);
            return true;
        }
        BattleworkDocument.Animation animation = new BattleworkDocument.Animation();
        animation.provider = "geckolib";
        animation.id = clip;
        return tryPlayAnimation(npc, animation, duration);
    }

    private static boolean playAnimation(LivingEntity npc, BattleworkDocument.Animation animation, int duration) {
        // No clip starts while a hit-region model change is playing.
        if (BattleworkHitRegions.modelChangePlaying(npc)) return false;
        boolean played = tryPlayAnimation(npc, animation, duration);
        if (!played && npc != null && BattleworkAnimationPolicy.isConfigured(animation)) {
            String key = BattleworkAnimationPolicy.playbackKey(animation);
            Map<String, Long> failures = ANIMATION_FAILURES.computeIfAbsent(npc, ignored -> new HashMap<>());
            long now = npc.tickCount;
            // The -1000 default makes the first failure for a key log right away. After that each
            // key logs at most once per 100 ticks, and the map is emptied at 64 keys.
            if (now - failures.getOrDefault(key, -1_000L) >= 100L) {
                if (failures.size() >= 64) failures.clear();
                failures.put(key, now);
                NpcModelSettings model = NpcModelApi.settings(npc);
                CnpcIronsSpellBridgeMod.log("Battleworks animation failed: npc="
                    + npc.getUUID() + " provider=" + animation.provider
                    + " clip=" + animation.id
                    + " model=" + (model == null ? "none" : model.provider));
            }
        }
        return played;
    }

    private static boolean tryPlayAnimation(LivingEntity npc,
                                             BattleworkDocument.Animation animation,
                                             int duration) {
        if (npc == null || animation == null) return false;
        // clamp() mutates the animation itself before it is checked and played.
        animation.clamp();
        if (!BattleworkAnimationPolicy.isConfigured(animation)) return false;
        // Battlework mobs try their own player first, with vanilla_swing mapped to the "attack"
        // clip. If it declines, the model API path below is tried.
        if (npc instanceof BattleworkMob mob) {
            String clip = "vanilla_swing".equals(animation.provider)
                ? "attack" : animation.id;
            if (mob.play(clip, animation.speed, animation.playback, duration)) return true;
        }
        NpcModelSettings modelSettings = NpcModelApi.settings(npc);
        if (!BattleworkAnimationPolicy.compatibleWithModel(
            animation.provider, modelSettings == null ? "" : modelSettings.provider)) return false;
        // vanilla_swing always reports success: the model's attack behavior if it plays, otherwise
        // a plain main-hand swing.
        if ("vanilla_swing".equals(animation.provider)) {
            if (NpcModelApi.playBehavior(npc, "attack", Math.max(1, Math.min(600, duration))))
                return true;
            npc.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
            return true;
        }
        // drm_behavior names a behavior that the model settings resolve to a real clip and
        // provider. Its speed multiplier scales the requested speed, and an unbound behavior
        // fails.
        if ("drm_behavior".equals(animation.provider)) {
            NpcAnimationBinding binding = modelSettings == null
                ? null
                : modelSettings.resolvedBehavior(animation.id);
            if (binding == null || binding.clip == null || binding.clip.isBlank()) return false;
            return playResolvedAnimation(npc, binding.resolvedProvider(modelSettings), binding.clip,
                animation.playback, binding.speedMultiplier * animation.speed,
                animation.fadeTicks, duration);
        }
        return playResolvedAnimation(npc, animation.provider, animation.id, animation.playback,
            animation.speed, animation.fadeTicks, duration);
    }

    private static boolean playResolvedAnimation(LivingEntity npc, String provider,
                                                  String clip, String playback,
                                                  double speed, int fadeTicks,
                                                  int duration) {
        int safeDuration = Math.max(1, Math.min(600, duration));
        // Duration is clamped to 1..600 ticks and speed to 0.05..8, with non-finite speed replaced
        // by 1.
        double safeSpeed = Double.isFinite(speed) ? Math.max(0.05D, Math.min(8D, speed)) : 1D;
        // The "model" provider ignores the clip and plays the model's attack behavior.
        if ("model".equals(provider))
            return NpcModelApi.playBehavior(npc, "attack", Math.max(1, Math.min(600, duration)));
        return NpcModelApi.playAnimation(npc, provider, clip,
            BattleworkAnimationPolicy.normalizePlayback(playback), safeSpeed, safeDuration);
    }

    /**
     * Applies a stage's movement for one tick. Timed movement delegates to the first segment
     * covering this tick, with a local tick starting at 1, so segment 5..10 at tick 7 runs local
     * tick 3. Motion-controller types start once on tick 1. Other types overwrite horizontal
     * velocity toward or around the target every tick and keep the vertical part.
     */
    private static void applyMovement(LivingEntity npc, LivingEntity target, BattleworkDocument.Movement movement, State state, int tick) {
        if (movement == null || "none".equals(movement.type)) return;
        if ("timed".equals(movement.type)) {
            for (BattleworkDocument.MotionSegment segment : movement.segments) {
                if (tick < segment.start || tick > segment.end) continue;
                BattleworkDocument.Movement nested = new BattleworkDocument.Movement();
                nested.type = segment.type;
                nested.speed = segment.speed;
                nested.direction = segment.direction;
                nested.distance = segment.distance;
                nested.verticalPower = segment.verticalPower;
                nested.durationTicks = segment.durationTicks;
                applyMovement(npc, target, nested, state, tick - segment.start + 1);
                return;
            }
            return;
        }
        if (BattleworkMotion.TYPES.contains(movement.type)) {
            if (tick == 1 && !BattleworkMotionController.active(npc))
                BattleworkMotionController.start(npc, target, BattleworkMotion.Spec.stage(movement));
            return;
        }
        // Velocity-style movement yields to a running motion.
        if (BattleworkMotionController.active(npc)) return;
        if ("hold".equals(movement.type)) { stopHorizontal(npc); return; }
        if (target == null) return;
        double dx = target.getX() - npc.getX();
        double dz = target.getZ() - npc.getZ();
        // The 0.001 floor keeps the unit vector finite when the NPC stands on the target's
        // horizontal position.
        double distance = Math.max(0.001D, Math.sqrt(dx * dx + dz * dz));
        double ux = dx / distance;
        double uz = dz / distance;
        double speed = movement.speed;
        double vx = 0D, vz = 0D;
        switch (movement.type) {
            case "toward", "dash" -> { vx = ux * speed; vz = uz * speed; }
            case "away" -> { vx = -ux * speed; vz = -uz * speed; }
            // Left and right are the unit direction rotated a quarter turn either way, so they
            // circle the target without changing distance.
            case "left" -> { vx = uz * speed; vz = -ux * speed; }
            case "right" -> { vx = -uz * speed; vz = ux * speed; }
            case "orbit" -> {
                // Orbit moves sideways at speed and corrects the radius by 0.12 per block of
                // error, capped at speed. At radius 4, distance 9 and speed 0.3 the correction is
                // 0.6, capped to 0.3 toward the target.
                double radial = Math.max(-speed, Math.min(speed, (distance - movement.radius) * 0.12D));
                vx = -uz * state.side * speed + ux * radial;
                vz = ux * state.side * speed + uz * radial;
            }
            case "zigzag" -> {
                // Zigzag flips side every switchTicks ticks and adds a quarter of speed forward.
                // With switchTicks 5, ticks 1 to 4 go one way and ticks 5 to 9 the other.
                int side = (tick / movement.switchTicks % 2 == 0) ? state.side : -state.side;
                vx = -uz * side * speed + ux * speed * 0.25D;
                vz = ux * side * speed + uz * speed * 0.25D;
            }
            case "jump" -> {
                vx = ux * speed; vz = uz * speed;
                Vec3 current = npc.getDeltaMovement();
                // Jump sets vertical power only on its first tick, leaving gravity to act
                // afterwards.
                npc.setDeltaMovement(new Vec3(vx, tick == 1 ? movement.verticalPower : current.y(), vz));
                return;
            }
            default -> { return; }
        }
        Vec3 current = npc.getDeltaMovement();
        npc.setDeltaMovement(new Vec3(vx, current.y(), vz));
        if ("dash".equals(movement.type) || movement.tracking)
            NpcSpellCaster.faceBattleworkTarget(npc, target);
    }

    private static void telegraph(LivingEntity npc, BattleworkDocument.Telegraph visual, int tick) {
        // Particles spawn every interval ticks at a height given as a fraction of the NPC's
        // bounding-box height.
        if (visual == null || visual.particle.isBlank() || tick % visual.interval != 0 || !(npc.level() instanceof ServerLevel level))
            return;
        try {
            Identifier id = Identifier.parse(visual.particle);
            ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.getOptional(id).orElse(null);
            if (type instanceof ParticleOptions particle) {
                level.sendParticles(particle, npc.getX(), npc.getY() + npc.getBbHeight() * visual.yOffset, npc.getZ(),
                    visual.count, visual.spread, visual.spread, visual.spread, visual.speed);
            }
        } catch (RuntimeException ignored) {
            // Invalid particle ids are ignored.
        }
    }

    /**
     * Passive patterns stay locked to their stored target or get none. Otherwise the order is the
     * mob's own target, then the stored target id, then an optional scan. The scan takes the
     * nearest valid living entity inside the scan cube and the arena, filtered by field of view
     * and line of sight, and makes it the mob's target.
     */
    private static LivingEntity resolveTarget(LivingEntity npc, BattleworkDocument document, State state) {
        if (state.pattern != null && state.pattern.trigger.passive() && state.targetId != null && npc.level() instanceof ServerLevel server) {
            Entity locked = server.getEntity(state.targetId);
            return locked instanceof LivingEntity living && validTarget(npc, living) ? living : null;
        }
        LivingEntity current = null;
        if (npc instanceof Mob mob) current = mob.getTarget();
        if (validTarget(npc, current)) return current;
        if (state.targetId != null && npc.level() instanceof ServerLevel server) {
            Entity stored = server.getEntity(state.targetId);
            if (stored instanceof LivingEntity living && validTarget(npc, living)) return living;
        }
        if (!document.combat.targeting.scanWhenNoTarget) return null;
        Level level = npc.level();
        double range = document.combat.targeting.scanRange;
        AABB box = new AABB(npc.getX() - range, npc.getY() - range, npc.getZ() - range,
            npc.getX() + range, npc.getY() + range, npc.getZ() + range);
        List<Entity> entities = level.getEntities(npc, box, candidate -> candidate instanceof LivingEntity);
        if (entities.isEmpty()) return null;
        BattleworkDocument.Targeting targeting = document.combat.targeting;
        double yaw = Math.toRadians(npc.getYRot());
        // Horizontal facing vector from yaw: (-sin, cos).
        double lookX = -Math.sin(yaw);
        double lookZ = Math.cos(yaw);
        // Half the field of view as a dot-product threshold. A 120-degree view gives cos 60 = 0.5.
        double minDot = Math.cos(Math.toRadians(targeting.fovDegrees * 0.5D));
        LivingEntity selected = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (Entity entity : entities) {
            LivingEntity candidate = (LivingEntity) entity;
            if (!validTarget(npc, candidate)
                || !document.combat.arena.contains(candidate.getX(), candidate.getY(), candidate.getZ()))
                continue;
            double distance = npc.distanceToSqr(candidate);
            // Farther candidates are dropped before the field-of-view and line-of-sight tests, so
            // the line-of-sight raycast only runs for entities closer than the current best.
            if (selected != null && Double.compare(distance, nearest) >= 0) continue;
            if (targeting.fovDegrees < 359.9D && !insideFov(npc, candidate, lookX, lookZ, minDot)) continue;
            if (targeting.requireLineOfSight && !npc.hasLineOfSight(candidate)) continue;
            selected = candidate;
            nearest = distance;
        }
        if (selected != null && npc instanceof Mob mob) {
            try { mob.setTarget(selected); } catch (Throwable ignored) {}
        }
        return selected;
    }

    private static boolean startPassive(LivingEntity npc, LivingEntity target, BattleworkDocument document,
                                         State state, int now) {
        // The scheduler releases the first queued passive whose pattern still exists, is passive
        // and is usable against its own target. Starting it clears any pending combo and the chain
        // depth.
        BattleworkPassiveScheduler.Pending request = state.passives.take(now, queued -> {
            BattleworkDocument.Pattern passiveDef = document.findPattern(queued.patternId());
            return passiveDef != null && passiveDef.trigger.passive()
                && canUse(npc, passiveTarget(npc, target, queued), document, state, passiveDef, now, false);
        });
        if (request == null) return false;
        BattleworkDocument.Pattern passive = document.findPattern(request.patternId());
        state.pendingPatternId = "";
        state.comboDepth = 0;
        state.passives.started(passive, now);
        begin(npc, passiveTarget(npc, target, request), document, state, passive, false);
        return true;
    }

    /**
     * A request without a target id uses the fallback, which may be null. A stored id that no
     * longer resolves to a valid target gives null, not the fallback.
     */
    private static LivingEntity passiveTarget(LivingEntity npc, LivingEntity fallback,
                                              BattleworkPassiveScheduler.Pending request) {
        if (request.targetId() == null) return fallback;
        if (npc.level() instanceof ServerLevel level) {
            Entity entity = level.getEntity(request.targetId());
            return entity instanceof LivingEntity living && validTarget(npc, living) ? living : null;
        }
        return null;
    }

    /**
     * Never valid: null, the NPC itself, another dimension, dead or removed entities, or players
     * in creative or spectator mode.
     */
    private static boolean validTarget(LivingEntity npc, LivingEntity target) {
        if (npc == null || target == null || npc == target || npc.level() != target.level()
            || !target.isAlive() || target.isRemoved()) return false;
        return !(target instanceof Player player) || !player.isCreative() && !player.isSpectator();
    }

    /**
     * Horizontal check only. A target straight above or below counts as inside.
     */
    private static boolean insideFov(LivingEntity npc, LivingEntity target, double lookX, double lookZ, double minDot) {
        double dx = target.getX() - npc.getX();
        double dz = target.getZ() - npc.getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.001D) return true;
        double dot = lookX * (dx / length) + lookZ * (dz / length);
        return dot >= minDot;
    }

    /**
     * Horizontal distance, signed vertical offset, and health ratios clamped to 0..1 with max
     * health floored at 1. Without a target, distance is 0, target health reads as full and line
     * of sight is false.
     */
    private static Context context(LivingEntity npc, LivingEntity target) {
        double dx = target == null ? 0D : target.getX() - npc.getX();
        double dz = target == null ? 0D : target.getZ() - npc.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        double vertical = target == null ? 0D : target.getY() - npc.getY();
        double bossHealth = Math.max(0D, Math.min(1D, npc.getHealth() / Math.max(1D, npc.getMaxHealth())));
        double targetHealth = target == null ? 1D : Math.max(0D, Math.min(1D, target.getHealth() / Math.max(1D, target.getMaxHealth())));
        return new Context(distance, vertical, bossHealth, targetHealth, target != null && npc.hasLineOfSight(target));
    }

    private static BattleworkDocument.Stage stage(BattleworkDocument.Pattern pattern, StageKind kind) {
        return switch (kind) {
            case WINDUP -> pattern.windup;
            case ACTION -> pattern.action;
            case RECOVERY -> pattern.recovery;
        };
    }

    /**
     * Everything one NPC remembers between ticks. Only the server tick and damage handlers change
     * it, through STATES.
     */
    private static final class State {
        private String lastAction = "";
        private String lastResult = "";
        private String lastDetail = "";
        /**
         * Queue of passive requests raised by health and damage triggers, consumed by
         * startPassive.
         */
        private final BattleworkPassiveScheduler passives = new BattleworkPassiveScheduler();
        private boolean lastWasPassive;
        private BattleworkDocument.Pattern pattern;
        private StageKind stage = StageKind.WINDUP;
        private int stageTick;
        private UUID targetId;
        private int side = 1;
        private int phase = 1;
        /**
         * Highest phase whose transition pattern has been played or found absent.
         */
        private int transitionedPhase = 1;
        private boolean combatActive;
        private int lastTargetTick;
        /**
         * Earliest tick at which a new pattern may be chosen.
         */
        private int readyTick;
        /**
         * Earliest tick for the pending combo follow-up, separate from readyTick.
         */
        private int pendingReadyTick;
        private String pendingPatternId = "";
        private String lastPattern = "";
        private String previousPattern = "";
        private String lastRole = "";
        /**
         * Tick the last mobility pattern finished, which feeds the mobility urgency and age
         * bonuses.
         */
        private int lastMobilityTick;
        private int stationaryStreak;
        private int comboDepth;
        private boolean animationStarted;
        private String activeAnimationKey = "";
        /**
         * Tick until which an authored clip must not be cut. MIN_VALUE means no lease.
         */
        private int authoredAnimationLeaseUntil = Integer.MIN_VALUE;
        private boolean stageMovementHeld;
        private final Map<String, Integer> cooldowns = new HashMap<>();
        private final Map<String, Integer> repeatCounts = new HashMap<>();
        /**
         * Numeric variables written by advanced actions and reactive success states, and read by
         * default conditions.
         */
        private final Map<String, Double> values = new HashMap<>();
        private final Map<String, Boolean> actionResults = new HashMap<>();
        private final Map<String, BattleworkSpatialActions.Anchor> anchors = new HashMap<>();
        /**
         * Hit memory per action key, mapping entity to a re-hit tick or MAX_VALUE for never.
         */
        private final Map<String, Map<UUID, Integer>> hitMemory = new HashMap<>();
        /**
         * Open damage window per reactive pattern id.
         */
        private final Map<String, DamageWindow> damageWindows = new HashMap<>();
        private final Map<String, Integer> reactiveCooldowns = new HashMap<>();
        private String pendingReactivePatternId = "";
        private boolean statsApplied;
        /**
         * Starts at -1 so the first positive configured speed is always applied.
         */
        private double appliedMovementSpeed = -1D;
        /**
         * Tick of the last regeneration, so it runs at most once per tick.
         */
        private int lastRegenTick = Integer.MIN_VALUE;

        /**
         * Clears combat memory after losing the target, but keeps readyTick, lastTargetTick,
         * lastMobilityTick, applied stats, stage and the diagnostic strings.
         */
        private void resetCombat() {
            passives.clear();
            lastWasPassive = false;
            pattern = null;
            targetId = null;
            pendingPatternId = "";
            combatActive = false;
            animationStarted = false;
            activeAnimationKey = "";
            authoredAnimationLeaseUntil = Integer.MIN_VALUE;
            phase = 1;
            transitionedPhase = 1;
            lastPattern = "";
            previousPattern = "";
            lastRole = "";
            stationaryStreak = 0;
            comboDepth = 0;
            cooldowns.clear();
            repeatCounts.clear();
            values.clear();
            actionResults.clear();
            anchors.clear();
            hitMemory.clear();
            damageWindows.clear();
            reactiveCooldowns.clear();
            pendingReactivePatternId = "";
        }
    }

    /**
     * Immutable window: each counted hit replaces it with a copy that has one more hit and the
     * added damage.
     */
    private record DamageWindow(int startedAt, int hits, double damage) {
    }

    private enum StageKind {
        WINDUP, ACTION, RECOVERY
    }

    private record ScoredPattern(BattleworkDocument.Pattern pattern, double score) {
    }

    private record Context(double distance, double vertical, double bossHealth, double targetHealth, boolean lineOfSight) {
    }

    /**
     * Target used by movement and combo conditions. It follows resolveTarget without scanning, and
     * consults the stored id only while a pattern is active.
     */
    static LivingEntity movementTarget(Mob npc) {
        if (npc == null) return null;
        State state = STATES.get(npc.getUUID());
        if (state != null && state.pattern != null && state.pattern.trigger.passive()
            && state.targetId != null && npc.level() instanceof ServerLevel level) {
            Entity locked = level.getEntity(state.targetId);
            return locked instanceof LivingEntity living && validTarget(npc, living) ? living : null;
        }
        LivingEntity target = npc.getTarget();
        if (validTarget(npc, target)) return target;
        if (state != null && state.pattern != null && state.targetId != null
            && npc.level() instanceof ServerLevel level) {
            Entity entity = level.getEntity(state.targetId);
            if (entity instanceof LivingEntity living && validTarget(npc, living)) return living;
        }
        return null;
    }

    /**
     * Reports whether native mob AI should give way, based on the document, combat state, current
     * target, active pattern and motion. Client-side, dead or unmanaged NPCs never give way.
     */
    public static boolean ownsNativeAi(LivingEntity npc) {
        if (!(npc instanceof Mob mob) || npc.level().isClientSide()
            || !npc.isAlive() || npc.isRemoved()
            || !BattleworkStore.isManagedFast(npc)) return false;
        State state = STATES.get(npc.getUUID());
        return BattleworkCombatMovement.ownsAi(
            BattleworkStore.loadRuntime(npc), state != null && state.combatActive,
            validTarget(npc, mob.getTarget()), state != null && state.pattern != null,
            BattleworkMotionController.active(npc));
    }

    private static boolean zombieRupturePlaying(LivingEntity npc) {
        return npc instanceof BattleworkMob mob
            && BattleworkBundledModels.isZombieSeries(mob.model())
            && BattleworkHitRegions.modelChangePlaying(npc);
    }

    /**
     * Movement plan between patterns. Staggered or rupturing NPCs are suspended only when native
     * AI is owned, and a running motion takes priority. The distance passed on is the full 3D
     * distance, unlike the horizontal distance used for pattern limits.
     */
    static BattleworkCombatMovement.Plan movementPlan(Mob npc, LivingEntity target) {
        if (!npc.isAlive() || npc.isRemoved() || !BattleworkStore.isManagedFast(npc))
            return BattleworkCombatMovement.INACTIVE;
        State state = STATES.get(npc.getUUID());
        if (state == null) return BattleworkCombatMovement.INACTIVE;
        BattleworkDocument document = BattleworkStore.loadRuntime(npc);
        if (MobHitReactionController.isStaggered(npc) || zombieRupturePlaying(npc))
            return ownsNativeAi(npc)
                ? new BattleworkCombatMovement.Plan(BattleworkCombatMovement.Mode.SUSPENDED, false, 0D)
                : BattleworkCombatMovement.INACTIVE;
        BattleworkDocument.Stage active = state.pattern == null
            ? null
            : stage(state.pattern, state.stage);
        if (document.enabled && BattleworkMotionController.active(npc))
            return new BattleworkCombatMovement.Plan(
                BattleworkCombatMovement.Mode.MOTION, false, 0D);
        return BattleworkCombatMovement.plan(document, active, target != null, state.phase,
            target == null ? 0D : Math.sqrt(npc.distanceToSqr(target)),
            target != null && npc.hasLineOfSight(target), state.combatActive);
    }

    static void stopHorizontal(LivingEntity npc) {
        // Does nothing unless this controller owns the NPC, and leaves running motions alone so
        // they are not cancelled.
        if (npc == null || !BattleworkNpcControl.owns(npc) || BattleworkMotionController.active(npc)) return;
        if (npc instanceof Mob mob) stopNavigation(mob);
        Vec3 current = npc.getDeltaMovement();
        npc.setDeltaMovement(new Vec3(0D, current.y(), 0D));
    }

    static void stopNavigation(Mob npc) {
        if (!BattleworkNpcControl.owns(npc)) return;
        NpcMovementControl.stopNavigation(npc);
    }

    /**
     * Inclusive random integer: 10 and 30 yield 10 to 30, and max at or below min returns min.
     */
    private static int randomBetween(int min, int max) {
        if (max <= min) return min;
        return min + (int) Math.floor(Math.random() * (max - min + 1));
    }

    /**
     * Health keeps its ratio, so 20 of 40 becomes 100 of 200. A Battlework mob with its own max
     * health setting keeps that value.
     */
    public static void applyMaxHealth(LivingEntity npc, double maxHealth) {
        if ((!(npc instanceof BattleworkMob mob) || !(mob.settings().maxHealth() > 0D))
            && npc.getAttribute(Attributes.MAX_HEALTH) != null) {
            double ratio = npc.getHealth() / Math.max(1D, npc.getMaxHealth());
            npc.getAttribute(Attributes.MAX_HEALTH).setBaseValue(maxHealth);
            npc.setHealth((float) Math.max(1D, maxHealth * ratio));
        }
    }

    private static void applyCombatStats(LivingEntity npc, BattleworkDocument document, State state) {
        BattleworkDocument.NpcCombatStats stats = document.npcStats;
        if (stats == null || !stats.enabled) return;
        // Max health and follow range are set only once per State.
        if (!state.statsApplied) {
            if (stats.maxHealth > 0D) applyMaxHealth(npc, stats.maxHealth);
            if (stats.followRange > 0D && npc.getAttribute(Attributes.FOLLOW_RANGE) != null)
                npc.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(stats.followRange);
            state.statsApplied = true;
        }
        // Movement speed comes from the highest phase that configures it and is written only when
        // it changes.
        double speed = state.phase >= 3 && stats.phase3MovementSpeed > 0D
            ? stats.phase3MovementSpeed
            : state.phase >= 2 && stats.phase2MovementSpeed > 0D
            ? stats.phase2MovementSpeed
            : stats.movementSpeed;
        if (speed > 0D && speed != state.appliedMovementSpeed && npc.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
            npc.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(speed);
            state.appliedMovementSpeed = speed;
        }
        // Regeneration runs once every 20 ticks, adding the per-second amount for combat or idle.
        if (npc.tickCount % 20 != 0 || state.lastRegenTick == npc.tickCount) return;
        state.lastRegenTick = npc.tickCount;
        double regen = state.combatActive ? stats.combatRegenPerSecond : stats.idleRegenPerSecond;
        if (regen > 0D) npc.heal((float) regen);
    }

    /**
     * All conditions must match, and negate inverts a single result. skill_available accepts a
     * pipe-separated list and passes if any listed skill is available. Unknown types compare a
     * state value that defaults to 0.
     */
    private static boolean conditionsPass(List<BattleworkDocument.Condition> conditions, LivingEntity npc,
                                          LivingEntity target, State state) {
        if (conditions == null || conditions.isEmpty()) return true;
        for (BattleworkDocument.Condition condition : conditions) {
            double bossHealth = npc.getHealth() / Math.max(1D, npc.getMaxHealth());
            double targetHealth = target == null ? 1D : target.getHealth() / Math.max(1D, target.getMaxHealth());
            boolean matched = switch (condition.type) {
                case "phase" ->
                    state.phase >= condition.minPhase && state.phase <= condition.maxPhase;
                case "action_succeeded" ->
                    Boolean.TRUE.equals(state.actionResults.get(condition.key));
                case "action_failed" ->
                    Boolean.FALSE.equals(state.actionResults.get(condition.key));
                case "skill_available" ->
                    Arrays.stream(condition.key.split("\\|"))
                        .anyMatch(BattleworkSkillActions::available);
                case "on_ground" -> npc.onGround();
                case "target_distance" ->
                    target != null
                        && compare(Math.hypot(
                            target.getX() - npc.getX(),
                            target.getZ() - npc.getZ()),
                        condition.value, condition.operator);
                case "target_vertical" ->
                    target != null
                        && compare(Math.abs(target.getY() - npc.getY()),
                        condition.value, condition.operator);
                case "boss_health" ->
                    compare(bossHealth, condition.value, condition.operator);
                case "target_health" ->
                    compare(targetHealth, condition.value, condition.operator);
                case "missing_boss_health" ->
                    compare(1D - bossHealth, condition.value, condition.operator);
                case "summon_count" ->
                    compare(BattleworkSummonController.count(npc, condition.key),
                        condition.value, condition.operator);
                case "projectile_count" ->
                    compare(BattleworkProjectileController.count(npc, condition.key),
                        condition.value, condition.operator);
                case "position_exists" ->
                    state.anchors.containsKey(
                        condition.key.trim().toLowerCase(Locale.ROOT));
                case "random" ->
                    Math.random() * 100D < condition.value;
                default -> compare(state.values.getOrDefault(condition.key, 0D), condition.value, condition.operator);
            };
            if (condition.negate ? matched : !matched) return false;
        }
        return true;
    }

    /**
     * A null or unknown operator means equality. eq and neq compare within 0.000001, so
     * 0.3000000001 equals 0.3.
     */
    private static boolean compare(double actual, double expected, String operator) {
        return switch (operator == null ? "eq" : operator) {
            case "gt" -> actual > expected;
            case "gte" -> actual >= expected;
            case "lt" -> actual < expected;
            case "lte" -> actual <= expected;
            case "neq" -> Math.abs(actual - expected) >= 0.000001D;
            default -> Math.abs(actual - expected) < 0.000001D;
        };
    }

    /**
     * Only the first reactive pattern whose trigger fires acts on a hit. It must pass its
     * cooldown, a forced canUse and, for guard, the front arc. The chance roll comes before
     * counting, so a failed roll does not add the hit to the window. The return value tells the
     * caller the damage was cancelled.
     */
    private static boolean handleReactiveDamage(ResolvedNpcDamageEvent event, LivingEntity npc, LivingEntity target,
                                                BattleworkDocument document, State state, String kind, int now) {
        for (BattleworkDocument.Pattern pattern : document.patterns) {
            BattleworkDocument.PatternTrigger trigger = pattern.trigger;
            if (!List.of("hit_count", "damage_sum", "evade", "guard")
                .contains(trigger.type) || state.reactiveCooldowns.getOrDefault(pattern.id, 0) > now
                || !canUse(npc, target, document, state, pattern, now, true)
                || "guard".equals(trigger.type)
                && !insideFront(npc, target, trigger.frontAngleDegrees)) continue;
            double chance = state.phase >= 3 && trigger.chancePhase3 >= 0D ? trigger.chancePhase3
                : state.phase >= 2 && trigger.chancePhase2 >= 0D ? trigger.chancePhase2 : trigger.chancePercent;
            if (Math.random() * 100D >= chance) continue;
            double threshold = state.phase >= 3 && trigger.thresholdPhase3 >= 0D ? trigger.thresholdPhase3
                : state.phase >= 2 && trigger.thresholdPhase2 >= 0D ? trigger.thresholdPhase2 : trigger.threshold;
            DamageWindow old = state.damageWindows.get(pattern.id);
            // A window older than windowTicks restarts. With hit_count threshold 3 and window 40,
            // hits at ticks 100, 110 and 120 fire on the third.
            if (old == null || now - old.startedAt > trigger.windowTicks) old = new DamageWindow(now, 0, 0D);
            DamageWindow next = new DamageWindow(old.startedAt, old.hits + 1, old.damage + event.getNewDamage());
            state.damageWindows.put(pattern.id, next);
            boolean reached = switch (trigger.type) {
                case "hit_count" -> next.hits >= threshold;
                case "damage_sum" -> next.damage >= threshold;
                // evade and guard fire on a single hit of at least minimumDamage.
                default -> event.getNewDamage() >= trigger.minimumDamage;
            };
            if (!reached) continue;
            state.damageWindows.remove(pattern.id);
            // The reactive cooldown is the larger of the trigger and pattern cooldowns, tracked
            // separately from normal pattern cooldowns.
            state.reactiveCooldowns.put(pattern.id, now + Math.max(trigger.cooldownTicks, pattern.cooldownTicks));
            if (!trigger.successState.isBlank()) state.values.put(trigger.successState, 1D);
            if (trigger.cancelDamage) event.setNewDamage(0F);
            // Interrupting cancels running helpers and restarts with the reactive pattern, unless
            // the active pattern is uninterruptible. An idle NPC just starts it, and a busy one
            // queues it only under the "queue" busy policy; otherwise the trigger is spent without
            // effect.
            boolean canInterrupt = trigger.interruptActive
                && (state.pattern == null || !state.pattern.uninterruptible);
            if (canInterrupt) {
                BattleworkMotionController.cancel(npc);
                BattleworkTargetMovementController.cancel(npc);
                BattleworkTetherController.cancel(npc);
                NpcSkillRuntimeService.cancel(npc);
                BattleworkOwnedSkillRuntime.cancel(npc);
                CombatModActionBridge.cancelOwned(npc);
                state.pattern = null;
                state.pendingPatternId = "";
                state.repeatCounts.clear();
                begin(npc, target, document, state, pattern, true);
            } else if (state.pattern == null) begin(npc, target, document, state, pattern, true);
            else if ("queue".equals(trigger.busyPolicy))
                state.pendingReactivePatternId = pattern.id;
            return trigger.cancelDamage;
        }
        return false;
    }

    /**
     * Front test over the full angle width, so 90 degrees accepts directions within 45 degrees of
     * facing, a dot of at least about 0.707. No source, or an angle of 359.9 or more, always
     * passes.
     */
    private static boolean insideFront(LivingEntity npc, LivingEntity source, double angle) {
        if (source == null || angle >= 359.9D) return true;
        double dx = source.getX() - npc.getX(), dz = source.getZ() - npc.getZ();
        double length = Math.hypot(dx, dz);
        if (length < 0.001D) return true;
        double yaw = Math.toRadians(npc.getYRot());
        return (-Math.sin(yaw) * dx + Math.cos(yaw) * dz) / length >= Math.cos(Math.toRadians(angle * 0.5D));
    }

}
