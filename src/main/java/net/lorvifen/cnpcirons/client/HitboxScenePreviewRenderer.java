/*
 * Builds a one-actor combat preview scene and hands it to CombatPreviewStage for drawing. Each
 * shorter render overload fills in one missing argument with a default and calls the next one. The
 * defaults are: hitbox active, NaN animation tick and attack progress, no active hitboxes, the
 * origin as position, and no effect actors. The full overload sizes the actor and places the
 * selected hitbox and every active hitbox using one fixed actor yaw. It then passes the actor, the
 * effect actors, the selected preview and the active-hitbox frames to the stage in a single call
 * and returns the stage's boolean result.
 */
package net.lorvifen.cnpcirons.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.cnpcirons.MobCombatFrameEvaluator;
import net.lorvifen.cnpcirons.MobHitboxExecutor;
import net.lorvifen.cnpcirons.MobHitboxTransform;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Renders a single actor with its hitbox previews through {@link CombatPreviewStage}. */
public final class HitboxScenePreviewRenderer {
    /**
     * Yaw shared by the previewed actor and by every hitbox-centre transform, so hitbox offsets
     * are placed on the same side the drawn actor faces.
     */
    static final float PREVIEW_ACTOR_YAW_DEGREES = 180f;
    /**
     * Public camera yaw equal to the actor's preview yaw of 180 degrees, available to callers
     * choosing a camera angle.
     */
    public static final float FRONT_CAMERA_YAW_DEGREES = 180f;
    private HitboxScenePreviewRenderer() {}

    public static boolean render(GuiGraphicsExtractor graphics, int x, int y, int width, int height, LivingEntity actor, MobHitboxExecutor.HitboxSpec spec, float cameraYaw, float cameraPitch, double zoom, boolean showGrid, boolean showBounds) {
        return render(graphics, x, y, width, height, actor, spec, cameraYaw, cameraPitch, zoom, showGrid, showBounds, true);
    }

    public static boolean render(GuiGraphicsExtractor graphics, int x, int y, int width, int height, LivingEntity actor, MobHitboxExecutor.HitboxSpec spec, float cameraYaw, float cameraPitch, double zoom, boolean showGrid, boolean showBounds, boolean hitboxActive) {
        return render(graphics, x, y, width, height, actor, spec, cameraYaw, cameraPitch, zoom, showGrid, showBounds, hitboxActive, Double.NaN, Float.NaN);
    }

    public static boolean render(GuiGraphicsExtractor graphics, int x, int y, int width, int height, LivingEntity actor, MobHitboxExecutor.HitboxSpec spec, float cameraYaw, float cameraPitch, double zoom, boolean showGrid, boolean showBounds, boolean hitboxActive, double animationTick, float attackProgress) {
        return render(graphics, x, y, width, height, actor, spec, cameraYaw, cameraPitch, zoom, showGrid, showBounds, hitboxActive, animationTick, attackProgress, List.of());
    }

    public static boolean render(GuiGraphicsExtractor graphics, int x, int y, int width, int height, LivingEntity actor, MobHitboxExecutor.HitboxSpec spec, float cameraYaw, float cameraPitch, double zoom, boolean showGrid, boolean showBounds, boolean hitboxActive, double animationTick, float attackProgress, List<MobHitboxExecutor.HitboxSpec> activeHitboxes) {
        return render(graphics, x, y, width, height, actor, spec, cameraYaw, cameraPitch, zoom, showGrid, showBounds, hitboxActive, animationTick, attackProgress, activeHitboxes, new Vec3(0, 0, 0));
    }

    public static boolean render(GuiGraphicsExtractor graphics, int x, int y, int width, int height, LivingEntity actor,
                                 MobHitboxExecutor.HitboxSpec spec, float cameraYaw, float cameraPitch, double zoom,
                                 boolean showGrid, boolean showBounds, boolean hitboxActive, double animationTick,
                                 float attackProgress, List<MobHitboxExecutor.HitboxSpec> activeHitboxes, Vec3 position) {
        return render(graphics, x, y, width, height, actor, spec, cameraYaw, cameraPitch, zoom, showGrid, showBounds,
                hitboxActive, animationTick, attackProgress, activeHitboxes, position, List.of());
    }

    public static boolean render(GuiGraphicsExtractor graphics, int x, int y, int width, int height, LivingEntity actor,
                                 MobHitboxExecutor.HitboxSpec spec, float cameraYaw, float cameraPitch, double zoom,
                                 boolean showGrid, boolean showBounds, boolean hitboxActive, double animationTick,
                                 float attackProgress, List<MobHitboxExecutor.HitboxSpec> activeHitboxes, Vec3 position,
                                 List<CombatPreviewStage.Actor> effects) {
        // A null actor falls back to a 0.6 by 1.8 box. A real actor's width and height are floored
        // at 0.05, so a zero-sized entity still gives a usable height for hitbox placement and
        // bounds.
        double actorWidth = actor == null ? 0.6 : Math.max(0.05, actor.getBbWidth());
        double actorHeight = actor == null ? 1.8 : Math.max(0.05, actor.getBbHeight());
        // Offsets are transformed around (0,0,0) rather than around position, so hitbox centres
        // are relative to the actor. The actor's position is passed to the stage separately.
        Vec3 selected = spec == null ? new Vec3(0, 0, 0) : MobHitboxTransform.center(
                0, 0, 0, actorHeight, PREVIEW_ACTOR_YAW_DEGREES,
                spec.offsetX, spec.offsetY, spec.offsetZ);
        // A null spec gives a null selected preview. Otherwise the preview carries the spec, its
        // computed centre and the constant false.
        MobCombatFrameEvaluator.PreviewHitbox selectedPreview = spec == null ? null
                : new MobCombatFrameEvaluator.PreviewHitbox(spec, selected, false);
        List<MobCombatFrameEvaluator.HitboxFrame> due = new ArrayList<>();
        // activeHitboxes must be non-null because it is iterated directly. Each entry becomes a
        // frame at tick 0 with empty string fields and a centre computed the same way as the
        // selected hitbox, so both line up on the same actor.
        for (MobHitboxExecutor.HitboxSpec active : activeHitboxes) {
            Vec3 center = MobHitboxTransform.center(
                    0, 0, 0, actorHeight, PREVIEW_ACTOR_YAW_DEGREES,
                    active.offsetX, active.offsetY, active.offsetZ);
            due.add(new MobCombatFrameEvaluator.HitboxFrame(0, 0, "", "", "", active, center, false));
        }
        // The previewed actor is always first in the list, placed at position with the fixed
        // preview yaw. Effect actors follow in their given order. position must be non-null
        // because its fields are read here.
        List<CombatPreviewStage.Actor> actors = new ArrayList<>();
        actors.add(new CombatPreviewStage.Actor(actor, position.x, position.y, position.z,
                PREVIEW_ACTOR_YAW_DEGREES, false, animationTick, attackProgress));
        actors.addAll(effects);
        // The stage also receives position and the actor's width and height, alongside showBounds
        // and hitboxActive. animationTick goes both into the view and into the actor entry.
        return CombatPreviewStage.render(graphics, new CombatPreviewStage.View(x, y, width, height,
                cameraYaw, cameraPitch, zoom, 0, 0, false, showGrid, animationTick), actors,
                selectedPreview, due, position, actorWidth, actorHeight, showBounds, hitboxActive);
    }
}
