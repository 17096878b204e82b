/*
 * Plays particle effects at fixed places in a server level, with no caster: the particle commands
 * start them here. Each effect keeps its own tick counter, emits tick 0 when it starts and the
 * following ticks from the end-of-level-tick hook, and ends after its duration. Layers are placed
 * as BattleworkParticleActions places them for a caster standing at the origin and facing yaw. A
 * level plays at most 32 effects and sends at most 2048 points per tick; a layer whose particle does
 * not resolve is skipped. Everything is dropped when the server stops.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Caster-free particle playback for commands. */
public final class ParticlePlayback {
    private static final int MAX_ACTIVE = 32;
    private static final int MAX_POINTS_PER_TICK = 2048;
    private static final Map<Level, List<Active>> ACTIVE = new WeakHashMap<>();
    /** Points left for the coming end-of-tick emission, after starts since the last one. */
    private static final Map<Level, Integer> BUDGET = new WeakHashMap<>();

    private static final class Active {
        private final BattleworkParticleEffect effect;
        private final Vec3 origin;
        private final float yaw;
        private int tick;

        private Active(BattleworkParticleEffect effect, Vec3 origin, float yaw) {
            this.effect = effect;
            this.origin = origin;
            this.yaw = yaw;
        }
    }

    private ParticlePlayback() {
    }

    /**
     * Plays a copy of the effect, so later edits to the caller's effect change nothing. Returns
     * false when the level already plays MAX_ACTIVE effects.
     */
    public static boolean play(ServerLevel level, BattleworkParticleEffect effect, Vec3 origin, float yaw) {
        if (level == null || effect == null || origin == null) {
            return false;
        }
        List<Active> active = ACTIVE.computeIfAbsent(level, ignored -> new ArrayList<>());
        if (active.size() >= MAX_ACTIVE) {
            return false;
        }
        Active entry = new Active(ParticleDocument.of(effect).effect, origin, yaw);
        active.add(entry);
        BUDGET.put(level, emit(level, entry, BUDGET.getOrDefault(level, MAX_POINTS_PER_TICK)));
        return true;
    }

    public static void onLevelTick(FabricEvents.LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        List<Active> active = ACTIVE.get(level);
        if (active == null) {
            return;
        }
        for (Active entry : active) {
            entry.tick++;
        }
        active.removeIf(entry -> entry.tick >= entry.effect.durationTicks);
        Integer left = BUDGET.remove(level);
        int budget = left == null ? MAX_POINTS_PER_TICK : left;
        for (Active entry : active) {
            budget = emit(level, entry, budget);
        }
        if (active.isEmpty()) {
            ACTIVE.remove(level);
        }
    }

    public static void onStopped(FabricEvents.ServerStoppedEvent event) {
        ACTIVE.clear();
        BUDGET.clear();
    }

    /** Returns the points left in this tick's budget. */
    private static int emit(ServerLevel level, Active active, int budget) {
        for (BattleworkParticleEffect.Layer layer : active.effect.layers) {
            if (budget <= 0) {
                return 0;
            }
            if (!layer.emits(active.tick)) {
                continue;
            }
            BattleworkDocument.Action action = layer.at(active.tick);
            ParticleOptions particle;
            try {
                particle = ParticleTypes.resolve(action);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            int count = Math.max(1, Math.min(32, action.integer("count", 1)));
            int samples = Math.min(Math.max(1, Math.min(512, action.integer("samples", 24))), budget / count);
            if (samples <= 0) {
                continue;
            }
            double spread = clamp(action.decimal("spread", 0.0), 0.0, 8.0);
            double speed = clamp(action.decimal("speed", 0.0), 0.0, 8.0);
            Vec3 origin = BattleworkSpatialActions.localOffset(active.origin, active.yaw,
                    action.decimal("offsetX", 0), action.decimal("offsetY", 0), action.decimal("offsetZ", 0));
            BattleworkDocument.Action geometry = new BattleworkDocument.Action();
            geometry.params.putAll(action.params);
            geometry.params.put("samples", samples);
            geometry.params.put("yaw", active.yaw + action.decimal("yaw", 0.0));
            List<BattleworkParticleGeometry.Point> points = BattleworkParticleGeometry.points(geometry);
            for (BattleworkParticleGeometry.Point point : points) {
                level.sendParticles(particle, origin.x() + point.x(), origin.y() + point.y(), origin.z() + point.z(),
                        count, spread, spread, spread, speed);
            }
            budget -= points.size() * count;
        }
        return budget;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, Double.isFinite(value) ? value : min));
    }
}
