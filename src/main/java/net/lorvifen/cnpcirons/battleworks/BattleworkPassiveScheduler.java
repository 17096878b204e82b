/*
 * Queues passive patterns triggered by health thresholds or damage and hands out the
 * highest-priority one. health() and damage() match triggers and call offer(). offer() applies the
 * enabled, cooldown, once-per-combat, busy and chance checks, then queues an entry with an expiry.
 * take() selects from the queue, and started() records use, cooldown and a global gap. All state
 * is per instance and reset by clear().
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;

public final class BattleworkPassiveScheduler {
    public static final int MAX_PENDING = 8;

    public record Pending(String patternId, UUID targetId, long expires, int priority) {}

    private final Map<String, Pending> pending = new LinkedHashMap<>();
    private final Map<String, Long> cooldowns = new HashMap<>();
    private final Map<String, Double> health = new HashMap<>();
    private final Set<String> used = new HashSet<>();
    private long nextStart;

    public void health(List<BattleworkDocument.Pattern> patterns, double ratio, UUID target, long now,
                       boolean busy, Predicate<BattleworkDocument.Pattern> eligible, DoubleSupplier random) {
        for (BattleworkDocument.Pattern p : patterns) {
            if (!"health_below".equals(p.trigger.type)) continue;
            // Before its first reading a pattern counts as just above 1.0, so a threshold of 1.0
            // can fire. Firing is edge-triggered: with threshold 0.5, readings 0.6 then 0.4 fire
            // once, and further 0.4 readings do not. A ratio of 0 never fires.
            double before = health.getOrDefault(p.id, Math.nextUp(1.0));
            health.put(p.id, ratio);
            if (ratio > 0 && before > p.trigger.healthRatio && ratio <= p.trigger.healthRatio && eligible.test(p))
                offer(p, target, now, busy, random);
        }
    }

    public void damage(List<BattleworkDocument.Pattern> patterns, String kind, double amount, UUID attacker,
                       long now, boolean busy, Predicate<BattleworkDocument.Pattern> eligible, DoubleSupplier random) {
        damage(patterns, kind, "", amount, attacker, now, busy, eligible, random);
    }

    public void damage(List<BattleworkDocument.Pattern> patterns, String kind, String region, double amount,
                       UUID attacker, long now, boolean busy, Predicate<BattleworkDocument.Pattern> eligible,
                       DoubleSupplier random) {
        if (!Double.isFinite(amount) || amount <= 0) return;
        for (BattleworkDocument.Pattern p : patterns) {
            BattleworkDocument.PatternTrigger t = p.trigger;
            // Region triggers need a non-empty, equal region; other triggers match the damage kind
            // or accept any damage.
            boolean matches = "hit_region".equals(t.type)
                ? !region.isEmpty() && t.hitRegion.equals(region)
                : t.type.equals(kind) || "any_damage".equals(t.type);
            if (matches && amount >= t.minimumDamage && eligible.test(p))
                offer(p, attacker, now, busy, random);
        }
    }

    private void offer(BattleworkDocument.Pattern p, UUID target, long now, boolean busy, DoubleSupplier random) {
        prune(now);
        BattleworkDocument.PatternTrigger t = p.trigger;
        // Chance is checked last, so rejected offers draw no random value; a chance of 30 passes
        // when random*100 is below 30.
        if (!p.enabled || !t.passive() || pending.containsKey(p.id) || now < cooldowns.getOrDefault(p.id, Long.MIN_VALUE)
                || t.oncePerCombat && used.contains(p.id) || busy && "skip".equals(t.busyPolicy)
                || t.chancePercent <= 0 || random.getAsDouble() * 100.0 >= t.chancePercent) return;
        // When full, the lowest-priority entry is evicted only if the newcomer strictly outranks
        // it; ties keep the queued entry.
        if (pending.size() >= MAX_PENDING) {
            Pending lowest = pending.values().stream().min(Comparator.comparingInt(Pending::priority)).orElseThrow();
            if (lowest.priority() >= p.priority) return;
            pending.remove(lowest.patternId());
        }
        pending.put(p.id, new Pending(p.id, target, now + t.queueTicks, p.priority));
        cooldowns.put(p.id, now + t.cooldownTicks);
    }

    public Pending take(long now, Predicate<Pending> eligible) {
        prune(now);
        if (now < nextStart) return null;
        // Ties go to the earliest queued entry, since the map keeps insertion order.
        Pending selected = pending.values().stream().filter(eligible).max(Comparator.comparingInt(Pending::priority)).orElse(null);
        if (selected != null) pending.remove(selected.patternId());
        return selected;
    }

    public void started(BattleworkDocument.Pattern p, long now) {
        used.add(p.id);
        // The longer cooldown wins: trigger 100 and pattern 60 ticks, started at 1000, block
        // re-queuing until 1100.
        cooldowns.put(p.id, now + Math.max(p.trigger.cooldownTicks, p.cooldownTicks));
        nextStart = now + 40; // Minimum gap before the next passive pattern may start.
    }

    public void prune(long now) { pending.values().removeIf(p -> p.expires() <= now); }
    public void clear() { pending.clear(); cooldowns.clear(); health.clear(); used.clear(); nextStart = 0; }
    public int pendingCount() { return pending.size(); }

    /** A passive pattern may run first unless a phase is pending or the last one was passive while the manager is available. */
    public static boolean mayRunBeforeManager(boolean lastWasPassive, boolean managerAvailable, boolean phasePending) {
        // A pending phase always yields false; after a passive run, another passive run goes first
        // only while the manager is unavailable.
        return !phasePending && (!lastWasPassive || !managerAvailable);
    }
}
