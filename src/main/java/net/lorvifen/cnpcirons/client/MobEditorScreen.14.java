/*
 * Draws a wireframe preview of a mob action's hitbox (box, capsule, sphere, cylinder, polygon
 * prism or sweep path) and works out which on-screen handle or shape lies under the mouse. Every
 * shape is built from local offsets around the action's centre. projectHitboxVolumePoint first
 * applies the action's own yaw and pitch through MobHitboxTransform, then projectHitboxPoint turns
 * the result by the preview yaw and flattens it with an oblique projection. Hit tests reuse the
 * same projection, so clicks line up with what was drawn. The fields hitboxPreviewSelected,
 * hitboxSceneSelection, hitboxVolumeTransformMode and activeHitboxPoint decide which handles are
 * drawn and tested, and hitboxMoveHandleAt writes activeHitboxPoint when a point handle is hit.
 */
package net.lorvifen.cnpcirons.client;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.lorvifen.cnpcirons.MobHitboxTransform;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class MobEditorScreen extends DrmScreen {

    /**
     * When false, hitboxMoveHandleAt tests only the shape body and answers "plane" or ""; when
     * true, handles are drawn and tested first.
     */
    private boolean hitboxPreviewSelected;
    /**
     * Camera yaw applied after each action's own rotation in every volume projection, so changing
     * it spins the whole preview without touching the action.
     */
    private float hitboxPreviewYaw;
    /**
     * Point handles on polygons and sweeps are drawn only while this is HITBOX.
     */
    private HitboxSceneSelection hitboxSceneSelection = HitboxSceneSelection.HITBOX;
    /**
     * Chooses which handle set hitboxMoveHandleAt tests: rotation handle, box face handles, or
     * move axes.
     */
    private HitboxTransformMode hitboxVolumeTransformMode = HitboxTransformMode.MOVE;
    /**
     * Index of the highlighted point handle, matching the order points are projected in; it is set
     * by hitboxMoveHandleAt, and an index past the list just highlights nothing.
     */
    private int activeHitboxPoint;

    private void drawProjectedBox(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double cx, double cy, double cz,
                                  double width, double height, double depth, double yaw, double pitch, int color) {
        // Each size is clamped to at least 0.05 before halving, so zero or negative input still
        // draws a tiny box; width 2 gives hx 1.
        double hx = Math.max(0.05D, width) * 0.5D;
        double hy = Math.max(0.05D, height) * 0.5D;
        double hz = Math.max(0.05D, depth) * 0.5D;
        // Corners 0 to 3 trace the bottom face (y = -hy) and 4 to 7 trace the top face in the same
        // order, so corner i sits directly below corner i + 4.
        ProjectedPoint[] p = new ProjectedPoint[] {
                projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -hx, -hy, -hz, yaw, pitch),
                projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, hx, -hy, -hz, yaw, pitch),
                projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, hx, -hy, hz, yaw, pitch),
                projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -hx, -hy, hz, yaw, pitch),
                projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -hx, hy, -hz, yaw, pitch),
                projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, hx, hy, -hz, yaw, pitch),
                projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, hx, hy, hz, yaw, pitch),
                projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -hx, hy, hz, yaw, pitch)
        };
        // Edge indices 0 to 3 form the bottom ring, 4 to 7 the top ring, and 8 to 11 the
        // verticals; the rear-edge set below indexes into this array.
        int[][] edges = new int[][] {
                {0, 1}, {1, 2}, {2, 3}, {3, 0},
                {4, 5}, {5, 6}, {6, 7}, {7, 4},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}
        };
        // Edges drawn faded to suggest they sit behind the box.
        Set<Integer> rearEdges = Set.of(0, 3, 8);
        // Edges 0, 3 and 8 are the three that meet at corner 0 (-hx, -hy, -hz); they are drawn at
        // 52% alpha.
        for (int i = 0; i < edges.length; i++) {
            int[] edge = edges[i];
            drawLine(graphics, p[edge[0]], p[edge[1]], rearEdges.contains(i) ? scaleAlpha(color, 0.52D) : color);
        }
    }

    private void drawProjectedCapsule(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double cx, double cy, double cz,
                                      double radius, double height, double yaw, double pitch, int color) {
        // The half length is never less than the radius, so the two cap rings never cross. For
        // radius 0.5 and height 3, half is 1.5 and the rings sit at y = -1 and y = 1; when height
        // is below 2r, both rings fall at y = 0.
        double r = Math.max(0.05D, radius);
        double half = Math.max(r, height * 0.5D);
        drawProjectedCircle(graphics, originX, originY, unit, cx, cy, cz, 0.0D, -half + r, 0.0D, r, yaw, pitch, "xz", color);
        drawProjectedCircle(graphics, originX, originY, unit, cx, cy, cz, 0.0D, half - r, 0.0D, r, yaw, pitch, "xz", color);
        // Side lines are drawn only at x = -r and x = +r in the z = 0 plane, joining the two cap
        // rings.
        ProjectedPoint a = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -r, -half + r, 0.0D, yaw, pitch);
        ProjectedPoint b = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -r, half - r, 0.0D, yaw, pitch);
        ProjectedPoint c = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, r, -half + r, 0.0D, yaw, pitch);
        ProjectedPoint d = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, r, half - r, 0.0D, yaw, pitch);
        drawLine(graphics, a, b, color);
        drawLine(graphics, c, d, color);
    }

    private void drawProjectedSphere(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double cx, double cy, double cz,
                                     double radius, double yaw, double pitch, int color) {
        double r = Math.max(0.05D, radius);
        // Three great circles; the horizontal and side rings are faded to 58% and 72% alpha so the
        // xy ring reads as the front outline.
        drawProjectedCircle(graphics, originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, r, yaw, pitch, "xz", scaleAlpha(color, 0.58D));
        drawProjectedCircle(graphics, originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, r, yaw, pitch, "xy", color);
        drawProjectedCircle(graphics, originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, r, yaw, pitch, "yz", scaleAlpha(color, 0.72D));
    }

    private void drawProjectedCylinder(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double cx, double cy, double cz,
                                       double radius, double height, double yaw, double pitch, int color) {
        double r = Math.max(0.05D, radius);
        // Caps sit at y = ±half and the bottom one is faded. The four vertical lines run at x = ±r
        // and z = ±r, and the two lines with z ≤ 0 use full colour while the one at z = -r is
        // faded to 55%.
        double half = Math.max(0.05D, height) * 0.5D;
        drawProjectedCircle(graphics, originX, originY, unit, cx, cy, cz, 0.0D, -half, 0.0D, r, yaw, pitch, "xz", scaleAlpha(color, 0.52D));
        drawProjectedCircle(graphics, originX, originY, unit, cx, cy, cz, 0.0D, half, 0.0D, r, yaw, pitch, "xz", color);
        for (double[] point : List.of(new double[] {-r, 0.0D}, new double[] {r, 0.0D}, new double[] {0.0D, -r}, new double[] {0.0D, r})) {
            ProjectedPoint bottom = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], -half, point[1], yaw, pitch);
            ProjectedPoint top = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], half, point[1], yaw, pitch);
            drawLine(graphics, bottom, top, point[1] < 0.0D ? scaleAlpha(color, 0.55D) : color);
        }
    }

    private void drawProjectedPolygon(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double cx, double cy, double cz,
                                      double yaw, double pitch, MobProfileDocument.MobAction action, int color) {
        List<double[]> points = hitboxPolygonLocalPoints(action);
        if (points.size() < 3) {
            return;
        }
        // Prism height falls back to twice the radius, so the default radius 1.5 gives height 3
        // and half 1.5. Points are projected at three levels: bottom, middle (y = 0, used for
        // handles) and top.
        double half = Math.max(0.05D, actionDouble(action, "height", actionDouble(action, "radius", 1.5D) * 2.0D)) * 0.5D;
        List<ProjectedPoint> bottom = new ArrayList<>();
        List<ProjectedPoint> mid = new ArrayList<>();
        List<ProjectedPoint> top = new ArrayList<>();
        for (double[] point : points) {
            bottom.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], -half, point[1], yaw, pitch));
            mid.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], 0.0D, point[1], yaw, pitch));
            top.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], half, point[1], yaw, pitch));
        }
        for (int i = 0; i < points.size(); i++) {
            // The modulo closes the ring: with four points, i = 3 joins back to point 0.
            int next = (i + 1) % points.size();
            drawLine(graphics, bottom.get(i), bottom.get(next), scaleAlpha(color, 0.48D));
            drawLine(graphics, top.get(i), top.get(next), color);
            // Only the first vertical edge uses full colour, which marks where the point list
            // starts.
            drawLine(graphics, bottom.get(i), top.get(i), i == 0 ? color : scaleAlpha(color, 0.72D));
        }
        // Handles are drawn on the middle level, in the order given by hitboxPolygonLocalPoints,
        // with the active one highlighted.
        if (hitboxSceneSelection == HitboxSceneSelection.HITBOX && hitboxPreviewSelected) {
            for (int i = 0; i < mid.size(); i++) {
                drawSquareHandle(graphics, mid.get(i), 5, i == activeHitboxPoint ? 0xFF95F06F : color);
            }
        }
    }

    private void drawProjectedSweep(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double cx, double cy, double cz,
                                    double yaw, double pitch, MobProfileDocument.MobAction action, int color) {
        // Reach defaults to 1.5, and thickness defaults to max(0.25, reach * 0.35), which is 0.525
        // for the default reach.
        double reach = actionDouble(action, "radius", 1.5D);
        double thickness = actionDouble(action, "thickness", Math.max(0.25D, reach * 0.35D));
        List<ProjectedPoint> projected = new ArrayList<>();
        // Explicit points are used as local x, y, z offsets with missing coordinates read as 0;
        // only when there are none is an arc generated.
        List<Map<String, Object>> points = hitboxPointList(action, false);
        if (!points.isEmpty()) {
            for (Map<String, Object> point : points) {
                projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz,
                        mapDouble(point, "x", 0.0D), mapDouble(point, "y", 0.0D), mapDouble(point, "z", 0.0D), yaw, pitch));
            }
        } else {
            // No explicit points: sample an arc between the start and end angles.
            int steps = Math.max(2, Math.min(12, (int) actionDouble(action, "steps", 6.0D)));
            for (int i = 0; i < steps; i++) {
                double t = steps == 1 ? 0.0D : (double) i / (double) (steps - 1);
                double hDeg = lerp(actionDouble(action, "arcStartH", 90.0D), actionDouble(action, "arcEndH", -90.0D), t);
                double vDeg = lerp(actionDouble(action, "arcStartV", 20.0D), actionDouble(action, "arcEndV", -20.0D), t);
                double hRad = Math.toRadians(hDeg);
                double vRad = Math.toRadians(vDeg);
                // Spherical placement: the horizontal angle turns about y, starting from +z, and
                // the vertical angle lifts the point. For h = 90 and v = 0 the point lands at x =
                // reach, z = 0.
                double planar = Math.cos(vRad) * reach;
                projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz,
                        Math.sin(hRad) * planar, Math.sin(vRad) * reach, Math.cos(hRad) * planar, yaw, pitch));
            }
        }
        // Tube width in pixels follows thickness and zoom, clamped to 3..18; thickness 0.525 at
        // unit 40 gives 4.2.
        double tubeWidth = Math.max(3.0D, Math.min(18.0D, thickness * unit * 0.20D));
        // The wide translucent stroke is drawn first so the thin centre line stays visible on top
        // of it.
        for (int i = 1; i < projected.size(); i++) {
            ProjectedPoint previous = projected.get(i - 1);
            ProjectedPoint current = projected.get(i);
            drawStrokeLine(graphics, previous.x, previous.y, current.x, current.y, tubeWidth, scaleAlpha(color, 0.18D));
        }
        for (int i = 1; i < projected.size(); i++) {
            drawLine(graphics, projected.get(i - 1), projected.get(i), color);
        }
        // Point handles appear only for explicit points; generated arc samples cannot be picked.
        // Marker size is at least 5 px.
        if (hitboxSceneSelection == HitboxSceneSelection.HITBOX && hitboxPreviewSelected && !points.isEmpty()) {
            int marker = Math.max(5, (int) Math.round(thickness * unit * 0.12D));
            for (int i = 0; i < projected.size(); i++) {
                drawSquareHandle(graphics, projected.get(i), marker, i == activeHitboxPoint ? 0xFF95F06F : color);
            }
        }
    }

    /**
     * Reads at most 12 points as (x, z) pairs and ignores y, since the prism's height comes from
     * the action instead.
     */
    private List<double[]> hitboxPolygonLocalPoints(MobProfileDocument.MobAction action) {
        List<double[]> result = new ArrayList<>();
        List<Map<String, Object>> points = hitboxPointList(action, false);
        for (Map<String, Object> point : points) {
            if (result.size() >= 12) {
                break;
            }
            result.add(new double[] {mapDouble(point, "x", 0.0D), mapDouble(point, "z", 0.0D)});
        }
        if (result.size() >= 3) {
            return result;
        }
        // Too few points for a polygon: fall back to a diamond of the action's radius.
        result.clear();
        // The fallback diamond runs +z, +x, -z, -x at the clamped radius, so it always gives a
        // valid four-sided prism.
        double r = Math.max(0.05D, actionDouble(action, "radius", 1.5D));
        result.add(new double[] {0.0D, r});
        result.add(new double[] {r, 0.0D});
        result.add(new double[] {0.0D, -r});
        result.add(new double[] {-r, 0.0D});
        return result;
    }

    private void drawProjectedCircle(GuiGraphicsExtractor graphics, int originX, int originY, double unit, double cx, double cy, double cz,
                                     double localCx, double localCy, double localCz, double radius, double yaw, double pitch, String plane, int color) {
        // Joins each projected point to the one before it; the first point has no predecessor and
        // only sets the start.
        ProjectedPoint previous = null;
        for (ProjectedPoint current : projectedCirclePoints(originX, originY, unit, cx, cy, cz, localCx, localCy, localCz, radius, yaw, pitch, plane)) {
            if (previous != null) {
                drawLine(graphics, previous, current, color);
            }
            previous = current;
        }
    }

    private List<ProjectedPoint> projectedCirclePoints(int originX, int originY, double unit, double cx, double cy, double cz,
                                                       double localCx, double localCy, double localCz, double radius, double yaw, double pitch, String plane) {
        List<ProjectedPoint> points = new ArrayList<>();
        // 72 segments are drawn from 73 points, because i runs to segments inclusive and the final
        // point repeats angle 0 to close the ring.
        int segments = 72;
        for (int i = 0; i <= segments; i++) {
            double angle = (Math.PI * 2.0D * i) / segments;
            double lx = localCx;
            double ly = localCy;
            double lz = localCz;
            if ("xy".equals(plane)) {
                lx += Math.cos(angle) * radius;
                ly += Math.sin(angle) * radius;
            } else if ("yz".equals(plane)) {
                ly += Math.sin(angle) * radius;
                lz += Math.cos(angle) * radius;
            } else {
                lx += Math.sin(angle) * radius;
                lz += Math.cos(angle) * radius;
            }
            points.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, lx, ly, lz, yaw, pitch));
        }
        return points;
    }

    private ProjectedPoint projectHitboxVolumePoint(int originX, int originY, double unit, double cx, double cy, double cz,
                                                    double localX, double localY, double localZ, double yawDegrees, double pitchDegrees) {
        // Two stages: the action's own yaw and pitch about its centre come first, then the preview
        // yaw with zero pitch.
        MobHitboxTransform.Point point = MobHitboxTransform.localToWorldPoint(cx, cy, cz, yawDegrees, pitchDegrees, localX, localY, localZ);
        return projectHitboxPoint(originX, originY, unit, point.x(), point.y(), point.z(), hitboxPreviewYaw, 0.0D);
    }

    private ProjectedPoint projectHitboxPoint(int originX, int originY, double unit, double localX, double localY, double localZ, double yawDegrees) {
        // Yaw-only overload, used for move handles that ignore the action's own rotation.
        return projectHitboxPoint(originX, originY, unit, localX, localY, localZ, yawDegrees, 0.0D);
    }

    private ProjectedPoint projectHitboxPoint(int originX, int originY, double unit, double localX, double localY, double localZ, double yawDegrees, double pitchDegrees) {
        double pitch = Math.toRadians(pitchDegrees);
        double pitchCos = Math.cos(pitch);
        double pitchSin = Math.sin(pitch);
        // Pitch is applied about the x axis first, then yaw about the y axis.
        double pitchedY = localY * pitchCos - localZ * pitchSin;
        double pitchedZ = localY * pitchSin + localZ * pitchCos;
        double yaw = Math.toRadians(yawDegrees);
        double x = localX * Math.cos(yaw) - pitchedZ * Math.sin(yaw);
        double z = localX * Math.sin(yaw) + pitchedZ * Math.cos(yaw);
        // Oblique projection: depth shifts the point right and up on screen.
        double screenX = originX + x * unit + z * unit * 0.32D;
        double screenY = originY - pitchedY * unit - z * unit * 0.26D;
        return new ProjectedPoint(screenX, screenY);
    }

    private ProjectedPoint hitboxRotationHandlePoint(int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        double cx = actionDouble(action, "offsetX", 0.0D);
        double cy = hitboxPreviewCenterY(action);
        double cz = actionDouble(action, "offsetZ", 1.0D);
        double yaw = actionDouble(action, "rotationYaw", 0.0D);
        double pitch = actionDouble(action, "rotationPitch", 0.0D);
        // The handle sits above the centre along the rotated local y axis. For a sweep the lift is
        // max(0.8, thickness + 0.45); otherwise it is max(0.8, half height + 0.55), so height 3
        // gives 2.05.
        double lift = "sweep".equals(hitboxShape(action))
                ? Math.max(0.8D, actionDouble(action, "thickness", 0.75D) + 0.45D)
                : Math.max(0.8D, actionDouble(action, "height", actionDouble(action, "radius", 1.5D) * 2.0D) * 0.5D + 0.55D);
        return projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, 0.0D, lift, 0.0D, yaw, pitch);
    }

    /**
     * Places a handle at the centre of the named box face, turned by the action's rotation. An
     * unknown handle name leaves the offset at zero and returns the box centre.
     */
    private ProjectedPoint boxResizeHandlePoint(int originX, int originY, double unit, MobProfileDocument.MobAction action, String handle) {
        double cx = actionDouble(action, "offsetX", 0.0D);
        double cy = hitboxPreviewCenterY(action);
        double cz = actionDouble(action, "offsetZ", 1.0D);
        // Each box dimension falls back to twice the radius, matching the defaults
        // drawProjectedBox is expected to receive.
        double hx = Math.max(0.05D, actionDouble(action, "width", actionDouble(action, "radius", 1.5D) * 2.0D)) * 0.5D;
        double hy = Math.max(0.05D, actionDouble(action, "height", actionDouble(action, "radius", 1.5D) * 2.0D)) * 0.5D;
        double hz = Math.max(0.05D, actionDouble(action, "depth", actionDouble(action, "radius", 1.5D) * 2.0D)) * 0.5D;
        double px = 0.0D;
        double py = 0.0D;
        double pz = 0.0D;
        if ("resize_width_pos".equals(handle)) {
            px += hx;
        } else if ("resize_width_neg".equals(handle)) {
            px -= hx;
        } else if ("resize_depth_pos".equals(handle)) {
            pz += hz;
        } else if ("resize_depth_neg".equals(handle)) {
            pz -= hz;
        } else if ("resize_height_pos".equals(handle)) {
            py += hy;
        } else if ("resize_height_neg".equals(handle)) {
            py -= hy;
        }
        return projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, px, py, pz,
                actionDouble(action, "rotationYaw", 0.0D), actionDouble(action, "rotationPitch", 0.0D));
    }

    /**
     * Checks in priority order: shape body only when nothing is selected, then point handles, then
     * the handles for the current mode. Move mode tests the x, y and z axis tips before the centre
     * and the body, because these regions overlap. Hit radii are 13 px (169 squared) for rotate
     * and 12 px (144 squared) for move.
     */
    private String hitboxMoveHandleAt(double mouseX, double mouseY, int sceneX, int sceneY, int sceneW, int sceneH, MobProfileDocument.MobAction action) {
        int originX = hitboxPreviewOriginX(sceneX, sceneW);
        int originY = hitboxPreviewOriginY(sceneY, sceneH);
        double unit = hitboxPreviewUnit(sceneW, sceneH);
        if (!hitboxPreviewSelected) {
            return hitboxProjectedShapeHit(mouseX, mouseY, originX, originY, unit, action) ? "plane" : "";
        }
        int pointHandle = hitboxPointHandleAt(mouseX, mouseY, originX, originY, unit, action);
        if (pointHandle >= 0) {
            // Side effect: hitting a point makes it the active point, even though the method
            // otherwise only reports a handle name.
            activeHitboxPoint = pointHandle;
            return "point";
        }
        if (hitboxVolumeTransformMode == HitboxTransformMode.ROTATE) {
            if (distanceSq(mouseX, mouseY, hitboxRotationHandlePoint(originX, originY, unit, action)) <= 169.0D) {
                return "rotate";
            }
            return "";
        }
        if (hitboxVolumeTransformMode == HitboxTransformMode.RESIZE) {
            String resizeHandle = hitboxBoxResizeHandleAt(mouseX, mouseY, originX, originY, unit, action);
            if (!resizeHandle.isBlank()) {
                return resizeHandle;
            }
            return "";
        }
        double cx = actionDouble(action, "offsetX", 0.0D);
        double cy = hitboxPreviewCenterY(action);
        double cz = actionDouble(action, "offsetZ", 1.0D);
        // Axis tips sit 0.75 units along the unrotated preview axes, using only the preview yaw,
        // so dragging moves the action in preview space rather than along its own rotated axes.
        ProjectedPoint center = projectHitboxPoint(originX, originY, unit, cx, cy, cz, hitboxPreviewYaw);
        ProjectedPoint xHandle = projectHitboxPoint(originX, originY, unit, cx + 0.75D, cy, cz, hitboxPreviewYaw);
        ProjectedPoint yHandle = projectHitboxPoint(originX, originY, unit, cx, cy + 0.75D, cz, hitboxPreviewYaw);
        ProjectedPoint zHandle = projectHitboxPoint(originX, originY, unit, cx, cy, cz + 0.75D, hitboxPreviewYaw);
        double hit = 144.0D;
        if (distanceSq(mouseX, mouseY, xHandle) <= hit) {
            return "x";
        }
        if (distanceSq(mouseX, mouseY, yHandle) <= hit) {
            return "y";
        }
        if (distanceSq(mouseX, mouseY, zHandle) <= hit) {
            return "z";
        }
        if (distanceSq(mouseX, mouseY, center) <= hit) {
            return "plane";
        }
        if (hitboxProjectedShapeHit(mouseX, mouseY, originX, originY, unit, action)) {
            return "plane";
        }
        return "";
    }

    private String hitboxBoxResizeHandleAt(double mouseX, double mouseY, int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        // Only boxes have face handles. Every other shape returns "", so in resize mode those
        // shapes cannot be grabbed at all.
        if (!"box".equals(hitboxShape(action))) {
            return "";
        }
        double hit = 169.0D;
        // When handles overlap on screen, the first name in this list order wins.
        for (String handle : List.of("resize_width_pos", "resize_width_neg", "resize_depth_pos", "resize_depth_neg", "resize_height_pos", "resize_height_neg")) {
            if (distanceSq(mouseX, mouseY, boxResizeHandlePoint(originX, originY, unit, action, handle)) <= hit) {
                return handle;
            }
        }
        return "";
    }

    private boolean hitboxProjectedShapeHit(double mouseX, double mouseY, int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        if (action == null) {
            return false;
        }
        String shape = hitboxShape(action);
        // Solid shapes count a click anywhere inside the convex hull of their projected outline. A
        // sweep is only a path, so it relies on the padded distance checks below.
        if (!"sweep".equals(shape)) {
            List<ProjectedPoint> hull = hitboxProjectedClickHull(originX, originY, unit, action);
            if (pointInProjectedPolygon(mouseX, mouseY, hull)) {
                return true;
            }
        }
        // The pad is 5 px for solid shapes. For sweeps it is wider and grows with thickness and
        // zoom.
        double pad = "sweep".equals(shape) ? hitboxClickPad(action, unit) : 5.0D;
        double hitSq = pad * pad;
        for (ProjectedSegment segment : hitboxProjectedShapeSegments(originX, originY, unit, action)) {
            if (distanceSqToSegment(mouseX, mouseY, segment.a, segment.b) <= hitSq) {
                return true;
            }
        }
        for (ProjectedPoint point : hitboxProjectedShapePoints(originX, originY, unit, action)) {
            if (distanceSq(mouseX, mouseY, point) <= hitSq) {
                return true;
            }
        }
        return false;
    }

    private double hitboxClickPad(MobProfileDocument.MobAction action, double unit) {
        // A base of 9 px plus 5% of the projected thickness; thickness 0.75 at unit 40 gives 10.5
        // px, and negative thickness adds nothing because of the max.
        return 9.0D + Math.max(0.0D, actionDouble(action, "thickness", 0.0D) * unit * 0.05D);
    }

    private List<ProjectedPoint> hitboxProjectedClickHull(int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        // The hull is convex, so a concave polygon is clickable across its notches as well.
        return convexHull(hitboxProjectedShapePoints(originX, originY, unit, action));
    }

    /**
     * One projected outline edge, used for distance-to-segment click tests.
     */
    private record ProjectedSegment(ProjectedPoint a, ProjectedPoint b) {
    }

    /**
     * Screen position kept in doubles for hit maths; ix and iy round to the nearest pixel when
     * drawing.
     */
    private record ProjectedPoint(double x, double y) {

        int ix() {
            return (int) Math.round(x);
        }

        int iy() {
            return (int) Math.round(y);
        }

    }

    private enum HitboxSceneSelection {
        HITBOX,
        NPC,
        TARGET
    }
}
