/*
 * Holds the camera math for the combat scene, turning world coordinates into screen pixels. apply
 * pushes the transform onto a PoseStack for drawing. project builds the same chain in a Matrix4f
 * to turn one world point into a screen pixel and depth. The two share one order of translate,
 * mirror, pitch, yaw and scale, so projected x and y match drawn geometry only while both keep
 * that order.
 */
package net.lorvifen.cnpcirons.client;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MobCombatSceneCamera {
    private MobCombatSceneCamera() {
    }

    public static float pixelsPerBlock(int width, int height, double zoom) {
        // Zoom is clamped to 0.45–2.40. The base scale is the smaller side divided by 5.2, with a
        // minimum of 18. For example, a 400×260 view at zoom 1 gives 260/5.2 = 50 pixels per
        // block.
        double safeZoom = Math.max(0.45, Math.min(2.40, zoom));
        return (float) (Math.max(18.0, Math.min(width, height) / 5.20) * safeZoom);
    }

    /**
     * Builds the camera's pitch-then-yaw rotation and inverts it with conjugate, so anything
     * rotated by the result cancels the camera's turn. It then adds half-turns around Z and Y.
     */
    static Quaternionf billboardOrientation(float yaw, float pitch) {
        return new Quaternionf().rotateX((float) Math.toRadians(180.0 + pitch))
                .rotateY((float) Math.toRadians(180.0 + yaw))
                .conjugate().rotateZ((float) Math.PI).rotateY((float) Math.PI);
    }

    public static void apply(PoseStack pose, int x, int y, int width, int height,
                             float yawDegrees, float pitchDegrees, double zoom, double panX, double panY) {
        // The origin sits 46% across and 73% down the viewport, plus pan. The z offset of 220
        // exists only here, so project's depth differs from the drawn depth by that constant.
        pose.translate(originX(x, width, panX), originY(y, height, panY), 220);
        // X is mirrored before rotating; project repeats the same mirror so its points match the
        // drawn geometry.
        pose.scale(-1, 1, 1);
        pose.rotate(new Quaternionf().rotateX((float) Math.toRadians(180.0 + pitchDegrees)));
        pose.rotate(new Quaternionf().rotateY((float) Math.toRadians(180.0 + yawDegrees)));
        // Scaling comes last, so world units become pixels only after rotation.
        float pixelsPerBlock = pixelsPerBlock(width, height, zoom);
        pose.scale(pixelsPerBlock, pixelsPerBlock, pixelsPerBlock);
    }

    static ScreenPoint project(MobCombatSimulatorLayout.Rect scene, MobCombatSimulatorState state,
                               double worldX, double worldY, double worldZ) {
        Matrix4f matrix = new Matrix4f()
                .translate((float) originX(scene.x(), scene.w(), state.panX()),
                        (float) originY(scene.y(), scene.h(), state.panY()), 0)
                .scale(-1, 1, 1)
                .rotateX((float) Math.toRadians(180.0 + state.cameraPitch()))
                .rotateY((float) Math.toRadians(180.0 + state.cameraYaw()))
                .scale(pixelsPerBlock(scene.w(), scene.h(), state.zoom()));
        Vector3f projected = matrix.transformPosition(new Vector3f((float) worldX, (float) worldY, (float) worldZ));
        // x and y are rounded to whole pixels, while depth stays unrounded.
        return new ScreenPoint(Math.round(projected.x), Math.round(projected.y), projected.z);
    }

    private static double originX(int x, int width, double panX) {
        return x + width * 0.46 + panX;
    }

    private static double originY(int y, int height, double panY) {
        return y + height * 0.73 + panY;
    }

    record ScreenPoint(int x, int y, float depth) {
    }
}
