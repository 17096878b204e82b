/*
 * Plays timed particle effects for each caster and meters how many particles a caster may send per
 * game tick. start turns an action into one of three things: an effect loaded from a particle
 * file, an effect from the document by id, or a single immediate emission. It registers timed
 * effects in ACTIVE and draws their tick 0. tick, called once per game tick, draws later ticks and
 * drops finished effects, and cancel clears a caster's state. Both maps are weak-keyed, so entries
 * for entities no longer referenced elsewhere can be garbage-collected.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.minecraft.world.entity.LivingEntity;

final class BattleworkParticlePlayback {
    /**
     * At most 8 effects run at once per caster; further starts return false.
     */
    private static final Map<LivingEntity, List<Active>> ACTIVE = new WeakHashMap<>();
    private static final Map<LivingEntity, Budget> BUDGETS = new WeakHashMap<>();

    private record Active(BattleworkParticleEffect effect, LivingEntity target, int started,
            Map<String, BattleworkSpatialActions.Anchor> positions) {}
    /**
     * tick records which game tick the remaining count belongs to. Integer.MIN_VALUE forces a
     * refill on first use.
     */
    private static final class Budget { int tick = Integer.MIN_VALUE, remaining; }

    private BattleworkParticlePlayback() {}

    /**
     * Grants up to requested particles from a pool of 2048 that refills whenever the caster's
     * tickCount moves on, and deducts the grant. Example: two calls each asking 1500 in one tick
     * get 1500 and then 548, and a third call gets 0.
     */
    static int allowance(LivingEntity npc, int requested) {
        Budget budget = BUDGETS.computeIfAbsent(npc, ignored -> new Budget());
        if (budget.tick != npc.tickCount) {
            budget.tick = npc.tickCount;
            budget.remaining = 2048;
        }
        int allowed = Math.min(budget.remaining, requested);
        budget.remaining -= allowed;
        return allowed;
    }

    static boolean start(
            LivingEntity npc,
            LivingEntity target,
            BattleworkDocument document,
            BattleworkDocument.Action action,
            Map<String, BattleworkSpatialActions.Anchor> positions
    ) {
        String id = action.text("effectId", ""), file = action.text("particleFile", "");
        // A particle file takes priority over effectId. The origin checks run before the file is
        // read, so an unusable origin costs no file access. Read or parse errors are logged and
        // return false.
        if (!file.isBlank()) {
            try {
                if ("target".equals(action.text("origin", "caster")) && target == null) {
                    return false;
                }
                if ("position".equals(action.text("origin", "caster"))
                        && BattleworkSpatialActions.get(action, positions) == null) {
                    return false;
                }
                BattleworkParticleEffect effect = ParticleDocument.of(ParticleFiles.load(file).effect).effect;
                // The caller's origin and end settings replace each layer's own, and the caller's
                // offsets, yaw and pitch are added to each layer's. This way the file's effect
                // plays relative to where this action points.
                for (BattleworkParticleEffect.Layer layer : effect.layers) {
                    copyParent(action, layer.emission, "origin");
                    copyParent(action, layer.emission, "positionId");
                    copyParent(action, layer.emission, "endAt");
                    copyParent(action, layer.emission, "endPositionId");
                    for (String key : List.of("offsetX", "offsetY", "offsetZ", "yaw", "pitch")) {
                        if (action.params.containsKey(key)) {
                            layer.emission.params.put(key, layer.emission.decimal(key, 0) + action.decimal(key, 0));
                        }
                    }
                }
                List<Active> active = ACTIVE.computeIfAbsent(npc, ignored -> new ArrayList<>());
                if (active.size() >= 8) {
                    return false;
                }
                // started is the caster's current tickCount, and elapsed ticks are measured from
                // it.
                Active entry = new Active(effect, target, npc.tickCount, Map.copyOf(positions));
                active.add(entry);
                emit(npc, entry, 0);
                return true;
            } catch (IOException | IllegalArgumentException error) {
                CnpcIronsSpellBridgeMod.log("Particle JSON rejected: " + file + " / " + error.getMessage());
                return false;
            }
        }
        if (id.isBlank()) {
            return BattleworkParticleActions.execute(npc, target, action, positions);
        }
        // The id must match a document effect exactly. A missing effect, or one with no layers,
        // fails.
        BattleworkParticleEffect effect = document.particleEffects.stream()
                .filter(candidate -> candidate.id.equals(id)).findFirst().orElse(null);
        if (effect == null || effect.layers.isEmpty()) {
            return false;
        }
        List<Active> active = ACTIVE.computeIfAbsent(npc, ignored -> new ArrayList<>());
        if (active.size() >= 8) {
            return false;
        }
        Active entry = new Active(effect, target, npc.tickCount, Map.copyOf(positions));
        active.add(entry);
        emit(npc, entry, 0);
        return true;
    }

    private static void copyParent(
            BattleworkDocument.Action parent,
            BattleworkDocument.Action child,
            String key
    ) {
        if (parent.params.containsKey(key)) {
            child.params.put(key, parent.params.get(key));
        }
    }

    /**
     * Effects are removed once elapsed ticks reach durationTicks, so a 40-tick effect draws ticks
     * 0 to 39. Entries still at tick 0 are skipped because start already drew that tick.
     */
    static void tick(LivingEntity npc) {
        List<Active> active = ACTIVE.get(npc);
        if (active == null) {
            return;
        }
        // A dead or removed caster loses both its running effects and its budget.
        if (!npc.isAlive() || npc.isRemoved()) {
            cancel(npc);
            return;
        }
        active.removeIf(entry -> npc.tickCount - entry.started >= entry.effect.durationTicks);
        for (Active entry : active) {
            int tick = npc.tickCount - entry.started;
            if (tick > 0) {
                emit(npc, entry, tick);
            }
        }
        if (active.isEmpty()) {
            ACTIVE.remove(npc);
        }
    }

    /**
     * A target that has died or moved to another level is passed as null, so layers with a target
     * origin draw nothing from then on.
     */
    private static void emit(LivingEntity npc, Active active, int tick) {
        LivingEntity target = active.target != null && active.target.isAlive()
                && active.target.level() == npc.level() ? active.target : null;
        for (BattleworkParticleEffect.Layer layer : active.effect.layers) {
            if (layer.emits(tick)) {
                BattleworkParticleActions.execute(npc, target, layer.at(tick), active.positions);
            }
        }
    }

    static void cancel(LivingEntity npc) {
        ACTIVE.remove(npc);
        BUDGETS.remove(npc);
    }
}
