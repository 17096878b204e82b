/*
 * Runs gun volleys for BattleWorks patterns through the TaCZ bridge, keeping one Session per
 * shooting entity in a weak map. begin builds a stack for every gun slot, obtains a native
 * operator and equips the first slot. schedule then attaches a Volley, and tick is called once per
 * game tick to fire shots on an RPM-derived timetable until finish turns the volley into a Result.
 * cancel and end close the session and hand the operator back through restore. While a native
 * equip or shot runs, the shooter is marked in a thread-local so nativeWeapon can report the
 * session's gun to code that asks during that call.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.NpcSpellCaster;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMob;
import net.lorvifen.cnpcirons.compat.ProviderNpcAccess;
import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettings;
import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelSettingsStore;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/** Native TaCZ combat for BattleWorks gun actions. */
public final class TaczPatternCombat {
    /**
     * Live gun session per entity. Weak keys let an entity that is dropped without onRemoved still
     * be collected.
     */
    private static final Map<class_1309, Session> ACTIVE = new WeakHashMap<>();
    /**
     * Cached display rifle per mob for syncedWeapon, including the retry timing used when creating
     * it fails.
     */
    private static final Map<BattleworkMob, IdleRifle> IDLE_RIFLES = new WeakHashMap<>();
    /**
     * Holds the entity only while a native equip or shoot call runs; nativeWeapon compares against
     * it by identity.
     */
    private static final ThreadLocal<class_1309> NATIVE_CALL = new ThreadLocal<>();
    /**
     * Registry id that isDnpc compares against the entity type.
     */
    private static final String DNPC = "lorvifen_npc:npc";

    private TaczPatternCombat() {
    }

    /**
     * Resolves the entity type's registry id and compares its string form; a null entity gives
     * false.
     */
    public static boolean isDnpc(class_1309 entity) {
        return entity != null && DNPC.equals(class_7923.field_41177.method_10221(entity.method_5864()).toString());
    }

    /**
     * A BattleworkMob always counts; a DNPC counts only when its stored model settings use
     * GeckoLib.
     */
    public static boolean usesGeckoGrip(class_1309 entity) {
        return entity instanceof BattleworkMob
                || isDnpc(entity) && NpcModelSettingsStore.load(entity).usesGeckoLib();
    }

    /**
     * A BattleworkMob is always supported. A GeckoLib DNPC model needs the DrmAccess bridge and
     * the GeckoLib renderer class present as a resource on this class loader, checked without
     * loading the class. Any other DNPC qualifies only if it is not a modded entity and has no
     * non-blank visual entity id string.
     */
    public static boolean supportsActor(class_1309 entity) {
        if (entity instanceof BattleworkMob) {
            return true;
        }
        if (!isDnpc(entity)) {
            return false;
        }
        NpcModelSettings model = NpcModelSettingsStore.load(entity);
        Object visual = DrmAccess.on(entity, "visualEntity");
        if (model.usesGeckoLib()) {
            return DrmAccess.available()
                    && TaczPatternCombat.class.getClassLoader().getResource(
                    "software.bernie.geckolib.renderer.GeoEntityRenderer"
                            .replace('.', '/') + ".class") != null;
        }
        return !model.usesModdedEntity()
                && (!(visual instanceof String id) || id.isBlank());
    }

    /**
     * A pattern without guns is always available. With guns it needs the TaCZ API, a supported
     * actor and every gun definition non-null and resolvable.
     */
    static boolean available(class_1309 shooter, BattleworkDocument.Pattern pattern) {
        if (!pattern.hasGuns()) {
            return true;
        }
        TaczPatternApi api = TaczPatternApi.get();
        return api != null && supportsActor(shooter)
                && pattern.guns().values().stream().allMatch(gun -> gun != null && api.resolves(gun));
    }

    /**
     * Any previous session is ended first, so its operator is restored before a new one is taken.
     * Returns true for gun-less patterns without creating a session. Returns false without storing
     * one if the world is not a server level, the actor is unsupported or not owned, or any gun
     * stack comes out empty.
     */
    static boolean begin(class_1309 subject, BattleworkDocument.Pattern pattern) {
        end(subject);
        if (!pattern.hasGuns()) {
            return true;
        }
        TaczPatternApi api = TaczPatternApi.get();
        if (api == null || !(subject.method_37908() instanceof class_3218) || !supportsActor(subject)
                || !ProviderNpcAccess.owns(subject)) {
            return false;
        }
        Map<Integer, class_1799> weapons = new HashMap<>();
        boolean gecko = usesGeckoGrip(subject);
        for (Map.Entry<Integer, TaczPatternGun> entry : pattern.guns().entrySet()) {
            TaczPatternGun definition = entry.getValue();
            class_1799 gun = api.createStack(definition, subject.method_37908().method_30349());
            // Nothing has been stored yet, so an empty stack aborts without cleanup.
            if (gun.method_7960()) {
                return false;
            }
            if (gecko) {
                TaczGunGripStack.write(gun, definition.effectiveGrip());
            }
            weapons.put(entry.getKey(), gun);
        }
        // The off-hand copy is shown only for BattleworkMob patterns with exactly two guns gripped
        // by opposite hands.
        Session session = new Session(weapons, subject instanceof BattleworkMob
                && hasOppositeGrips(pattern));
        // Stored before the operator call so end can remove it if that call throws; because
        // shooter is still null at that point, end skips restore.
        ACTIVE.put(subject, session);
        try {
            session.shooter = api.operator(subject);
        } catch (RuntimeException | LinkageError failure) {
            end(subject);
            CnpcIronsSpellBridgeMod.log("BattleWorks TaCZ operator failed: " + failure.getMessage());
            return false;
        }
        // A failure while equipping the first gun slot ends the session inside equip.
        return equip(subject, session, pattern.firstGunSlot());
    }

    /**
     * Switches guns for a later action. It is refused while a volley runs, so the gun cannot
     * change mid-burst.
     */
    static boolean equip(class_1309 subject, BattleworkDocument.Action action) {
        Session session = ACTIVE.get(subject);
        return session != null && session.volley == null
                && equip(subject, session, action.gunSlot());
    }

    /**
     * Returns false when the slot has no stack, and true without a native call when that slot is
     * already equipped. equipped is updated before the native call. waitForDraw is set only when a
     * different gun was held before (0 meaning none), so the first shot after a swap may wait for
     * the draw. Any native failure ends the whole session.
     */
    private static boolean equip(class_1309 subject, Session session, int slot) {
        class_1799 gun = session.weapons.get(slot);
        if (gun == null) {
            return false;
        }
        if (session.equipped == slot) {
            return true;
        }
        int previous = session.equipped;
        session.equipped = slot;
        try {
            NATIVE_CALL.set(subject);
            TaczPatternApi.get().equip(subject, session.shooter, gun);
            session.waitForDraw = previous != 0;
            return true;
        } catch (RuntimeException | LinkageError failure) {
            NATIVE_CALL.remove();
            end(subject);
            CnpcIronsSpellBridgeMod.log("BattleWorks TaCZ equip failed: " + failure.getMessage());
            return false;
        } finally {
            NATIVE_CALL.remove();
        }
    }

    /**
     * Returns the partial Result of a running volley with the given reason, or null when no volley
     * was active. The session is ended either way.
     */
    static Result cancel(class_1309 subject, String reason) {
        Session session = ACTIVE.get(subject);
        Result result = session != null && session.volley != null ? finish(session, reason) : null;
        end(subject);
        return result;
    }

    /**
     * Does nothing when no session exists. A restore failure is logged and swallowed, and the
     * session has already been removed by then.
     */
    static void end(class_1309 subject) {
        Session session = ACTIVE.remove(subject);
        if (session != null && session.shooter != null) {
            try {
                TaczPatternApi.get().restore(subject, session.shooter);
            } catch (RuntimeException | LinkageError failure) {
                CnpcIronsSpellBridgeMod.log("BattleWorks TaCZ restore failed: " + failure.getMessage());
            }
        }
    }

    /**
     * Drops all state without calling restore on any operator.
     */
    public static void shutdown() {
        ACTIVE.clear();
        IDLE_RIFLES.clear();
    }

    /**
     * Acts only on the server side: it clears the idle rifle cache, interrupts the runtime
     * controller and then ends the session.
     */
    public static void onRemoved(class_1309 subject) {
        if (subject.method_37908() instanceof class_3218) {
            IDLE_RIFLES.remove(subject);
            BattleworkRuntimeController.interruptGunActor(subject);
            end(subject);
        }
    }

    /**
     * On the server side, returns a replacement item for the main or off hand, or null to keep the
     * entity's own item. With a session, the main hand gets the equipped gun and the off hand gets
     * the second gun when it is shown. Without a session, an AshlineMarshal BattleworkMob with an
     * empty main hand gets the idle rifle.
     */
    public static class_1799 syncedWeapon(class_1309 subject, class_1304 slot) {
        if ((slot != class_1304.field_6173 && slot != class_1304.field_6171)
                || !(subject.method_37908() instanceof class_3218)) {
            return null;
        }
        Session session = ACTIVE.get(subject);
        if (session != null) {
            return slot == class_1304.field_6173 ? session.gun() : session.otherGun();
        }
        if (slot == class_1304.field_6173 && subject instanceof BattleworkMob mob
                && AshlineMarshal.applies(mob) && subject.method_6118(slot).method_7960()) {
            return idleRifle(mob);
        }
        return null;
    }

    /**
     * Builds the rifle once and caches it per mob. If creation yields an empty stack, retryAt
     * blocks another attempt for 20 game ticks; for example, a failure at tick 100 returns null
     * until tick 120.
     */
    private static class_1799 idleRifle(BattleworkMob mob) {
        TaczPatternApi api = TaczPatternApi.get();
        if (api == null) {
            return null;
        }
        IdleRifle rifle = IDLE_RIFLES.computeIfAbsent(mob, ignored -> new IdleRifle());
        if (rifle.stack != null) {
            return rifle.stack;
        }
        long now = mob.method_37908().method_8510();
        if (now < rifle.retryAt) {
            return null;
        }
        rifle.retryAt = now + 20L;
        TaczPatternGun definition = new TaczPatternGun();
        definition.itemId = "tacz:modern_kinetic_gun";
        definition.gunId = "tacz:m4a1";
        class_1799 stack = api.createStack(definition, mob.method_37908().method_30349());
        if (stack.method_7960()) {
            return null;
        }
        TaczGunGripStack.write(stack, TaczGunGrip.AUTO.atBone("gun_mount"));
        rifle.stack = stack;
        return stack;
    }

    private static final class IdleRifle {
        class_1799 stack;
        long retryAt;
    }

    /**
     * True only for exactly two non-null guns whose grip bones are non-empty and fall on different
     * sides according to TaczGunGrip.left. First and second are taken in the map's iteration
     * order.
     */
    static boolean hasOppositeGrips(BattleworkDocument.Pattern pattern) {
        if (pattern.guns().size() != 2) {
            return false;
        }
        Iterator<TaczPatternGun> guns = pattern.guns().values().iterator();
        TaczPatternGun firstGun = guns.next();
        TaczPatternGun secondGun = guns.next();
        if (firstGun == null || secondGun == null) {
            return false;
        }
        String first = firstGun.effectiveGrip().bone();
        String second = secondGun.effectiveGrip().bone();
        return !first.isEmpty() && !second.isEmpty()
                && TaczGunGrip.left(first) != TaczGunGrip.left(second);
    }

    /**
     * Returns the main-hand gun only when asked about the entity marked by the native call in
     * progress on this thread; otherwise returns null.
     */
    public static class_1799 nativeWeapon(class_1309 subject) {
        return NATIVE_CALL.get() == subject
                ? syncedWeapon(subject, class_1304.field_6173) : null;
    }

    /**
     * Starts a volley at the given tick for the action's gun slot. Fails when there is no session
     * or no target, a volley is already running, the lane is not ready at the actor's eye
     * position, the slot has no gun, the rate is not positive or the equip fails.
     */
    static boolean schedule(
            class_1309 actor,
            class_1309 target,
            BattleworkDocument.Action action,
            int tick,
            BattleworkGunBoss.Lane lane) {
        Session session = ACTIVE.get(actor);
        if (session == null || target == null || session.volley != null) {
            return false;
        }
        if (lane != null && !lane.ready(((class_3218) actor.method_37908()).method_8510(), actor.method_33571())) {
            return false;
        }
        int slot = action.gunSlot();
        class_1799 gun = session.weapons.get(slot);
        if (gun == null) {
            return false;
        }
        // The rate is the lowest of 1200, the gun's own RPM and the action's rpm, where 0 means
        // use the gun's. For example, native 900 with action rpm 600 gives 600, and native 1500
        // with no override gives 1200, so there is at most one shot per tick.
        int nativeRpm = TaczPatternApi.get().rpm(gun);
        int rpm = Math.min(Math.min(1200, nativeRpm),
                action.integer("rpm", 0) == 0 ? nativeRpm : action.integer("rpm", 0));
        if (rpm <= 0 || !equip(actor, session, slot)) {
            return false;
        }
        // The target is stored by UUID and resolved again on every tick.
        session.volley = new Volley(target.method_5667(), action, tick, rpm, lane);
        return true;
    }

    /**
     * Advances the running volley by one tick and returns a Result when it ends, otherwise null.
     * Abort checks run first, in this order: ownership, stage end, empty magazine, elapsed
     * duration, lane moved. Any native exception ends the volley as native_error.
     */
    static Result tick(
            class_1309 actor,
            BattleworkDocument.Pattern pattern,
            int currentTick,
            boolean stageEnd) {
        Session session = ACTIVE.get(actor);
        if (session == null || session.volley == null
                || !(actor.method_37908() instanceof class_3218 level)) {
            return null;
        }
        Volley volley = session.volley;
        TaczPatternApi api = TaczPatternApi.get();
        try {
            // Negative while the scheduled start tick still lies ahead; no shot fires then,
            // because nextOffset is never negative.
            int offset = currentTick - volley.start;
            if (!ProviderNpcAccess.owns(actor)) {
                return finish(session, "ownership_lost");
            }
            if (stageEnd) {
                return finish(session, "stage_ended");
            }
            if (api.remaining(session.gun()) <= 0) {
                return finish(session, "out_of_rounds");
            }
            if (volley.duration > 0 && offset >= volley.duration) {
                return finish(session, "elapsed");
            }
            if (volley.lane != null && !volley.lane.remainsAt(actor.method_33571())) {
                return finish(session, "lane_moved");
            }
            // Full-sweep lanes turn the body every tick along the sweep; partial lanes set facing
            // only at shot time, in aimAndShoot.
            if (offset >= 0 && volley.lane != null && !volley.lane.preserveFacing()
                    && volley.lane.fullSweep()) {
                NpcSpellCaster.faceBattleworkDirection(
                        actor, volley.lane.yawAt(volley.sweepProgress(offset)),
                        (float) volley.lane.pitch());
            }
            // lastShotTick, compared with the actor's age counter, prevents two shots on the same
            // entity tick.
            if (offset >= volley.nextOffset() && session.lastShotTick != actor.field_6012) {
                // Ends the volley when the target no longer resolves to a living entity in this
                // level, is dead or removed, passes the actor's method_5722 check, or has a
                // FRIENDLY relation.
                if (!(level.method_14190(volley.target) instanceof class_1309 target)
                        || !target.method_5805() || target.method_31481() || actor.method_5722(target)
                        || "FRIENDLY".equals(ProviderNpcAccess.relation(actor, target))) {
                    return finish(session, "target_lost");
                }
                double range = actor.method_5739(target);
                // Lanes ignore distance and line of sight; otherwise the shot needs range within
                // the pattern's bounds and, if required, line of sight.
                if (volley.lane != null || (range >= pattern.minDistance
                        && range <= pattern.maxDistance
                        && (!pattern.requiresLineOfSight
                        || actor.method_6057(target)))) {
                    session.lastShotTick = actor.field_6012;
                    String result = aimAndShoot(actor, target, api, session, volley, offset);
                    // While a freshly swapped gun is still drawing, start moves to the next tick
                    // so the timetable begins again once drawn, and this shot slot is not
                    // consumed.
                    if (session.waitForDraw && "IS_DRAWING".equals(result)) {
                        volley.start = currentTick + 1;
                        return null;
                    }
                    // Any other result, including a failed shot, clears the draw wait and consumes
                    // the slot; only SUCCESS counts toward fired.
                    session.waitForDraw = false;
                    if ("SUCCESS".equals(result)) {
                        volley.fired++;
                    }
                }
                // Reached even when range or sight blocked the shot, so a blocked slot is skipped
                // and fired falls short of expected.
                volley.skipThrough(offset);
            }
            // Rounds mode completes once fired reaches rounds. Duration mode ends on its last tick
            // (offset + 1 reaching duration) rather than one tick later. An empty magazine ends
            // either mode.
            return volley.duration == 0 && volley.fired >= volley.rounds ? finish(session, "complete")
                    : volley.duration > 0 && offset + 1 >= volley.duration
                    ? finish(session, "elapsed")
                    : api.remaining(session.gun()) <= 0
                    ? finish(session, "out_of_rounds") : null;
        } catch (RuntimeException | LinkageError failure) {
            CnpcIronsSpellBridgeMod.log("BattleWorks TaCZ shot failed: " + failure.getMessage());
            return finish(session, "native_error");
        }
    }

    /**
     * Aims from eye to eye: yaw is atan2(-dx, dz) in degrees and pitch is negated, so looking up
     * is negative. A target straight along +X gives yaw -90; one along +Z gives 0. A lane replaces
     * both with its sweep yaw and fixed pitch, and for a partial sweep without preserved facing it
     * also turns the actor. Returns the native shot status string.
     */
    private static String aimAndShoot(
            class_1309 actor,
            class_1309 target,
            TaczPatternApi api,
            Session session,
            Volley volley,
            int offset) {
        class_243 aim = target.method_33571().method_1020(actor.method_33571());
        float yaw = (float) Math.toDegrees(Math.atan2(-aim.field_1352, aim.field_1350));
        float pitch = (float) -Math.toDegrees(Math.atan2(aim.field_1351,
                Math.hypot(aim.field_1352, aim.field_1350)));
        if (volley.lane != null) {
            yaw = volley.lane.yawAt(volley.sweepProgress(offset));
            pitch = (float) volley.lane.pitch();
            if (!volley.lane.preserveFacing() && !volley.lane.fullSweep()) {
                actor.method_36456(yaw);
                actor.method_36457(pitch);
            }
        }
        // Marks the actor for nativeWeapon during the shot; the finally clears the mark even when
        // the call throws.
        NATIVE_CALL.set(actor);
        try {
            return api.shoot(session.shooter, pitch, yaw);
        } finally {
            NATIVE_CALL.remove();
        }
    }

    /**
     * Clears the volley but keeps the session and its operator. Expected is rounds in rounds mode
     * and the timetable count in duration mode.
     */
    private static Result finish(Session session, String reason) {
        Volley volley = session.volley;
        session.volley = null;
        int expected = volley.duration == 0 ? volley.rounds : volley.expected();
        return new Result(volley.action, volley.fired, expected, reason);
    }

    /**
     * success means every expected shot fired.
     */
    record Result(BattleworkDocument.Action action, int fired, int expected, String reason) {
        boolean success() {
            return fired == expected;
        }
    }

    /**
     * Per-entity state: gun stacks by slot, the native operator, the active volley and the
     * equipped slot, where 0 means none.
     */
    private static final class Session {
        final Map<Integer, class_1799> weapons;
        final boolean showOtherGun;
        Object shooter;
        Volley volley;
        int equipped;
        /**
         * Starts at MIN_VALUE so the first shot is never blocked.
         */
        int lastShotTick = Integer.MIN_VALUE;
        boolean waitForDraw;

        Session(Map<Integer, class_1799> weapons, boolean showOtherGun) {
            this.weapons = weapons;
            this.showOtherGun = showOtherGun;
        }

        class_1799 gun() {
            return weapons.get(equipped);
        }

        /**
         * Returns the first stack whose slot differs from the equipped one, or null when the
         * second gun is not shown or nothing is equipped.
         */
        class_1799 otherGun() {
            if (!showOtherGun || equipped == 0) {
                return null;
            }
            for (Map.Entry<Integer, class_1799> entry : weapons.entrySet()) {
                if (entry.getKey() != equipped) {
                    return entry.getValue();
                }
            }
            return null;
        }
    }

    /**
     * Timing of one burst in game ticks, at 1200 ticks per minute, so shot n falls
     * ceil(n*1200/rpm) ticks after start.
     */
    private static final class Volley {
        final UUID target;
        final BattleworkDocument.Action action;
        final int rpm;
        final int rounds;
        final int duration;
        /**
         * Not final because a draw wait pushes it forward.
         */
        int start;
        final BattleworkGunBoss.Lane lane;
        /**
         * Index of the next scheduled shot.
         */
        int slot;
        int fired;

        Volley(UUID target, BattleworkDocument.Action action, int tick, int rpm,
                BattleworkGunBoss.Lane lane) {
            this.target = target;
            this.action = action;
            this.start = tick;
            this.rpm = rpm;
            this.lane = lane;
            rounds = action.integer("rounds", 3);
            // fireStyle "duration" fires for durationTicks (default 40) and ignores rounds; any
            // other style fires rounds (default 3) with duration 0.
            duration = "duration".equals(action.text("fireStyle", "rounds"))
                    ? action.integer("durationTicks", 40) : 0;
        }

        /**
         * Fraction of the sweep reached at offset, from 0 to 1. For 3 rounds at 600 rpm there are
         * 2 intervals and the last shot falls at ceil(2400/600) = 4 ticks, so offset 2 gives 0.5.
         * A single shot always gives 0.
         */
        double sweepProgress(int offset) {
            int intervals = (duration > 0 ? expected() : rounds) - 1;
            if (intervals <= 0) {
                return 0.0D;
            }
            int lastOffset = (intervals * 1200 + rpm - 1) / rpm;
            return Math.min(1.0D, offset / (double) lastOffset);
        }

        /**
         * Ceiling division: at 900 rpm, slot 1 gives ceil(1200/900) = 2 and slot 2 gives
         * ceil(2400/900) = 3.
         */
        int nextOffset() {
            return (slot * 1200 + rpm - 1) / rpm;
        }

        /**
         * Moves past every slot already due by offset, so missed slots are dropped rather than
         * fired late. At 600 rpm, offset 4 gives slot 3, which is next due at tick 6.
         */
        void skipThrough(int offset) {
            slot = offset * rpm / 1200 + 1;
        }

        /**
         * Counts the shots that fit in duration ticks, including the one at offset 0: 40 ticks at
         * 600 rpm gives 39*600/1200 + 1 = 20.
         */
        int expected() {
            return (duration - 1) * rpm / 1200 + 1;
        }
    }
}
