/*
 * Drives the passive-pattern scheduler through its health and damage entry points, then empties
 * its queue with take and marks starts with started. Each call passes the current tick, a
 * predicate and a supplier of random rolls, so the tests reach cooldowns, spacing, expiry and
 * chance by choosing those numbers. The queue holds a bounded set ordered by priority. One
 * scheduler instance keeps its cooldown and once-per-combat memory across all the calls in a test.
 */
package net.lorvifen.cnpcirons.battleworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class BattleworkPassiveSchedulerTest {
    /**
     * Builds a pattern with its trigger type and priority set; every other trigger field keeps the
     * Pattern default.
     */
    private static BattleworkDocument.Pattern passive(String id, String trigger, int priority) {
        BattleworkDocument.Pattern pattern = new BattleworkDocument.Pattern();
        pattern.id = id;
        pattern.trigger.type = trigger;
        pattern.priority = priority;
        return pattern;
    }

    @Test
    void healthFiresOnceOnTheWayDownAndRespectsCooldownAndOncePerCombat() {
        BattleworkDocument.Pattern enrage = passive("enrage", "health_below", 0);
        // With once-per-combat off, only the trigger cooldown limits repeats, until it is turned
        // back on below.
        enrage.trigger.oncePerCombat = false;
        BattleworkPassiveScheduler scheduler = new BattleworkPassiveScheduler();
        // A ratio of 0.6 queues nothing while 0.4 does, so the default threshold lies between
        // them.
        scheduler.health(List.of(enrage), 0.6, null, 0, false, p -> true, () -> 0);
        assertEquals(0, scheduler.pendingCount());
        scheduler.health(List.of(enrage), 0.4, null, 1, false, p -> true, () -> 0);
        // The ratio is still below after the crossing, so no second entry is queued.
        scheduler.health(List.of(enrage), 0.3, null, 2, false, p -> true, () -> 0);
        assertEquals("enrage", scheduler.take(2, p -> true).patternId(), "only the crossing queues it");
        assertNull(scheduler.take(3, p -> true));
        // Rising and falling again at ticks 50 and 51 is a new crossing, but it comes within 100
        // ticks of the earlier firing; at ticks 101 and 102 it no longer does.
        scheduler.health(List.of(enrage), 0.6, null, 50, false, p -> true, () -> 0);
        scheduler.health(List.of(enrage), 0.4, null, 51, false, p -> true, () -> 0);
        assertEquals(0, scheduler.pendingCount(), "the trigger cooldown (100) still runs");
        scheduler.health(List.of(enrage), 0.6, null, 101, false, p -> true, () -> 0);
        scheduler.health(List.of(enrage), 0.4, null, 102, false, p -> true, () -> 0);
        assertEquals("enrage", scheduler.take(102, p -> true).patternId());
        enrage.trigger.oncePerCombat = true;
        // started records that the pattern ran, and once-per-combat checks that record.
        scheduler.started(enrage, 102);
        scheduler.health(List.of(enrage), 0.6, null, 500, false, p -> true, () -> 0);
        scheduler.health(List.of(enrage), 0.4, null, 501, false, p -> true, () -> 0);
        assertEquals(0, scheduler.pendingCount(), "a once-per-combat passive that ran is not queued again");
        BattleworkPassiveScheduler dead = new BattleworkPassiveScheduler();
        dead.health(List.of(enrage), 0.0, null, 0, false, p -> true, () -> 0);
        assertEquals(0, dead.pendingCount(), "a ratio of 0 never fires");
    }

    @Test
    void damageMatchesKindRegionMinimumBusyAndChance() {
        BattleworkDocument.Pattern melee = passive("melee", "melee_damage", 0);
        melee.trigger.minimumDamage = 2;
        BattleworkDocument.Pattern head = passive("head", "hit_region", 0);
        head.trigger.hitRegion = "head";
        BattleworkDocument.Pattern any = passive("any", "any_damage", 0);
        any.trigger.busyPolicy = "skip";
        BattleworkDocument.Pattern rare = passive("rare", "any_damage", 0);
        rare.trigger.chancePercent = 30;
        List<BattleworkDocument.Pattern> all = List.of(melee, head, any, rare);
        BattleworkPassiveScheduler scheduler = new BattleworkPassiveScheduler();
        // Ranged damage at tick 0 while busy, with a roll of 0.5. Melee has the wrong kind, head
        // gets no region, and any is skipped as busy. Rare misses its 30 percent chance, which the
        // roll of 0.2 in the next call meets.
        scheduler.damage(all, "ranged_damage", "", 5, null, 0, true, p -> true, () -> 0.5);
        assertEquals(0, scheduler.pendingCount(), "wrong kind, no region, busy skip, failed roll");
        // Melee damage to the head for 1 point while idle, with a roll of 0.2.
        scheduler.damage(all, "melee_damage", "head", 1, null, 1, false, p -> true, () -> 0.2);
        List<String> queued = new ArrayList<>();
        // Entries of equal priority come out in the order they were queued.
        for (var next = scheduler.take(1, p -> true); next != null; next = scheduler.take(1, p -> true)) queued.add(next.patternId());
        assertEquals(List.of("head", "any", "rare"), queued, "1 damage is below the melee minimum of 2");
        // NaN damage queues nothing, not even for any_damage.
        scheduler.damage(all, "melee_damage", "", Double.NaN, null, 300, false, p -> true, () -> 0);
        assertEquals(0, scheduler.pendingCount());
    }

    @Test
    void queueKeepsTheHighestPrioritiesAndSpacesStarts() {
        BattleworkPassiveScheduler scheduler = new BattleworkPassiveScheduler();
        List<BattleworkDocument.Pattern> patterns = new ArrayList<>();
        // Priorities 0 to 7 fill the queue's eight places.
        for (int i = 0; i < 8; i++) patterns.add(passive("p" + i, "any_damage", i));
        scheduler.damage(patterns, "other_damage", 1, null, 0, false, p -> true, () -> 0);
        // With the queue full, low (priority 0) is refused and mid (priority 3) evicts p0, the
        // lowest, so the count stays at 8.
        scheduler.damage(List.of(passive("low", "any_damage", 0)), "other_damage", 1, null, 0, false, p -> true, () -> 0);
        scheduler.damage(List.of(passive("mid", "any_damage", 3)), "other_damage", 1, null, 0, false, p -> true, () -> 0);
        assertEquals(8, scheduler.pendingCount());
        assertEquals("p7", scheduler.take(1, p -> true).patternId());
        // Only started begins the spacing, not take: tick 40 is 39 ticks after the start at 1, and
        // tick 41 is 40.
        scheduler.started(patterns.get(7), 1);
        assertNull(scheduler.take(40, p -> true), "40 ticks must pass between passive starts");
        // The predicate refuses p5, but p6 ranks higher anyway, and the next call shows that p5
        // stayed queued. No started call follows, so these takes are not spaced.
        assertEquals("p6", scheduler.take(41, p -> !p.patternId().equals("p5")).patternId());
        assertEquals("p5", scheduler.take(41, p -> true).patternId());
        List<String> rest = new ArrayList<>();
        // mid comes after p3 because a tie goes to the entry queued first.
        for (var next = scheduler.take(41, p -> true); next != null; next = scheduler.take(41, p -> true)) rest.add(next.patternId());
        assertEquals(List.of("p4", "p3", "mid", "p2", "p1"), rest, "p0 evicted by mid, low refused; ties go to the earlier queued");
        // Queued at tick 100 and already expired by tick 300.
        scheduler.damage(List.of(passive("late", "any_damage", 0)), "other_damage", 1, null, 100, false, p -> true, () -> 0);
        assertNull(scheduler.take(300, p -> true), "an entry expires after queueTicks");
    }

    @Test
    void passivesYieldToPhasesAndAlternateWithTheManager() {
        // Only these four flag combinations are pinned down. The result is true when exactly one
        // of the first two flags is set and the third is clear. It is false when both of the first
        // two are set, or when only the third is set.
        assertTrue(BattleworkPassiveScheduler.mayRunBeforeManager(false, true, false));
        assertTrue(BattleworkPassiveScheduler.mayRunBeforeManager(true, false, false));
        assertFalse(BattleworkPassiveScheduler.mayRunBeforeManager(true, true, false));
        assertFalse(BattleworkPassiveScheduler.mayRunBeforeManager(false, false, true));
    }
}
