/*
 * Emits particle outlines on the ground under an NPC for the hitbox its pattern will fire next.
 * The stage's telegraph is chosen, or during the action stage the windup's telegraph. The
 * remaining stages are then scanned for the earliest hitbox action at or after the current tick.
 * Each outline point is dropped onto the terrain by a downward ray. When the telegraph is
 * progressive, a second ring grows from the hitbox centre toward the outline as the hit
 * approaches.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.List;

import net.lorvifen.cnpcirons.MobHitboxTransform;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Draws ground particle telegraphs for the next battlework hitbox of a pattern. */
public final class BattleworkTelegraphRuntime {
    private BattleworkTelegraphRuntime() {}

    public static void draw(LivingEntity npc, BattleworkDocument doc, BattleworkDocument.Pattern pattern,
            BattleworkDocument.Stage stage, int tick) {
        // Runs only on the server and only on even NPC ticks, which halves the particle traffic.
        if (!(npc.level() instanceof ServerLevel level) || npc.tickCount % 2 != 0) return;
        BattleworkDocument.Telegraph visual = stage.telegraph;
        // During the action stage, a linked windup telegraph stands in when the action's own
        // telegraph is not linked.
        if (!visual.linkHitbox && stage == pattern.action && pattern.windup.telegraph.linkHitbox) visual = pattern.windup.telegraph;
        if (!visual.linkHitbox) return;
        BattleworkDocument.Hitbox hitbox = doc.findHitbox(visual.hitboxId);
        // until is the tick count the growing ring needs to reach full size. It defaults to the
        // stage length and is replaced by the time of the first matching hit.
        int until = Math.max(1, stage.ticks), first = Integer.MAX_VALUE;
        List<BattleworkDocument.Stage> stages = List.of(pattern.windup, pattern.action, pattern.recovery);
        // The stage must be one of the three pattern stages. elapsed turns event times in later
        // stages into ticks counted from the start of the current stage.
        int stageIndex = stages.indexOf(stage), elapsed = 0;
        for (int s = stageIndex; s < stages.size(); s++) {
            for (BattleworkDocument.TimelineEvent event : stages.get(s).events) for (BattleworkDocument.Action action : event.actions) {
                if (!"lorvifen_battleworks:hitbox".equals(action.type)) continue;
                int at = elapsed + event.at;
                // Current-stage events already passed are skipped. A blank hitboxId matches any
                // hitbox action.
                if ((s != stageIndex || event.at >= tick) && at < first && (visual.hitboxId.isBlank() || visual.hitboxId.equals(action.text("hitboxId", "")))) {
                    first = at; until = Math.max(1, at); hitbox = doc.findHitbox(action.text("hitboxId", ""));
                }
            }
            elapsed += stages.get(s).ticks;
        }
        // Stops when there is no hitbox, or when nothing matched and no fixed hitbox id was set.
        if (hitbox == null || first == Integer.MAX_VALUE && visual.hitboxId.isBlank()) return;
        // Once a hitbox has fired during an action stage that has no linked telegraph of its own,
        // no more telegraph is drawn.
        if (stage == pattern.action && !stage.telegraph.linkHitbox && stage.events.stream().anyMatch(e -> e.at < tick && e.actions.stream().anyMatch(a -> "lorvifen_battleworks:hitbox".equals(a.type)))) return;
        // For example, tick 4 with until 10 gives progress 0.5.
        double progress = Math.min(1D, (tick + 1D) / until);
        // When borrowing the windup telegraph, the windup ticks are counted too. Windup 20, tick 4
        // and until 10 give 25/30, about 0.83.
        if (stage == pattern.action && visual == pattern.windup.telegraph) progress = Math.min(1D, (pattern.windup.ticks + tick + 1D) / (pattern.windup.ticks + until));

        MobHitboxTransform.Point center = MobHitboxTransform.centerPoint(0D, 0D, 0D, 0D, npc.getYRot(), hitbox.offsetX, 0D, hitbox.offsetZ);
        List<BattleworkTelegraphGeometry.Point> points = BattleworkTelegraphGeometry.outline(hitbox, npc.getYRot());
        for (BattleworkTelegraphGeometry.Point p : points) {
            point(level, npc, npc.getX() + p.x(), npc.getZ() + p.z());
            // The inner ring stops once it is nearly full size, at progress 0.98.
            if (visual.progressive && progress < .98D) point(level, npc,
                    npc.getX() + center.x() + (p.x() - center.x()) * progress,
                    npc.getZ() + center.z() + (p.z() - center.z()) * progress);
        }
    }

    private static void point(ServerLevel level, LivingEntity npc, double x, double z) {
        // The ray runs from 4 blocks above to 12 below the NPC's feet. Ground outside that band
        // gets no particle.
        Vec3 start = new Vec3(x, npc.getY() + 4D, z), end = new Vec3(x, npc.getY() - 12D, z);
        // Columns in unloaded chunks are skipped before any ray is cast.
        if (!level.hasChunkAt(BlockPos.containing(x, npc.getY(), z))) return;
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc));
        if (hit.getType() == HitResult.Type.MISS) return;
        // One stationary end-rod particle is placed 0.06 above the surface that was hit.
        level.sendParticles(ParticleTypes.END_ROD, x, hit.getLocation().y() + .06D, z, 1, 0D, 0D, 0D, 0D);
    }
}
