/*
 * Holds a timed particle effect: a duration plus layers, each layer repeating one particle_shape
 * action over a window of ticks. clamp bounds the duration to 1..600 ticks, keeps at most 32
 * layers, and then clamps every layer and keyframe against that duration. During playback each
 * layer is asked emits(tick), and when that is true, at(tick) builds the action to send. at blends
 * parameters toward end values or between keyframes.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Timeline particle effect. Layers share the safe particle_shape geometry model. */
public final class BattleworkParticleEffect {
    public String id = "particle_effect", name = "Particle effect";
    public int durationTicks = 40;
    public List<Layer> layers = new ArrayList<>();

    /**
     * Duration is clamped before the layers so that their tick windows are bounded by the final
     * value. A null name or a blank name falls back to the cleaned id.
     */
    public void clamp() {
        id = BattleworkDocument.cleanId(id, "particle_effect");
        if (name == null || name.isBlank()) {
            name = id;
        }
        if (name.length() > 96) {
            name = name.substring(0, 96);
        }
        durationTicks = Math.max(1, Math.min(600, durationTicks));
        // Copying into a new ArrayList lets removeIf and subList().clear() work even when the
        // incoming list is fixed-size or immutable.
        layers = layers == null ? new ArrayList<>() : new ArrayList<>(layers);
        layers.removeIf(Objects::isNull);
        if (layers.size() > 32) {
            layers.subList(32, layers.size()).clear();
        }
        for (Layer layer : layers) {
            layer.clamp(durationTicks);
        }
    }

    /**
     * Each layer is one emission repeated on a schedule. The defaults draw an end_rod ring of 24
     * samples at radius 2 every 2 ticks over ticks 0 to 39.
     */
    public static final class Layer {
        public String name = "Layer";
        public int startTick, endTick = 39, intervalTicks = 2;
        public BattleworkDocument.Action emission = new BattleworkDocument.Action();
        public boolean interpolate;
        /**
         * These are the targets used when interpolate is on. Radius, height, yaw and the three
         * offsets move from the emission's own values to these values across the layer's window.
         */
        public double endRadius = 4.0, endHeight = 3.0, endYaw = 0.0;
        public double endX, endY, endZ;
        public List<Keyframe> keyframes = new ArrayList<>();

        public Layer() {
            emission.type = "lorvifen_battleworks:particle_shape";
            emission.params.put("particleId", "minecraft:end_rod");
            emission.params.put("shape", "ring");
            emission.params.put("samples", 24);
            emission.params.put("radius", 2.0);
        }

        /**
         * total is the effect's duration. startTick lands in 0..total-1 and endTick is raised to
         * at least startTick, so the window always holds at least one tick. Keyframes are left
         * sorted by tick, which the lookup in at depends on.
         */
        public void clamp(int total) {
            if (name == null || name.isBlank()) {
                name = "Layer";
            }
            if (name.length() > 96) {
                name = name.substring(0, 96);
            }
            startTick = Math.max(0, Math.min(total - 1, startTick));
            endTick = Math.max(startTick, Math.min(total - 1, endTick));
            intervalTicks = Math.max(1, Math.min(600, intervalTicks));
            if (emission == null) {
                emission = new BattleworkDocument.Action();
            }
            // The type is forced back to particle_shape whatever was loaded.
            emission.type = "lorvifen_battleworks:particle_shape";
            emission.clamp();
            emission.params.remove("effectId");       // particle layers cannot recursively emit particle effects
            emission.params.remove("particleFile");
            keyframes = keyframes == null ? new ArrayList<>() : new ArrayList<>(keyframes);
            keyframes.removeIf(Objects::isNull);
            if (keyframes.size() > 64) {
                keyframes.subList(64, keyframes.size()).clear();
            }
            for (Keyframe keyframe : keyframes) {
                keyframe.clamp(total);
            }
            keyframes.sort(Comparator.comparingInt(value -> value.tick));
            endRadius = BattleworkParticleEffect.bounded(endRadius, 0, 64);
            endHeight = BattleworkParticleEffect.bounded(endHeight, -64, 64);
            endYaw = BattleworkParticleEffect.bounded(endYaw, -3600, 3600);
            endX = BattleworkParticleEffect.bounded(endX, -64, 64);
            endY = BattleworkParticleEffect.bounded(endY, -64, 64);
            endZ = BattleworkParticleEffect.bounded(endZ, -64, 64);
        }

        public boolean emits(int tick) {
            // Fires on the first tick of the window and every intervalTicks after it. Example:
            // start 5, end 12 and interval 3 emit at ticks 5, 8 and 11.
            return tick >= startTick && tick <= endTick && (tick - startTick) % Math.max(1, intervalTicks) == 0;
        }

        /**
         * Builds a fresh action from the emission's params, so the stored emission is never
         * changed. With interpolate on, mix runs from 0 at startTick to 1 at endTick. Keyframes,
         * when present, are applied afterwards and override the interpolated offsets, radius and
         * yaw, while height still comes from interpolation.
         */
        public BattleworkDocument.Action at(int tick) {
            BattleworkDocument.Action result = new BattleworkDocument.Action();
            result.type = "lorvifen_battleworks:particle_shape";
            result.params.putAll(emission.params);
            if (interpolate) {
                // Example: a window of 0 to 40 at tick 10 gives mix 0.25, so an emission radius of
                // 2 heading toward endRadius 4 becomes 2.5.
                double mix = Math.max(0, Math.min(1, (tick - startTick) / (double) Math.max(1, endTick - startTick)));
                mix(result, "radius", 2.0, endRadius, mix);
                mix(result, "height", 3.0, endHeight, mix);
                mix(result, "yaw", 0.0, endYaw, mix);
                mix(result, "offsetX", 0.0, endX, mix);
                mix(result, "offsetY", 0.0, endY, mix);
                mix(result, "offsetZ", 0.0, endZ, mix);
            }
            if (!keyframes.isEmpty()) {
                // first ends up as the last keyframe at or before tick, and last as the first
                // keyframe after it. With keyframes at 0, 10 and 20 and tick 15, first is 10, last
                // is 20 and mix is 0.5. Before the first keyframe both point at the first one, and
                // after the final keyframe both point at the final one, so values hold steady
                // outside the keyed range.
                Keyframe first = keyframes.get(0), last = first;
                for (Keyframe keyframe : keyframes) {
                    last = keyframe;
                    if (keyframe.tick > tick) {
                        break;
                    }
                    first = keyframe;
                }
                double mix = Math.max(0, Math.min(1, (tick - first.tick) / (double) Math.max(1, last.tick - first.tick)));
                result.params.put("offsetX", BattleworkParticleEffect.lerp(first.x, last.x, mix));
                result.params.put("offsetY", BattleworkParticleEffect.lerp(first.y, last.y, mix));
                result.params.put("offsetZ", BattleworkParticleEffect.lerp(first.z, last.z, mix));
                result.params.put("radius", BattleworkParticleEffect.lerp(first.radius, last.radius, mix));
                result.params.put("yaw", BattleworkParticleEffect.lerp(first.yaw, last.yaw, mix));
            }
            return result;
        }

        /**
         * The start value is the emission's own param, or the given default when that param is
         * absent, so an unset radius blends from 2.
         */
        private void mix(BattleworkDocument.Action action, String key, double start, double end, double mix) {
            double first = emission.decimal(key, start);
            action.params.put(key, first + (end - first) * mix);
        }
    }

    /**
     * A snapshot of the offset, yaw and radius at one tick of the effect, blended by Layer.at.
     */
    public static final class Keyframe {
        public int tick;
        public double x, y, z, yaw;
        public double radius = 2.0;

        void clamp(int total) {
            tick = Math.max(0, Math.min(total - 1, tick));
            x = BattleworkParticleEffect.bounded(x, -64, 64);
            y = BattleworkParticleEffect.bounded(y, -64, 64);
            z = BattleworkParticleEffect.bounded(z, -64, 64);
            yaw = BattleworkParticleEffect.bounded(yaw, -3600, 3600);
            radius = BattleworkParticleEffect.bounded(radius, 0, 64);
        }
    }

    private static double lerp(double a, double b, double mix) {
        return a + (b - a) * mix;
    }

    /**
     * NaN or infinite values fall to min instead of passing through the clamp.
     */
    private static double bounded(double value, double min, double max) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : min;
    }
}
