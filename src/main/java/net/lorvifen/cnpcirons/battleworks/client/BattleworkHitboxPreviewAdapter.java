/*
 * Works out which catalog hitboxes a pattern has live at a given preview time and turns them into
 * executor specs for drawing. activeAt walks the pattern's timeline rows and keeps the hitbox
 * actions whose event fires exactly on the current whole tick. It collects their hitboxId values,
 * then filters the document's hitbox catalog by those ids and converts each match through toSpec.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.lorvifen.cnpcirons.MobHitboxExecutor;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;

final class BattleworkHitboxPreviewAdapter {
    private BattleworkHitboxPreviewAdapter() {}

    static List<MobHitboxExecutor.HitboxSpec> activeAt(BattleworkDocument document,
                                                       BattleworkDocument.Pattern pattern,
                                                       double ticksIntoPattern) {
        if (document == null || pattern == null) return List.of();
        Set<String> activeIds = new HashSet<>();
        // The small epsilon absorbs float error, so a time such as 2.99999 still counts as tick 3.
        // Negative times start at tick 0.
        int exactTick = (int) Math.floor(Math.max(0.0, ticksIntoPattern) + 0.0001);
        for (BattleworkActionTimeline.Row row : BattleworkActionTimeline.rows(pattern)) {
            if (row.action() == null
                    || !"lorvifen_battleworks:hitbox".equals(row.action().type)) continue;
            BattleworkDocument.TimelineEvent event = row.event();
            // fromEvent is the number of ticks since the event's first firing. Example: offset 10,
            // at 5, interval 4, count 3 gives hits at ticks 15, 19 and 23. At tick 27 fromEvent is
            // 12, and 12 / 4 = 3 is not below 3.
            int fromEvent = exactTick - row.offset() - Math.max(0, event.at);
            boolean hit = fromEvent == 0
                    || fromEvent > 0
                            && event.interval > 0
                            && fromEvent % event.interval == 0
                            && fromEvent / event.interval < Math.max(1, event.count);
            // A firing past the end of its stage is dropped, so repeats never spill into the next
            // stage.
            if (hit && exactTick <= row.offset() + Math.max(0, row.stage().ticks)) {
                // Rows without a hitboxId add the empty id, which only matches a catalog entry
                // whose id is also empty.
                activeIds.add(row.action().text("hitboxId", ""));
            }
        }
        List<MobHitboxExecutor.HitboxSpec> active = new ArrayList<>();
        // Output follows catalog order. An id named by several rows yields one spec, because the
        // ids sit in a set.
        for (BattleworkDocument.Hitbox catalog : document.hitboxes) {
            if (activeIds.contains(catalog.id)) active.add(toSpec(catalog));
        }
        return List.copyOf(active);
    }

    static MobHitboxExecutor.HitboxSpec toSpec(BattleworkDocument.Hitbox catalog) {
        MobHitboxExecutor.HitboxSpec spec = new MobHitboxExecutor.HitboxSpec();
        // A null catalog entry yields an unfilled spec rather than failing.
        if (catalog == null) return spec;
        spec.shapeType = catalog.shape;
        spec.damage = catalog.damage;
        spec.radius = catalog.radius;
        spec.width = catalog.width;
        spec.height = catalog.height;
        spec.depth = catalog.depth;
        spec.thickness = catalog.thickness;
        spec.rotationYawDegrees = catalog.yaw;
        spec.rotationPitchDegrees = catalog.pitch;
        spec.offsetX = catalog.offsetX;
        spec.offsetY = catalog.offsetY;
        spec.offsetZ = catalog.offsetZ;
        spec.steps = catalog.sweepSteps;
        spec.arcStartH = catalog.arcStartYaw;
        spec.arcStartV = catalog.arcStartPitch;
        spec.arcEndH = catalog.arcEndYaw;
        spec.arcEndV = catalog.arcEndPitch;
        spec.lockedOnly = catalog.lockedTargetOnly;
        spec.effectId = catalog.effectId;
        spec.effectAmplifier = catalog.effectAmplifier;
        spec.effectDurationTicks = catalog.effectDurationTicks;
        spec.effectShowParticles = catalog.effectShowParticles;
        spec.effectAmbient = catalog.effectAmbient;
        // Expects catalog.points to be non-null, since it is streamed directly. Each point is
        // copied into the executor's point type.
        spec.points = catalog.points.stream()
                .map(point -> new MobHitboxExecutor.HitPoint(point.x, point.y, point.z))
                .toList();
        return spec;
    }
}
