/*
 * Draws one particle emission for a caster on the server. execute resolves the particle type and
 * the origin, then reads and clamps the shape parameters. It asks BattleworkParticlePlayback for a
 * share of the caster's per-tick particle budget. It then either traces a straight line to an
 * explicit end point or hands the shape to BattleworkParticleGeometry and adds each returned
 * offset to the origin. Both paths end in emit, which makes one ServerLevel.sendParticles call per
 * point.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.Locale;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * BattleWorks-owned particle execution.
 */
final class BattleworkParticleActions {
    private static final int MAX_POINTS = 512;

    private BattleworkParticleActions() {
    }

    /**
     * Returns false and draws nothing when the caster is missing or not on a server level, the
     * particle cannot be resolved, the requested origin cannot be found, or the budget is spent;
     * otherwise returns true.
     */
    static boolean execute(
            LivingEntity npc,
            LivingEntity target,
            BattleworkDocument.Action action,
            Map<String, BattleworkSpatialActions.Anchor> positions
    ) {
        if (npc == null || action == null || !(npc.level() instanceof ServerLevel level)) {
            return false;
        }
        ParticleOptions particle;
        try {
            particle = ParticleTypes.resolve(action);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        Vec3 origin = BattleworkSpatialActions.origin(npc, target, action, positions);
        // A target or position origin with nothing behind it rejects the action outright, whatever
        // origin was computed above.
        if ("target".equals(action.text("origin", "caster")) && target == null) {
            return false;
        }
        if ("position".equals(action.text("origin", "caster"))
                && BattleworkSpatialActions.get(action, positions) == null) {
            return false;
        }
        if (origin == null) {
            return false;
        }
        // Out-of-range counts are pulled into range rather than rejected: samples 2000 becomes
        // 512, and 0 or a negative value becomes 1.
        int samples = Math.max(1, Math.min(MAX_POINTS, action.integer("samples", 24)));
        int count = Math.max(1, Math.min(32, action.integer("count", 1)));
        double radius = clamp(action.decimal("radius", 2.0), 0.0, 64.0);
        double height = clamp(action.decimal("height", 3.0), -64.0, 64.0);
        double spread = clamp(action.decimal("spread", 0.0), 0.0, 8.0);
        double speed = clamp(action.decimal("speed", 0.0), 0.0, 8.0);
        double yaw = originYaw(npc, target, action, positions);
        String shape = action.text("shape", "point");
        // The budget is asked for samples*count particles, and the grant is divided back by count
        // to give the number of points that can still be drawn. Example: 24 samples, count 4 and
        // 50 particles left this tick gives a grant of 50, and 50/4 = 12 points. With 3 left, 3/4
        // = 0 and nothing is drawn.
        int allowance = BattleworkParticlePlayback.allowance(npc, samples * count) / count;
        if (allowance <= 0) {
            return false;
        }
        samples = Math.min(samples, allowance);
        // Only a line with an explicit end, either a named end anchor or endAt target, is traced
        // here from origin to lineEnd. Every other case goes through the shared geometry below.
        if ("line".equals(shape)
                && (!action.text("endPositionId", "").isBlank() || "target".equals(action.text("endAt", "forward")))) {
            if ("line".equals(shape)) {
                Vec3 end = lineEnd(npc, target, action, positions, origin, yaw);
                // ratio puts the first sample on the origin and the last sample on the end point.
                for (int index = 0; index < samples; index++) {
                    emit(level, particle, lerp(origin, end, ratio(index, samples)), count, spread, speed);
                }
            } else if ("ring".equals(shape) || "arc".equals(shape) || "sector".equals(shape)) {
                double start = "ring".equals(shape) ? 0.0 : action.decimal("startAngle", -60.0);
                double end = "ring".equals(shape) ? 360.0 : action.decimal("endAngle", 60.0);
                boolean sector = "sector".equals(shape);
                for (int index = 0; index < samples; index++) {
                    double t = ratio(index, samples);
                    double distance = sector ? radius * Math.sqrt(t) : radius;
                    double degrees = yaw + start + (end - start) * (sector ? fract(t * 7.0) : t);
                    double rad = Math.toRadians(degrees);
                    emit(level, particle, new Vec3(origin.x() - Math.sin(rad) * distance, origin.y(),
                            origin.z() + Math.cos(rad) * distance), count, spread, speed);
                }
            } else if ("pillar".equals(shape)) {
                for (int index = 0; index < samples; index++) {
                    double y = height * ratio(index, samples);
                    emit(level, particle, new Vec3(origin.x(), origin.y() + y, origin.z()), count, spread, speed);
                }
            } else {
                emit(level, particle, origin, count, spread, speed);
            }
            return true;
        }
        // Working on a copy leaves the caller's action unchanged. samples is overwritten with the
        // budget-capped count and yaw with the absolute world yaw from originYaw, so the geometry
        // offsets already face the right way and only need adding to the origin.
        BattleworkDocument.Action geometryAction = new BattleworkDocument.Action();
        geometryAction.params.putAll(action.params);
        geometryAction.params.put("samples", samples);
        geometryAction.params.put("yaw", yaw);
        for (BattleworkParticleGeometry.Point point : BattleworkParticleGeometry.points(geometryAction)) {
            emit(level, particle, new Vec3(origin.x() + point.x(), origin.y() + point.y(), origin.z() + point.z()),
                    count, spread, speed);
        }
        return true;
    }

    /**
     * The end point is chosen in this order: the named anchor, looked up with a lower-cased key;
     * then the target's mid-height when endAt is target and a target exists; otherwise a point
     * length blocks ahead along yaw and pitch. Yaw 0 points along +Z and yaw 90 along -X. Positive
     * pitch tilts down, so pitch 90 puts the end length blocks straight below the origin.
     */
    private static Vec3 lineEnd(LivingEntity npc, LivingEntity target, BattleworkDocument.Action action,
            Map<String, BattleworkSpatialActions.Anchor> positions, Vec3 origin, double yaw) {
        String endId = action.text("endPositionId", "");
        if (!endId.isBlank() && positions != null) {
            BattleworkSpatialActions.Anchor position = positions.get(endId.toLowerCase(Locale.ROOT));
            if (position != null) {
                return position.position();
            }
        }
        if ("target".equals(action.text("endAt", "forward")) && target != null) {
            return new Vec3(target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ());
        }
        double length = clamp(action.decimal("length", 5.0), 0.0, 64.0);
        double pitch = Math.toRadians(action.decimal("pitch", 0.0));
        double radian = Math.toRadians(yaw);
        double horizontal = Math.cos(pitch) * length;
        return new Vec3(origin.x() - Math.sin(radian) * horizontal,
                origin.y() - Math.sin(pitch) * length,
                origin.z() + Math.cos(radian) * horizontal);
    }

    /**
     * Yaw in degrees comes from the anchor's own yaw when origin is position and the anchor
     * exists. Otherwise it is the target's Y rotation when origin is target and a target exists,
     * and failing both it is the caster's. The action's yaw param is then added as a relative
     * turn.
     */
    private static double originYaw(
            LivingEntity npc,
            LivingEntity target,
            BattleworkDocument.Action action,
            Map<String, BattleworkSpatialActions.Anchor> positions
    ) {
        if ("position".equals(action.text("origin", "caster"))) {
            BattleworkSpatialActions.Anchor position = BattleworkSpatialActions.get(action, positions);
            if (position != null) {
                return position.yawDegrees() + action.decimal("yaw", 0.0);
            }
        }
        LivingEntity reference = "target".equals(action.text("origin", "caster")) && target != null ? target : npc;
        return (reference == null ? 0.0F : reference.getYRot()) + action.decimal("yaw", 0.0);
    }

    private static void emit(ServerLevel level, ParticleOptions particle, Vec3 point, int count,
            double spread, double speed) {
        // count particles share each point, scattered by spread on all three axes, and speed is
        // passed as the particle speed.
        level.sendParticles(particle, point.x(), point.y(), point.z(), count, spread, spread, spread, speed);
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return new Vec3(a.x() + (b.x() - a.x()) * t, a.y() + (b.y() - a.y()) * t, a.z() + (b.z() - a.z()) * t);
    }

    /**
     * Maps index onto 0..1 with both ends included: 5 samples give 0, 0.25, 0.5, 0.75 and 1, and a
     * single sample gives 0.
     */
    private static double ratio(int index, int count) {
        return count <= 1 ? 0.0 : (double) index / (double) (count - 1);
    }

    private static double fract(double value) {
        return value - Math.floor(value);
    }

    /**
     * Non-finite input falls to min before clamping, so a NaN radius becomes 0 and a NaN height
     * becomes -64.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, Double.isFinite(value) ? value : min));
    }
}
