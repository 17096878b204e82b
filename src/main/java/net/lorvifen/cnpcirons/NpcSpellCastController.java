/*
 * Runs server-side spell casts for supported NPCs, either on request or automatically from each
 * entity tick while the NPC's target is in range. requestCast checks the request against a clamped
 * copy of the config, starts the cast through IronSpellAccess and registers a CastSession.
 * onServerTick then advances every session once per server tick, keeps the caster still and facing
 * its target, and when the countdown runs out fires the spell, stores a per-spell cooldown and
 * reports through the optional CastCompletion. Three static weak-keyed maps hold the shared state:
 * active sessions, cooldown deadlines and auto-cast retry ticks.
 */
package net.lorvifen.cnpcirons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.lorvifen.cnpcirons.fabric.FabricEvents.EntityTickEvent;
import net.lorvifen.cnpcirons.fabric.FabricEvents.ServerTickEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class NpcSpellCastController {
    /**
     * One active cast per NPC. Having a key here is what isCasting and the ALREADY_CASTING check
     * test, so an entry must be removed on every end path (finish, failure, cancel, interrupt).
     */
    private static final Map<LivingEntity, CastSession> SESSIONS = new WeakHashMap<>();
    /**
     * Per NPC and per spell id, the wall-clock time in milliseconds before which passesCooldown
     * rejects that spell. Only putCooldown writes it, and only when a cast completes.
     */
    private static final Map<LivingEntity, Map<String, Long>> NEXT_CAST_MS = new WeakHashMap<>();
    /**
     * The NPC tickCount at or after which onLivingTick may try another auto cast. It is cleared
     * when the target becomes invalid, so a newly acquired target is tried at once.
     */
    private static final Map<LivingEntity, Integer> NEXT_AUTO_ATTEMPT_TICK = new WeakHashMap<>();

    private NpcSpellCastController() {
    }

    /**
     * Same as the five-argument form, with no completion callback.
     */
    public static NpcSpellCaster.CastReport requestCast(LivingEntity npc, LivingEntity target, NpcSpellConfig config, boolean ignoreCooldown) {
        return requestCast(npc, target, config, ignoreCooldown, null);
    }

    /**
     * Checks run cheapest first, and each rejection returns a report with a code instead of
     * throwing. The session is stored only after the pre-cast check and cast start succeed, so an
     * early rejection leaves no session and no cooldown.
     */
    public static NpcSpellCaster.CastReport requestCast(
            LivingEntity npc,
            LivingEntity target,
            NpcSpellConfig config,
            boolean ignoreCooldown,
            CastCompletion completion
    ) {
        if (npc == null || target == null || config == null || npc.level().isClientSide()) {
            return fail(npc, target, config, "NO_CONTEXT", "NPC, target, config, or server side context is missing.");
        }
        // Clamping a copy leaves the caller's config unchanged. The session keeps this clamped
        // copy for later range and cooldown use.
        config = config.copy();
        config.clamp();
        if (!config.enabled) {
            return fail(npc, target, config, "DISABLED", "This NPC spell bridge setting is disabled.");
        }
        if (target.isRemoved() || !target.isAlive()) {
            return fail(npc, target, config, "NO_TARGET", "Target is dead or not alive.");
        }
        if (!NpcSpellCaster.isInRange(npc, target, config.range)) {
            return fail(npc, target, config, "OUT_OF_RANGE", "Target is outside the configured spell range.");
        }
        if (!ignoreCooldown && !passesCooldown(npc, config)) {
            return fail(npc, target, config, "COOLDOWN", "Bridge cooldown is still active.");
        }
        // nextInt(100) yields 0..99, so with chancePercent 30 the roll passes only for 0..29,
        // which is 30 of 100 values. At 100 or more the roll is skipped.
        if (config.chancePercent < 100 && ThreadLocalRandom.current().nextInt(100) >= config.chancePercent) {
            return fail(npc, target, config, "CHANCE_FAIL", "Chance roll did not pass.");
        }

        IronSpellAccess.Spell spell = IronSpellProvider.resolveSpell(config.spellId);
        if (spell == null || !spell.isEnabled()) {
            return fail(npc, target, config, "SPELL_DISABLED", "Spell is missing or disabled in Iron's Spellbooks.");
        }
        if (SESSIONS.containsKey(npc)) {
            return fail(npc, target, config, "ALREADY_CASTING", "NPC is already casting.");
        }

        // Keeps the level within 1..max level, with the upper bound floored at 1 even if the spell
        // reports a max of 0.
        int spellLevel = NpcSpellConfig.clampInt(config.level, 1, Math.max(1, spell.getMaxLevel()));
        // The spell's own cast time is capped to 0..20 ticks and then raised to windupTicks. For
        // example, cast time 40 with windup 10 gives max(10, min(20, 40)) = 20; cast time 5 with
        // windup 10 gives 10. Math.max(1, cast) below ensures at least one tick.
        int cast = Math.max(config.windupTicks, Math.min(20, Math.max(0, spell.getEffectiveCastTime(spellLevel, npc))));
        try {
            stopMoving(npc);
            NpcSpellCaster.faceTarget(npc, target);
            IronSpellAccess.Data data = IronSpellAccess.data(npc);
            // Clears any leftover casting state so the pre-cast check and initiateCast start from
            // a clean state.
            if (data.isCasting()) {
                data.resetCastingState();
            }
            Level level = npc.level();
            if (!spell.checkPreCastConditions(level, spellLevel, npc, data)) {
                return fail(npc, target, config, "PRECAST_FAILED", "Iron's Spellbooks pre-cast check rejected this cast.");
            }
            // initiateCast and onServerPreCast run before the session is stored. If either throws,
            // the catch below resets the casting state and no session is registered.
            data.initiateCast(spell, spellLevel, Math.max(1, cast), IronSpellAccess.mobSource(), "");
            spell.onServerPreCast(level, spellLevel, npc, data);
            CastSession session = new CastSession(npc, target, config, spell, spellLevel, Math.max(1, cast), completion);
            SESSIONS.put(npc, session);
            if (config.showCastingAnimation) {
                // The start signal (argument 0) carries yaw and pitch toward the target and the
                // full cast length. finish and failSession later send argument 2.
                DrmSpellAnimationRequest.signal(npc, spell.getSpellId(), 0, yawToTarget(npc, target), pitchToTarget(npc, target), session.remainingTicks);
            }
            return NpcSpellCaster.CastReport.success(config, spellLevel, spell.getSpellId(), "Spell cast started.");
        } catch (Throwable t) {
            resetMagicData(npc);
            CnpcIronsSpellBridgeMod.log("spell cast start failed"
                    + " npc=" + npc.getId()
                    + " spell=" + config.spellId
                    + " target=" + entityDebug(target)
                    + " code=EXCEPTION"
                    + " error=" + t.getClass().getName() + ": " + t.getMessage());
            return NpcSpellCaster.CastReport.fail(config, "EXCEPTION", t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    public static boolean isCasting(LivingEntity npc) {
        return npc != null && SESSIONS.containsKey(npc);
    }

    /**
     * The session is removed before failSession runs, so the next server tick never advances it.
     * If no cast is active, this does nothing.
     */
    public static void interrupt(LivingEntity npc) {
        CastSession session = npc == null ? null : SESSIONS.remove(npc);
        if (session != null) {
            failSession(session, "INTERRUPTED", "NPC was interrupted by a hit reaction.");
        }
    }

    /**
     * Runs the per-entity auto-cast: it loads the config, validates the Mob's current target,
     * holds the NPC in place when needed, then throttles requestCast by tick count.
     */
    public static void onLivingTick(EntityTickEvent.Pre event) {
        if (event == null || !(event.getEntity() instanceof LivingEntity npc) || npc == null || npc.level() == null) {
            return;
        }
        // isManagedFast runs before load, so configs are never loaded for unmanaged entities.
        if (npc.level().isClientSide()
                || !CnpcIronsSpellBridgeMod.isSupportedNpc(npc)
                || !NpcSpellConfigStore.isManagedFast(npc)) {
            return;
        }
        NpcSpellConfig config = NpcSpellConfigStore.load(npc);
        if (!config.enabled || !config.autoCastInRange) {
            return;
        }

        LivingEntity target = currentTarget(npc);
        if (!isValidTarget(npc, target)) {
            NEXT_AUTO_ATTEMPT_TICK.remove(npc);
            return;
        }
        boolean inRange = NpcSpellCaster.isInRange(npc, target, config.range);
        boolean busy = isCasting(npc);
        // The NPC stands still and faces the target while casting, while in range, or when
        // approaching is disabled. Only an out-of-range NPC with approachTarget set is left free
        // to move toward the target.
        if (busy || inRange || !config.approachTarget) {
            stopMoving(npc);
            NpcSpellCaster.faceTarget(npc, target);
        }
        if (!inRange || busy) {
            return;
        }
        // Throttling uses the entity's own tickCount, so each NPC is timed independently.
        int now = npc.tickCount;
        Integer next = NEXT_AUTO_ATTEMPT_TICK.get(npc);
        if (next != null && now < next) {
            return;
        }
        NpcSpellCaster.CastReport report = requestCast(npc, target, config, false);
        // For example, a COOLDOWN result at tick 100 sets the next attempt to tick 105. Every
        // result is throttled, success included.
        NEXT_AUTO_ATTEMPT_TICK.put(npc, now + autoRetryDelay(report.code));
        if (report.success) {
            CnpcIronsSpellBridgeMod.log("auto spell cast npc=" + entityDebug(npc)
                    + " spell=" + report.spellId
                    + " target=" + entityDebug(target)
                    + " approach=" + config.approachTarget);
        }
    }

    /**
     * Advances every session by one tick. The loop runs over a snapshot, and each ended session is
     * removed from the map before its callback runs, so a callback may start a new cast.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        if (event == null || SESSIONS.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<LivingEntity, CastSession>> iterator = new ArrayList<>(SESSIONS.entrySet()).iterator();
        while (iterator.hasNext()) {
            Map.Entry<LivingEntity, CastSession> entry = iterator.next();
            CastSession session = entry.getValue();
            if (SESSIONS.get(entry.getKey()) != session) {
                continue;
            }
            // A dead or out-of-range session is dropped, then failed with CANCELLED, which resets
            // casting state and notifies the callback.
            if (session == null || !session.isValid()) {
                SESSIONS.remove(entry.getKey(), session);
                if (session != null) {
                    failSession(session, "CANCELLED", "NPC, target, or range became invalid before the spell completed.");
                }
                continue;
            }
            try {
                stopMoving(session.npc);
                NpcSpellCaster.faceTarget(session.npc, session.target);
                IronSpellAccess.Data data = IronSpellAccess.data(session.npc);
                // Order per tick: the spell's tick hook, then the library's duration handling,
                // then the countdown. A session started with 10 remaining ticks finishes on the
                // 10th server tick after it began.
                session.spell.onServerCastTick(session.npc.level(), session.spellLevel, session.npc, data);
                data.handleCastDuration();
                session.remainingTicks--;
                if (session.remainingTicks <= 0) {
                    SESSIONS.remove(session.npc, session);
                    finish(session);
                }
            } catch (Throwable t) {
                CnpcIronsSpellBridgeMod.log("spell cast tick failed npc=" + session.npc.getId()
                        + " spell=" + session.config.spellId
                        + " target=" + entityDebug(session.target)
                        + " code=EXCEPTION"
                        + " error=" + t.getClass().getName() + ": " + t.getMessage());
                SESSIONS.remove(session.npc, session);
                failSession(session, "EXCEPTION", t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
    }

    /**
     * Only Mob subclasses carry a target; any other living entity yields null and so never
     * auto-casts.
     */
    private static LivingEntity currentTarget(LivingEntity npc) {
        return npc instanceof Mob mob ? mob.getTarget() : null;
    }

    /**
     * Levels are compared by reference, so a target in another dimension is rejected.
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

    private static void stopMoving(LivingEntity npc) {
        if (npc == null) {
            return;
        }
        if (npc instanceof Mob mob) {
            NpcMovementControl.stopNavigation(mob);
        }
        // Errors from setting velocity are ignored, so a stop request never aborts a cast or a
        // tick.
        try {
            npc.setDeltaMovement(new Vec3(0.0D, 0.0D, 0.0D));
        } catch (Throwable ignored) {
        }
    }

    /**
     * SUCCESS and ALREADY_CASTING retry quickly because the busy case already returns earlier each
     * tick. COOLDOWN retries after 5 ticks, and every other code, unknown ones included, waits 20.
     */
    private static int autoRetryDelay(String code) {
        if ("SUCCESS".equals(code) || "ALREADY_CASTING".equals(code)) {
            return 2;
        }
        if ("COOLDOWN".equals(code)) {
            return 5;
        }
        if ("CHANCE_FAIL".equals(code)) {
            return 20;
        }
        return 20;
    }

    /**
     * Order: fire the spell, run the completion hook, start the cooldown, send the end signal,
     * then report success. Because the cooldown is set only here, cancelled or failed casts never
     * start one.
     */
    private static void finish(CastSession session) {
        IronSpellAccess.Data data = IronSpellAccess.data(session.npc);
        session.spell.onCast(session.npc.level(), session.spellLevel, session.npc, IronSpellAccess.mobSource(), data);
        session.spell.onServerCastComplete(session.npc.level(), session.spellLevel, session.npc, data, false);
        putCooldown(session.npc, session.config);
        if (session.config.showCastingAnimation) {
            DrmSpellAnimationRequest.signal(session.npc, session.spell.getSpellId(), 2, 0.0F, 0.0F, 1);
        }
        complete(session, NpcSpellCaster.CastReport.success(session.config, session.spellLevel, session.spell.getSpellId(), "Spell cast completed."));
    }

    /**
     * Resets casting state and sends the end signal with argument 4, unlike the 1 used on success.
     * It always logs, and then reports the failure code to the callback.
     */
    private static void failSession(CastSession session, String code, String message) {
        if (session == null) {
            return;
        }
        resetMagicData(session.npc);
        if (session.npc != null && session.spell != null) {
            DrmSpellAnimationRequest.signal(session.npc, session.spell.getSpellId(), 2, 0.0F, 0.0F, 4);
        }
        CnpcIronsSpellBridgeMod.log("spell cast session failed"
                + " npc=" + entityDebug(session.npc)
                + " spell=" + (session.config == null ? "" : session.config.spellId)
                + " target=" + entityDebug(session.target)
                + " code=" + code
                + " message=" + message);
        complete(session, NpcSpellCaster.CastReport.fail(session.config, code, message));
    }

    /**
     * The completed flag makes the callback run at most once per session. Callback exceptions are
     * logged, not rethrown, so the tick loop keeps going.
     */
    private static void complete(CastSession session, NpcSpellCaster.CastReport report) {
        if (session == null || session.completion == null || session.completed) {
            return;
        }
        session.completed = true;
        try {
            session.completion.onComplete(report);
        } catch (Throwable t) {
            CnpcIronsSpellBridgeMod.log("spell cast completion callback failed"
                    + " npc=" + entityDebug(session.npc)
                    + " spell=" + (session.config == null ? "" : session.config.spellId)
                    + " error=" + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    /**
     * COOLDOWN and CHANCE_FAIL are not logged because the auto-cast loop hits them often.
     */
    private static NpcSpellCaster.CastReport fail(LivingEntity npc, LivingEntity target, NpcSpellConfig config, String code, String message) {
        NpcSpellCaster.CastReport report = NpcSpellCaster.CastReport.fail(config, code, message);
        if (!"COOLDOWN".equals(code) && !"CHANCE_FAIL".equals(code)) {
            CnpcIronsSpellBridgeMod.log("spell cast request failed"
                    + " npc=" + entityDebug(npc)
                    + " spell=" + report.spellId
                    + " target=" + entityDebug(target)
                    + " code=" + code
                    + " message=" + message);
        }
        return report;
    }

    /**
     * Skipped on the client side. Reset errors are only logged, so the failure paths that call
     * this still finish.
     */
    private static void resetMagicData(LivingEntity npc) {
        if (npc == null || npc.level() == null || npc.level().isClientSide()) {
            return;
        }
        try {
            IronSpellAccess.data(npc).resetCastingState();
        } catch (Throwable t) {
            CnpcIronsSpellBridgeMod.log("spell cast reset failed npc=" + entityDebug(npc)
                    + " error=" + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static String entityDebug(LivingEntity entity) {
        if (entity == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder();
        out.append(entity.getClass().getSimpleName())
                .append('#').append(entity.getId());
        return out.toString();
    }

    /**
     * Builds a one-line state summary with the position to two decimals, for example
     * "pos=1.00,64.00,-3.50".
     */
    private static String castStateDebug(LivingEntity entity) {
        if (entity == null) {
            return "npc=null";
        }
        StringBuilder out = new StringBuilder();
        out.append("npc=").append(entityDebug(entity))
                .append(" invisible=").append(entity.isInvisible())
                .append(" autoSpin=").append(entity.isAutoSpinAttack())
                .append(" alive=").append(entity.isAlive())
                .append(" pos=")
                .append(format(entity.getX())).append(',')
                .append(format(entity.getY())).append(',')
                .append(format(entity.getZ()));
        return out.toString();
    }

    /**
     * Gives the fully qualified class name, or "null".
     */
    private static String className(Object value) {
        return value == null ? "null" : value.getClass().getName();
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale is; 3.14159
     * becomes "3.14".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * A missing NPC map or spell entry passes. Map.of() as the default keeps a read from creating
     * an inner map.
     */
    private static boolean passesCooldown(LivingEntity npc, NpcSpellConfig config) {
        long now = System.currentTimeMillis();
        Long next = NEXT_CAST_MS.getOrDefault(npc, Map.of()).get(config.spellId);
        return next == null || now >= next;
    }

    /**
     * Converts at 50 ms per tick, so cooldownTicks 40 sets a deadline 2000 ms from now. Zero or
     * negative ticks store nothing and leave any earlier deadline in place.
     */
    private static void putCooldown(LivingEntity npc, NpcSpellConfig config) {
        long ticks = Math.max(0L, config.cooldownTicks);
        long millis = ticks * 50L;
        if (millis <= 0L) {
            return;
        }
        NEXT_CAST_MS.computeIfAbsent(npc, ignored -> new HashMap<>())
                .put(config.spellId, System.currentTimeMillis() + millis);
    }

    /**
     * atan2 gives the angle from +X toward +Z, and subtracting 90 shifts it to the game's yaw,
     * where 0 faces +Z. A target straight along +Z gives 90 - 90 = 0; one along +X gives -90.
     */
    private static float yawToTarget(LivingEntity npc, LivingEntity target) {
        if (npc == null || target == null) {
            return 0.0F;
        }
        double dx = target.getX() - npc.getX();
        double dz = target.getZ() - npc.getZ();
        return (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
    }

    /**
     * The result is the negated elevation angle, so a target above gives a negative pitch. For
     * example, dy 1 over a horizontal distance of 1 gives -45.
     */
    private static float pitchToTarget(LivingEntity npc, LivingEntity target) {
        if (npc == null || target == null) {
            return 0.0F;
        }
        double dx = target.getX() - npc.getX();
        double dz = target.getZ() - npc.getZ();
        double dy = target.getEyeY() - npc.getEyeY();
        double distance = Math.sqrt(dx * dx + dz * dz);
        return (float) -(Math.atan2(dy, distance) * (180.0D / Math.PI));
    }

    /**
     * Mutable state for one in-progress cast. remainingTicks counts down in onServerTick, and
     * completed guards the callback.
     */
    private static final class CastSession {
        final LivingEntity npc;
        final LivingEntity target;
        final NpcSpellConfig config;
        final IronSpellAccess.Spell spell;
        final int spellLevel;
        final CastCompletion completion;
        int remainingTicks;
        boolean completed;

        CastSession(LivingEntity npc, LivingEntity target, NpcSpellConfig config, IronSpellAccess.Spell spell, int spellLevel, int remainingTicks, CastCompletion completion) {
            this.npc = npc;
            this.target = target;
            this.config = config;
            this.spell = spell;
            this.spellLevel = spellLevel;
            this.remainingTicks = remainingTicks;
            this.completion = completion;
        }

        /**
         * Allows 4 more than the configured range before cancelling, so with range 10 the cast
         * survives until the target is beyond 14. It does not check isRemoved.
         */
        boolean isValid() {
            return npc != null
                    && target != null
                    && npc.isAlive()
                    && target.isAlive()
                    && !npc.level().isClientSide()
                    && NpcSpellCaster.isInRange(npc, target, config.range + 4.0D);
        }
    }

    /**
     * Receives the final report of a started cast, success or failure, at most once per session.
     */
    @FunctionalInterface
    public interface CastCompletion {
        void onComplete(NpcSpellCaster.CastReport report);
    }
}
