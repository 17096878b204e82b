/*
 * Keeps a caller-owned map of named position anchors that actions use as targets. save records a
 * point taken from the caster or the target, can randomise it in a ring or box, and shifts it by
 * offsets relative to the source's facing. It can also search up and down for a spot where the
 * entity's box does not collide. move sends the caster or target to a saved anchor, and origin
 * turns an anchor or an entity into a start point with offsets. Every lookup runs the id through
 * cleanId first, so saving and reading use the same normalised key.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Saved position anchors for Battleworks actions and movement to them. */
final class BattleworkSpatialActions {
    /**
     * Caps how many distinct ids one map may hold. An existing id can still be overwritten when
     * the map is full.
     */
    static final int MAX_ANCHORS = 32;

    private BattleworkSpatialActions() {
    }

    record Anchor(Vec3 position, double yawDegrees) {
    }

    static boolean save(LivingEntity npc, LivingEntity target,
            BattleworkDocument.Action action, Map<String, Anchor> anchors) {
        // A server level is required because findSafe queries chunks, the world border and
        // collisions.
        if (npc == null || action == null || anchors == null || !(npc.level() instanceof ServerLevel level)) return false;
        String id = cleanId(action.text("positionId", "main"));
        if (id.isBlank()) return false;
        // A "target" source falls back to the caster when no target is given.
        LivingEntity source = "target".equals(action.text("source", "caster")) && target != null ? target : npc;
        double x = source.getX(), y = source.getY(), z = source.getZ();
        double yaw = source.getYRot();
        String mode = action.text("mode", "exact");
        if ("random_ring".equals(mode) || "random_box".equals(mode)) {
            double minRadius = clamp(action.decimal("minRadius", 0), 0, 64);
            // The max radius is raised to at least the min radius, so min 5 with max 2 gives a
            // fixed radius of 5.
            double maxRadius = clamp(action.decimal("maxRadius", 6), minRadius, 64);
            double angle = Math.random() * Math.PI * 2.0;
            if ("random_box".equals(mode)) {
                if (action.bool("useWorldBounds", false)) {
                    // X and Z are drawn from an explicit world rectangle. When its limits are not
                    // given, it defaults to the square of maxRadius around the source.
                    double minX = clamp(action.decimal("minX", x - maxRadius), -29_999_984, 29_999_984);
                    double maxX = clamp(action.decimal("maxX", x + maxRadius), minX, 29_999_984);
                    double minZ = clamp(action.decimal("minZ", z - maxRadius), -29_999_984, 29_999_984);
                    double maxZ = clamp(action.decimal("maxZ", z + maxRadius), minZ, 29_999_984);
                    x = minX + Math.random() * (maxX - minX);
                    z = minZ + Math.random() * (maxZ - minZ);
                } else {
                    // The box is a square of side 2*maxRadius around the source, and minRadius has
                    // no effect here.
                    x += (Math.random() * 2.0 - 1.0) * maxRadius;
                    z += (Math.random() * 2.0 - 1.0) * maxRadius;
                }
            } else {
                // With min 2 and max 6, the radius is uniform in [2, 6) and the angle is uniform
                // around the source.
                double radius = minRadius + Math.random() * Math.max(0, maxRadius - minRadius);
                x += Math.cos(angle) * radius;
                z += Math.sin(angle) * radius;
            }
        }
        // The offsets are applied after randomisation, in the frame of the source's yaw.
        Vec3 base = localOffset(new Vec3(x, y, z), yaw,
                action.decimal("offsetX", 0), action.decimal("offsetY", 0), action.decimal("offsetZ", 0));
        // The vertical search depth is limited to 0..16 blocks and defaults to 4.
        Vec3 chosen = action.bool("safe", false)
                ? findSafe(level, source, base, Math.max(0, Math.min(16, action.integer("verticalSearch", 4))))
                : base;
        if (chosen == null) return false;
        // A new id is refused when the map is full. Nothing is stored when no safe spot was found.
        if (!anchors.containsKey(id) && anchors.size() >= MAX_ANCHORS) return false;
        // The yaw is saved so that origin can later apply offsets relative to the facing recorded
        // here.
        anchors.put(id, new Anchor(chosen, yaw));
        return true;
    }

    static boolean clear(BattleworkDocument.Action action, Map<String, Anchor> anchors) {
        if (anchors == null || action == null) return false;
        // With "all" the whole map is cleared, and the result reports whether anything was there.
        if (action.bool("all", false)) {
            boolean changed = !anchors.isEmpty();
            anchors.clear();
            return changed;
        }
        return anchors.remove(cleanId(action.text("positionId", "main"))) != null;
    }

    static boolean move(LivingEntity npc, LivingEntity target,
            BattleworkDocument.Action action, Map<String, Anchor> anchors) {
        Anchor anchor = get(action, anchors);
        if (anchor == null) return false;
        // Unlike save, a "target" recipient with no target fails instead of falling back to the
        // caster.
        LivingEntity moved = "target".equals(action.text("recipient", "caster")) ? target : npc;
        return moved != null && BattleworkTargetMovementController.move(npc, moved,
                new BattleworkTargetMovement.Point(anchor.position.x(), anchor.position.y(), anchor.position.z()),
                "lorvifen_battleworks:move_to_position");
    }

    static Anchor get(BattleworkDocument.Action action, Map<String, Anchor> anchors) {
        return anchors == null || action == null ? null : anchors.get(cleanId(action.text("positionId", "main")));
    }

    static Vec3 origin(LivingEntity npc, LivingEntity target,
            BattleworkDocument.Action action, Map<String, Anchor> anchors) {
        // "origin" is read first, with "spawnAt" as a fallback. If the position anchor is missing,
        // control falls through to the caster below.
        if ((action != null && "position".equals(action.text("origin", action.text("spawnAt", "caster"))))) {
            Anchor anchor = get(action, anchors);
            if (anchor != null) return localOffset(anchor.position, anchor.yawDegrees,
                    action.decimal("offsetX", 0), action.decimal("offsetY", 0), action.decimal("offsetZ", 0));
        }
        LivingEntity source = action != null && "target".equals(action.text("origin", action.text("spawnAt", "caster"))) && target != null
                ? target : npc;
        if (source == null) return null;
        return localOffset(new Vec3(source.getX(), source.getY(), source.getZ()), source.getYRot(),
                action == null ? 0 : action.decimal("offsetX", 0), action == null ? 0 : action.decimal("offsetY", 0),
                action == null ? 0 : action.decimal("offsetZ", 0));
    }

    /**
     * Rotates the local offset by the yaw. At yaw 90, a localX of 1 moves +1 in Z, and a localZ of
     * 1 moves -1 in X.
     */
    static Vec3 localOffset(Vec3 base, double yawDegrees,
            double localX, double localY, double localZ) {
        double yaw = Math.toRadians(yawDegrees);
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        return new Vec3(base.x() + localX * cos - localZ * sin,
                base.y() + localY,
                base.z() + localX * sin + localZ * cos);
    }

    static Vec3 findSafe(ServerLevel level, LivingEntity entity, Vec3 wanted, int verticalSearch) {
        for (int step = 0; step <= verticalSearch; step++) {
            // The heights are tried in the order 0, +1, -1, +2, -2 and so on, so the nearest free
            // height is found first.
            for (int dy : step == 0 ? new int[]{0} : new int[]{step, -step}) {
                Vec3 candidate = new Vec3(wanted.x(), wanted.y() + dy, wanted.z());
                BlockPos pos = new BlockPos((int) Math.floor(candidate.x()), (int) Math.floor(candidate.y()), (int) Math.floor(candidate.z()));
                // A height is skipped if its chunk is unloaded, it lies outside the border, or the
                // entity's box would leave the world's vertical range.
                if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos)
                        || candidate.y() < level.getMinY()
                        || candidate.y() + entity.getBbHeight() > level.getMinY() + level.getHeight()) continue;
                // The half-width is at least 0.01, so the box is never empty for entities with
                // zero width.
                double half = Math.max(0.01, entity.getBbWidth() * 0.5);
                AABB box = new AABB(candidate.x() - half, candidate.y(), candidate.z() - half,
                        candidate.x() + half, candidate.y() + entity.getBbHeight(), candidate.z() + half);
                if (BattleworkTargetMovementController.collisionFree(level, entity, box)) return candidate;
            }
        }
        return null;
    }

    private static String cleanId(String value) {
        if (value == null) return "";
        // Ids are lowercased and every character outside [a-z0-9_.:/-] becomes "_", so "Main Spot"
        // and "main_spot" name the same anchor. Ids longer than 96 characters are cut to 96.
        String clean = value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:/-]", "_");
        return clean.length() > 96 ? clean.substring(0, 96) : clean;
    }

    private static double clamp(double value, double min, double max) {
        // Non-finite input falls to min. If min exceeds max, the result is min.
        return Math.max(min, Math.min(max, Double.isFinite(value) ? value : min));
    }
}
