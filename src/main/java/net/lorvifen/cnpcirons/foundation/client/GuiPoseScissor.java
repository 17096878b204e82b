/*
 * Clips drawing to rectangles given in the coordinates of the current GUI pose. The graphics
 * object maps the scissor corners through its pose itself, so push takes the rectangle as the
 * caller draws it, including inside scaled or translated editor canvases. Every push must be
 * paired with the graphics object's disableScissor. bounds gives the same rectangle in screen
 * coordinates, for hover tests against the window's GUI-scaled mouse position.
 */
package net.lorvifen.cnpcirons.foundation.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

/** Pose-aware scissor rectangles. */
public final class GuiPoseScissor {
    private GuiPoseScissor() {}

    /** Starts clipping to the rectangle; a negative width or height clips everything away. */
    public static void push(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.enableScissor(x, y, x + Math.max(0, width), y + Math.max(0, height));
    }

    /**
     * Screen bounds {left, top, right, bottom} of the rectangle after the pose, rounded outwards,
     * so a rectangle at (10, 20) sized 30x10 under a scale of 2 gives {20, 40, 80, 60}.
     */
    public static int[] bounds(Matrix3x2fc pose, int x, int y, int width, int height) {
        float left = Float.POSITIVE_INFINITY;
        float top = Float.POSITIVE_INFINITY;
        float right = Float.NEGATIVE_INFINITY;
        float bottom = Float.NEGATIVE_INFINITY;
        int[][] corners = {{x, y}, {x + width, y}, {x, y + height}, {x + width, y + height}};
        for (int[] corner : corners) {
            Vector2f point = pose.transformPosition(corner[0], corner[1], new Vector2f());
            left = Math.min(left, point.x);
            top = Math.min(top, point.y);
            right = Math.max(right, point.x);
            bottom = Math.max(bottom, point.y);
        }
        return new int[] {(int) Math.floor(left), (int) Math.floor(top), (int) Math.ceil(right), (int) Math.ceil(bottom)};
    }
}
