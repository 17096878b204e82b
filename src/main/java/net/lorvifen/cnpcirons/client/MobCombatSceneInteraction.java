/*
 * Handles mouse input on the combat simulator's scene preview: it finds which entity is under the
 * cursor and turns horizontal drags into yaw changes. Picking projects the eight corners of an
 * entity's box through MobCombatSceneCamera.project, takes their on-screen extent, pads it and
 * hit-tests the cursor. The target is tested before the actor, so where their boxes overlap on
 * screen the target is picked.
 */
package net.lorvifen.cnpcirons.client;

import net.lorvifen.cnpcirons.MobCombatFrameEvaluator;

final class MobCombatSceneInteraction {

    /**
     * The drag is first divided by the GUI scale, so this rate applies to scaled pixels, not raw
     * pixels.
     */
    private static final float YAW_DEGREES_PER_PIXEL = 0.7F;
    /**
     * Pixels added to every side of the projected box.
     */
    private static final int PICK_PADDING = 5;

    enum SceneEntity {
        NONE,
        ACTOR,
        TARGET
    }

    private MobCombatSceneInteraction() {
    }

    static SceneEntity pickEntity(
            MobCombatSimulatorLayout.Rect scene,
            MobCombatSimulatorState state,
            double mouseX,
            double mouseY,
            double actorWidth,
            double actorHeight,
            MobCombatFrameEvaluator.Target target
    ) {
        // A missing scene or state, or a cursor outside the scene rect, never picks anything.
        if (scene == null || state == null || !scene.contains(mouseX, mouseY)) {
            return SceneEntity.NONE;
        }
        // The target is only tested when it is present and visible.
        if (target != null && target.visible()) {
            ScreenBounds targetBounds = bounds(
                    scene,
                    state,
                    target.x(),
                    target.y(),
                    target.z(),
                    target.width(),
                    target.height()
            );
            if (targetBounds.contains(mouseX, mouseY)) {
                return SceneEntity.TARGET;
            }
        }
        // The actor's box stands at the origin, with its base at y 0.
        ScreenBounds actorBounds = bounds(scene, state, 0.0D, 0.0D, 0.0D, actorWidth, actorHeight);
        return actorBounds.contains(mouseX, mouseY) ? SceneEntity.ACTOR : SceneEntity.NONE;
    }

    static float rotateYaw(float currentYaw, double dragX, double guiScale) {
        // A non-finite or non-positive scale falls back to 1, so the division never yields
        // infinity or NaN.
        double safeScale = Double.isFinite(guiScale) && guiScale > 0.0D ? guiScale : 1.0D;
        // A dragX of 20 at scale 2 adds 20 / 2 * 0.7 = 7 degrees before normalizing.
        return MobCombatFacing.normalize(currentYaw + (float) (dragX / safeScale) * YAW_DEGREES_PER_PIXEL);
    }

    private static ScreenBounds bounds(
            MobCombatSimulatorLayout.Rect scene,
            MobCombatSimulatorState state,
            double centerX,
            double baseY,
            double centerZ,
            double width,
            double height
    ) {
        // Widths below 0.05 and heights below 0.1 are raised to those minimums, so zero or
        // negative sizes still give a small box. A width of 0.6 gives a half-width of 0.3.
        double halfWidth = Math.max(0.05D, width) * 0.5D;
        double safeHeight = Math.max(0.1D, height);
        // The extremes are seeded so that the first projected corner sets all four bounds.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        // These three loops visit the 2 × 2 × 2 = 8 corners of the box.
        for (double x : new double[]{centerX - halfWidth, centerX + halfWidth}) {
            for (double y : new double[]{baseY, baseY + safeHeight}) {
                for (double z : new double[]{centerZ - halfWidth, centerZ + halfWidth}) {
                    MobCombatSceneCamera.ScreenPoint point =
                            MobCombatSceneCamera.project(scene, state, x, y, z);
                    minX = Math.min(minX, point.x());
                    minY = Math.min(minY, point.y());
                    maxX = Math.max(maxX, point.x());
                    maxY = Math.max(maxY, point.y());
                }
            }
        }
        return new ScreenBounds(
                minX - PICK_PADDING,
                minY - PICK_PADDING,
                maxX + PICK_PADDING,
                maxY + PICK_PADDING
        );
    }

    private record ScreenBounds(int left, int top, int right, int bottom) {

        /**
         * All four edges are inclusive.
         */
        private boolean contains(double x, double y) {
            return x >= left && x <= right && y >= top && y <= bottom;
        }
    }
}
