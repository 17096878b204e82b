/*
 * Renders a tutorial frame through CombatPreviewStage and maps scene coordinates to screen pixels
 * in project, using the same zoom-based scale so that overlays line up with the scene.
 */
package net.lorvifen.cnpcirons.client;

import java.util.List;

import net.lorvifen.cnpcirons.MobCombatFrameEvaluator;
import net.lorvifen.cnpcirons.MobHitboxExecutor;
import net.lorvifen.cnpcirons.tutorial.client.TutorialLayout;
import net.lorvifen.cnpcirons.tutorial.client.TutorialScene;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.phys.Vec3;

public final class TutorialCombatStage {
	private TutorialCombatStage() {
	}

	public static boolean render(GuiGraphicsExtractor g, TutorialLayout.Rect r, TutorialScene.Frame frame,
								 List<CombatPreviewStage.Actor> actors, MobHitboxExecutor.HitboxSpec hitbox, Vec3 center,
								 boolean active, boolean hit) {
		// The scale fits 14 blocks across the shorter side and is then multiplied by the zoom; a
		// 280×140 area at zoom 1 gives 10 pixels per block.
		double scale = Math.min(r.w(), r.h()) / 14.0 * frame.zoom();
		var view = new CombatPreviewStage.View(r.x(), r.y(), r.w(), r.h(), (float) (frame.yaw() - 180.0), (float) -frame.pitch(),
				scale / MobCombatSceneCamera.pixelsPerBlock(r.w(), r.h(), 1.0),
				r.w() * 0.04,
				-r.h() * 0.08, true, false, frame.tick());
		var preview = hitbox == null ? null : new MobCombatFrameEvaluator.PreviewHitbox(hitbox, center, hit);
		// The hitbox is marked as due only while active; otherwise it is just previewed.
		var due = hitbox != null && active
				? List.of(new MobCombatFrameEvaluator.HitboxFrame(0, 0, "", "", "", hitbox, center, hit))
				: List.<MobCombatFrameEvaluator.HitboxFrame>of();
		return CombatPreviewStage.render(g, view, actors, preview, due, new Vec3(0.0, 0.0, 0.0),
				0.6, 1.8, false, active);
	}

	public static double[] project(TutorialLayout.Rect r, TutorialScene.Frame frame, double x, double y, double z) {
		double yaw = Math.toRadians(frame.yaw());
		double pitch = Math.toRadians(frame.pitch());
		// The point is turned about the vertical axis by the yaw and then tilted by the pitch.
		// Example: with the area at (0, 0), 280×140, yaw 0, pitch 0 and zoom 1, the point (1, 2,
		// 0) maps to x = 140 - 10 = 130 and y = 91 - 20 = 71.
		double rx = x * Math.cos(yaw) + z * Math.sin(yaw);
		double rz = -x * Math.sin(yaw) + z * Math.cos(yaw);
		double scale = Math.min(r.w(), r.h()) / 14.0 * frame.zoom();
		// X is subtracted, which mirrors the horizontal axis, and the vertical anchor sits 65% of
		// the way down the area.
		return new double[]{
				r.x() + r.w() * 0.5
						- rx * scale,
				r.y() + r.h() * 0.65
						- (y * Math.cos(pitch) + rz * Math.sin(pitch)) * scale
		};
	}
}
