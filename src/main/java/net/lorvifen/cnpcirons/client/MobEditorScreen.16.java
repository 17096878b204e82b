/*
 * Turns mouse drags in a hitbox preview into edits of a mob action's values (offsets, rotation,
 * box size, point coordinates) or of the screen's own target-dummy position, and draws the
 * preview's lines, tick timeline and manual buttons. The string in hitboxPreviewMoveHandle chooses
 * which edit a drag makes, hitboxPreviewYaw feeds every screen-to-local conversion, and
 * activeHitboxPoint is shared between point dragging and the point button row. Drag deltas reach
 * local space either by inverting a fixed ground-plane projection or by projecting onto an axis's
 * on-screen image. Stroke drawing tries a filled quad first and falls back to per-pixel fills.
 */
package net.lorvifen.cnpcirons.client;

import java.util.List;
import java.util.Map;
import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmGuiGeometry;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class MobEditorScreen extends DrmScreen {
    /**
     * Preview camera yaw in degrees; it is added to the action's own rotationYaw when dragging
     * points or resizing, so those drags follow the rotated box.
     */
    private float hitboxPreviewYaw;
    /**
     * Target-dummy position on the ground, changed only by the "target_plane" handle and kept
     * within ±32 on each axis.
     */
    private double hitboxTargetDummyOffsetX;
    private double hitboxTargetDummyOffsetZ = 1.0;
    /**
     * Name of the handle being dragged; blank or null makes every drag a no-op.
     */
    private String hitboxPreviewMoveHandle = "";
    /**
     * Index into the action's point list; it can go stale when points are removed, so the drag
     * code clamps it before use.
     */
    private int activeHitboxPoint;

    /**
     * Screen position kept in doubles for sub-pixel math; ix and iy round to the nearest pixel for
     * grid-aligned drawing.
     */
    private record ProjectedPoint(double x, double y) {
        int ix() {
            return (int) Math.round(x);
        }

        int iy() {
            return (int) Math.round(y);
        }
    }

    /**
     * Checks run in a fixed order: model handles only reset the view, the target plane moves the
     * dummy and needs no action, so both come before the null-action check, and "select" changes
     * nothing.
     */
    private void applyHitboxPreviewDrag(MobProfileDocument.MobAction action, double dragX, double dragY, double unit) {
        if (hitboxPreviewMoveHandle == null || hitboxPreviewMoveHandle.isBlank()) {
            return;
        }
        // A floor of 1 keeps the divisions by unit below from blowing up when the scene scale is
        // zero or tiny.
        double safeUnit = Math.max(1.0D, unit);
        if (hitboxPreviewMoveHandle.startsWith("model_") || "model_plane".equals(hitboxPreviewMoveHandle)) {
            resetHitboxPreviewModelView();
            return;
        }
        if ("target_plane".equals(hitboxPreviewMoveHandle)) {
            // Each call moves the dummy at most 0.42 per axis, because
            // hitboxScreenDeltaToGroundDrag caps each component.
            double[] dummyDrag = hitboxScreenDeltaToGroundDrag(dragX, dragY, safeUnit);
            hitboxTargetDummyOffsetX = clamp(hitboxTargetDummyOffsetX + dummyDrag[0], -32.0D, 32.0D);
            hitboxTargetDummyOffsetZ = clamp(hitboxTargetDummyOffsetZ + dummyDrag[1], -32.0D, 32.0D);
            return;
        }
        if (action == null) {
            return;
        }
        if ("select".equals(hitboxPreviewMoveHandle)) {
            return;
        }
        if ("point".equals(hitboxPreviewMoveHandle)) {
            List<Map<String, Object>> points = hitboxPointList(action, true);
            if (!points.isEmpty()) {
                // Clamped again here because the point list may have shrunk since the index was
                // last set.
                activeHitboxPoint = clamp(activeHitboxPoint, 0, points.size() - 1);
                Map<String, Object> point = points.get(activeHitboxPoint);
                double[] pointDelta = hitboxScreenDeltaToLocalPlane(dragX, dragY, safeUnit, hitboxPreviewYaw + actionDouble(action, "rotationYaw", 0.0D));
                point.put("x", clamp(mapDouble(point, "x", 0.0D) + pointDelta[0], -32.0D, 32.0D));
                // Polygon points lie flat at y 0; other shapes take height from the vertical drag,
                // negated because screen y grows downward, e.g. dragY -20 with unit 10 adds 1.3.
                if ("polygon".equals(hitboxShape(action))) {
                    point.put("y", 0.0D);
                } else {
                    point.put("y", clamp(mapDouble(point, "y", 0.0D) - dragY / safeUnit * 0.65D, -32.0D, 32.0D));
                }
                point.put("z", clamp(mapDouble(point, "z", 0.0D) + pointDelta[1], -32.0D, 32.0D));
            }
            return;
        }
        if ("rotate".equals(hitboxPreviewMoveHandle)) {
            // 0.75 degree per pixel: a 40-pixel horizontal drag adds 30 degrees of yaw; vertical
            // drag works the same way on pitch but inverted.
            action.put("rotationYaw", clamp(actionDouble(action, "rotationYaw", 0.0D) + dragX * 0.75D, -360.0D, 360.0D));
            action.put("rotationPitch", clamp(actionDouble(action, "rotationPitch", 0.0D) - dragY * 0.75D, -360.0D, 360.0D));
            return;
        }
        if (hitboxPreviewMoveHandle.startsWith("resize_")) {
            applyHitboxResizeDrag(action, dragX, dragY);
            return;
        }

        // Any handle not matched above falls through to moving the offset; a handle other than x,
        // y or z moves freely on the ground plane.
        double localX = actionDouble(action, "offsetX", 0.0D);
        double localY = actionDouble(action, "offsetY", 0.0D);
        double localZ = actionDouble(action, "offsetZ", 1.0D);
        if ("x".equals(hitboxPreviewMoveHandle)) {
            localX += hitboxAxisDragScalar(dragX, dragY, 1.0D, 0.0D, 0.0D, hitboxPreviewYaw);
        } else if ("y".equals(hitboxPreviewMoveHandle)) {
            localY += hitboxAxisDragScalar(dragX, dragY, 0.0D, 1.0D, 0.0D, hitboxPreviewYaw);
        } else if ("z".equals(hitboxPreviewMoveHandle)) {
            localZ += hitboxAxisDragScalar(dragX, dragY, 0.0D, 0.0D, 1.0D, hitboxPreviewYaw);
        } else {
            double[] planeDelta = hitboxScreenDeltaToLocalPlane(dragX, dragY, safeUnit, hitboxPreviewYaw);
            localX += planeDelta[0];
            localZ += planeDelta[1];
        }
        action.put("offsetX", clamp(localX, -32.0D, 32.0D));
        action.put("offsetY", clamp(localY, -32.0D, 32.0D));
        action.put("offsetZ", clamp(localZ, -32.0D, 32.0D));
    }

    /**
     * Missing sizes default to twice the radius (3.0 when radius is also missing). Each drag is
     * doubled, so a 0.5 pull on a face grows that dimension by 1.0. All three sizes are written
     * back, so defaults become explicit keys.
     */
    private void applyHitboxResizeDrag(MobProfileDocument.MobAction action, double dragX, double dragY) {
        if (action == null) {
            return;
        }
        double previewYaw = hitboxPreviewYaw + actionDouble(action, "rotationYaw", 0.0D);
        double width = actionDouble(action, "width", actionDouble(action, "radius", 1.5D) * 2.0D);
        double height = actionDouble(action, "height", actionDouble(action, "radius", 1.5D) * 2.0D);
        double depth = actionDouble(action, "depth", actionDouble(action, "radius", 1.5D) * 2.0D);
        if ("resize_width_pos".equals(hitboxPreviewMoveHandle)) {
            width += hitboxAxisDragScalar(dragX, dragY, 1.0D, 0.0D, 0.0D, previewYaw) * 2.0D;
        } else if ("resize_width_neg".equals(hitboxPreviewMoveHandle)) {
            width -= hitboxAxisDragScalar(dragX, dragY, 1.0D, 0.0D, 0.0D, previewYaw) * 2.0D;
        } else if ("resize_depth_pos".equals(hitboxPreviewMoveHandle)) {
            depth += hitboxAxisDragScalar(dragX, dragY, 0.0D, 0.0D, 1.0D, previewYaw) * 2.0D;
        } else if ("resize_depth_neg".equals(hitboxPreviewMoveHandle)) {
            depth -= hitboxAxisDragScalar(dragX, dragY, 0.0D, 0.0D, 1.0D, previewYaw) * 2.0D;
        } else if ("resize_height_pos".equals(hitboxPreviewMoveHandle)) {
            height += hitboxAxisDragScalar(dragX, dragY, 0.0D, 1.0D, 0.0D, previewYaw) * 2.0D;
        } else if ("resize_height_neg".equals(hitboxPreviewMoveHandle)) {
            height -= hitboxAxisDragScalar(dragX, dragY, 0.0D, 1.0D, 0.0D, previewYaw) * 2.0D;
        }
        action.put("width", clamp(width, 0.05D, 64.0D));
        action.put("height", clamp(height, 0.05D, 64.0D));
        action.put("depth", clamp(depth, 0.05D, 64.0D));
    }

    // Inverts the 2x2 screen projection of the rotated ground plane to turn a screen drag into local X/Z.
    private double[] hitboxScreenDeltaToLocalPlane(double dragX, double dragY, double unit, double yawDegrees) {
        double radians = Math.toRadians(yawDegrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double sx = dragX / Math.max(1.0D, unit);
        double sy = dragY / Math.max(1.0D, unit);
        double a = cos + sin * 0.32D;
        double b = -sin + cos * 0.32D;
        double c = sin * -0.26D;
        double d = cos * -0.26D;
        double det = a * d - b * c;
        // Near-singular fallback: the whole drag goes to local x with the same 1.8 gain.
        if (Math.abs(det) < 0.0001D) {
            return new double[] { sx * 1.8D, 0.0D };
        }
        double x = (sx * d - b * sy) / det;
        double z = (a * sy - sx * c) / det;
        return new double[] { x * 1.8D, z * 1.8D };
    }

    /**
     * Fixed top-down mapping that ignores yaw: right moves +x, up moves +z, at 0.78 per unit.
     */
    private double[] hitboxScreenDeltaToGroundDrag(double dragX, double dragY, double unit) {
        double safeUnit = Math.max(1.0D, unit);
        double scale = 0.78D;
        double x = clamp(dragX / safeUnit * scale, -0.42D, 0.42D);
        double z = clamp(-dragY / safeUnit * scale, -0.42D, 0.42D);
        return new double[] { x, z };
    }

    /**
     * Projects the unit axis and the origin with the same yaw; the screen vector between them
     * gives how far one local unit moves on screen. Dividing the dot product by its squared length
     * turns pixels into local units: v=(20,0) with drag (10,5) gives 200/400 = 0.5.
     */
    private double hitboxAxisDragScalar(double dragX, double dragY, double axisX, double axisY, double axisZ, double yawDegrees) {
        ProjectedPoint root = projectHitboxPoint(0, 0, 100.0D, 0.0D, 0.0D, 0.0D, yawDegrees);
        ProjectedPoint axis = projectHitboxPoint(0, 0, 100.0D, axisX, axisY, axisZ, yawDegrees);
        double vx = axis.x - root.x;
        double vy = axis.y - root.y;
        double lenSq = vx * vx + vy * vy;
        // An axis pointing almost straight at the viewer has no usable screen direction, so the
        // drag is ignored rather than dividing by near zero.
        if (lenSq < 0.0001D) {
            return 0.0D;
        }
        return (dragX * vx + dragY * vy) / lenSq;
    }

    /**
     * Squared distance avoids a square root, so any threshold it is compared with must also be
     * squared.
     */
    private double distanceSq(double mouseX, double mouseY, ProjectedPoint point) {
        double dx = mouseX - point.x;
        double dy = mouseY - point.y;
        return dx * dx + dy * dy;
    }

    /**
     * A dark halo 3.6 wide is drawn under the 1.8-wide coloured stroke. Its alpha is max(0.20,
     * alpha/255 × 0.62) of full, e.g. 158 for an opaque colour. A fully transparent colour skips
     * the halo.
     */
    private void drawLine(GuiGraphicsExtractor graphics, ProjectedPoint a, ProjectedPoint b, int color) {
        int alpha = color >>> 24 & 0xff;
        if (alpha > 0) {
            drawStrokeLine(graphics, snapPixel(a.x), snapPixel(a.y), snapPixel(b.x), snapPixel(b.y), 3.6D, scaleAlpha(0xff05080c, Math.max(0.20D, alpha / 255.0D * 0.62D)));
        }
        drawStrokeLine(graphics, snapPixel(a.x), snapPixel(a.y), snapPixel(b.x), snapPixel(b.y), 1.8D, color);
    }

    private void drawGridLine(GuiGraphicsExtractor graphics, ProjectedPoint a, ProjectedPoint b, int color) {
        drawCrispLine(graphics, a.ix(), a.iy(), b.ix(), b.iy(), color, 1);
    }

    /**
     * Steps by the longer axis so each step moves at most one pixel along it, filling a square of
     * side 2×(width/2)+1 at each: width 1 gives 1 pixel, width 2 gives 3. A zero-length line fills
     * one square.
     */
    private void drawCrispLine(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color, int width) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        int half = Math.max(0, width / 2);
        if (steps <= 0) {
            graphics.fill(x1 - half, y1 - half, x1 + half + 1, y1 + half + 1, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            double t = (double)i / (double)steps;
            int px = (int)Math.round((double)x1 + dx * t);
            int py = (int)Math.round((double)y1 + dy * t);
            graphics.fill(px - half, py - half, px + half + 1, py + half + 1, color);
        }
    }

    /**
     * Endpoints are snapped to whole pixels first so both the quad and the fallback start from the
     * same points.
     */
    private void drawStrokeLine(GuiGraphicsExtractor graphics, double x1, double y1, double x2, double y2, double width, int color) {
        x1 = snapPixel(x1);
        y1 = snapPixel(y1);
        x2 = snapPixel(x2);
        y2 = snapPixel(y2);
        double dx = x2 - x1;
        double dy = y2 - y1;
        double len = Math.sqrt(dx * dx + dy * dy);
        // Under 0.001 there is no direction for the normal, so a single pixel is filled instead.
        if (len < 0.001D) {
            int px = (int) Math.round(x1);
            int py = (int) Math.round(y1);
            graphics.fill(px, py, px + 1, py + 1, color);
            return;
        }
        // The perpendicular (-dy, dx) scaled to half the width is added to and subtracted from
        // both ends, giving the four corners of the stroke rectangle in winding order.
        double nx = (-dy / len) * width * 0.5D;
        double ny = (dx / len) * width * 0.5D;
        boolean drawn = drawProjectedQuad(
                graphics,
                new ProjectedPoint(x1 + nx, y1 + ny),
                new ProjectedPoint(x2 + nx, y2 + ny),
                new ProjectedPoint(x2 - nx, y2 - ny),
                new ProjectedPoint(x1 - nx, y1 - ny),
                color
        );
        // The quad path refuses zero-alpha colours, and then the stroke is drawn pixel by pixel
        // with the width rounded, at least 1.
        if (!drawn) {
            drawCrispLine(graphics, (int) Math.round(x1), (int) Math.round(y1), (int) Math.round(x2), (int) Math.round(y2), color, Math.max(1, (int) Math.round(width)));
        }
    }

    private double snapPixel(double value) {
        return Math.round(value);
    }

    private boolean drawProjectedQuad(GuiGraphicsExtractor graphics, ProjectedPoint a, ProjectedPoint b, ProjectedPoint c, ProjectedPoint d, int color) {
        // Alpha zero returns false without drawing, which tells drawStrokeLine to use its
        // fallback.
        if (color >>> 24 == 0) {
            return false;
        }
        // Four floats per corner in a, b, c, d order, with only the first two set from the point.
        DrmGuiGeometry.quad(graphics, null, graphics.pose(), new float[] {
                (float)a.x, (float)a.y, 0.0F, 0.0F,
                (float)b.x, (float)b.y, 0.0F, 0.0F,
                (float)c.x, (float)c.y, 0.0F, 0.0F,
                (float)d.x, (float)d.y, 0.0F, 0.0F
        }, color);
        return true;
    }

    /**
     * Only the top byte changes, e.g. alpha 255 scaled by 0.42 becomes 107; the result is kept
     * within 0 to 255 and the RGB bits pass through.
     */
    private int scaleAlpha(int color, double scale) {
        int alpha = clamp((int)Math.round((double)(color >>> 24 & 0xff) * scale), 0, 255);
        return alpha << 24 | color & 0x00ffffff;
    }

    /**
     * Tick values become bar positions as tick/duration clamped to 0..1 times the bar width: with
     * duration 20, hitTick 5 and barW 200, the hit marker sits 50 pixels in.
     */
    private void drawHitboxTimeline(GuiGraphicsExtractor graphics, int x, int y, int w, int h, MobProfileDocument.MobPattern pattern, MobProfileDocument.MobAction action) {
        int duration = hitboxDurationTicks(action, pattern);
        int hitTick = hitboxHitTick(action, duration);
        int activeStart = hitboxActiveStartTick(action, duration, hitTick);
        int activeEnd = hitboxActiveEndTick(action, duration, hitTick);
        graphics.fill(x, y, x + w, y + h, 0xFF101821);
        graphics.outline(x, y, w, h, 0xFF334254);
        int barX = x + 12;
        int barY = y + 20;
        int barW = w - 24;
        graphics.fill(barX, barY, barX + barW, barY + 8, 0xFF0D1219);
        graphics.outline(barX, barY, barW, 8, 0xFF2D3340);
        int activeX1 = barX + (int)Math.round(clamp01((double)activeStart / (double)duration) * barW);
        int activeX2 = barX + (int)Math.round(clamp01((double)activeEnd / (double)duration) * barW);
        // Taking min and max fills the active span even when the end tick falls before the start
        // tick.
        graphics.fill(Math.min(activeX1, activeX2), barY + 1, Math.max(activeX1, activeX2) + 2, barY + 7, scaleAlpha(0xFF95F06F, 0.42D));
        int hitX = barX + (int)Math.round(clamp01((double)hitTick / (double)duration) * barW);
        int animX = barX + (int)Math.round(clamp01(currentHitboxAnimationTick(pattern, action) / (double)duration) * barW);
        // The current-animation marker is drawn before the taller hit marker, so the hit marker
        // stays on top where they overlap, and both are kept inside the bar.
        graphics.fill(Math.max(barX, animX - 1), barY - 4, Math.min(barX + barW, animX + 2), barY + 13, 0xFF7FB8FF);
        graphics.fill(Math.max(barX, hitX - 1), barY - 7, Math.min(barX + barW, hitX + 2), barY + 17, 0xFF95F06F);
        // The label sits 12 pixels above the bottom edge but never less than 32 pixels below the
        // top, so short panels keep it clear of the bar.
        graphics.text(font, tr("editor.lorvifen_battleworks.mob_profile_editor.hitbox.timeline_hit", Integer.toString(hitTick), Integer.toString(duration)), x + 10, y + Math.max(32, h - 12), 0xFFE8ECF5, false);
    }

    private void drawManualButton(GuiGraphicsExtractor graphics, int x, int y, int w, String label, boolean hovered) {
        // The skin renderer is tried first, and the flat fill and outline are drawn only when it
        // reports nothing drawn.
        if (!DrmUiSkinRenderer.drawClientButton(graphics, x, y, w, 20, true, hovered)) {
            graphics.fill(x, y, x + w, y + 20, hovered ? 0xFF2C3440 : 0xFF20252D);
            graphics.outline(x, y, w, 20, hovered ? 0xFF86BFFF : 0xFF334254);
        }
        EditorLabelUi.drawControl(graphics, font, CnpcIronsText.literal(label), x, y, w, 20, 5, true, 0xFFE8ECF5, false);
    }

    /**
     * The row sits 94 pixels below the info top and reads left to right: previous, add, delete,
     * duplicate, move up, move down, next, with 4-pixel gaps. That puts buttons at offsets 0, 30,
     * 78, 122, 166, 204 and 242. A hit on any button returns true even if nothing changed, so the
     * click is consumed.
     */
    private boolean handleHitboxPointButtonClick(double mouseX, double mouseY, int infoX, int infoY, int infoW, int sceneH, MobProfileDocument.MobAction action) {
        if (!isPointHitboxShape(hitboxShape(action))) {
            return false;
        }
        int y = infoY + 94;
        int x = infoX + 10;
        int navW = 26;
        int addW = 44;
        int actionW = 40;
        int orderW = 34;
        List<Map<String, Object>> points = hitboxPointList(action, false);
        int cursor = x;
        if (inside(mouseX, mouseY, cursor, y, navW, 20)) {
            if (!points.isEmpty()) {
                // Previous wraps from the first point to the last; next wraps back to 0 by modulo.
                activeHitboxPoint = activeHitboxPoint <= 0 ? points.size() - 1 : activeHitboxPoint - 1;
                rebuildWidgets();
            }
            return true;
        }
        cursor += navW + 4;
        if (inside(mouseX, mouseY, cursor, y, addW, 20)) {
            addHitboxPoint(action);
            rebuildWidgets();
            return true;
        }
        cursor += addW + 4;
        if (inside(mouseX, mouseY, cursor, y, actionW, 20)) {
            deleteHitboxPoint(action);
            rebuildWidgets();
            return true;
        }
        cursor += actionW + 4;
        if (inside(mouseX, mouseY, cursor, y, actionW, 20)) {
            duplicateHitboxPoint(action);
            rebuildWidgets();
            return true;
        }
        cursor += actionW + 4;
        if (inside(mouseX, mouseY, cursor, y, orderW, 20)) {
            moveHitboxPoint(action, -1);
            rebuildWidgets();
            return true;
        }
        cursor += orderW + 4;
        if (inside(mouseX, mouseY, cursor, y, orderW, 20)) {
            moveHitboxPoint(action, 1);
            rebuildWidgets();
            return true;
        }
        cursor += orderW + 4;
        if (inside(mouseX, mouseY, cursor, y, navW, 20)) {
            if (!points.isEmpty()) {
                activeHitboxPoint = (activeHitboxPoint + 1) % points.size();
                rebuildWidgets();
            }
            return true;
        }
        return false;
    }
}
