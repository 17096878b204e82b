/*
 * Turns a mob action's hitbox settings into 2D screen geometry for an editor preview, and tests
 * mouse positions against that geometry. Each method reads the action's values (offsets, yaw,
 * pitch, sizes) through actionDouble. Every vertex goes through projectHitboxVolumePoint with the
 * same origin, unit, centre and rotation, so outlines, point clouds, bounds and handles all line
 * up. The shape name picks a branch in two parallel methods: hitboxProjectedShapeSegments builds
 * line segments, and hitboxProjectedShapePoints builds a point cloud for bounds and sweep paths.
 * Hull, polygon and segment-distance helpers then work purely on the projected doubles.
 */
package net.lorvifen.cnpcirons.client;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;

/**
 * None of the members shown keep state between calls: each result depends only on the arguments
 * and on the values read from the action.
 */
final class MobEditorScreen extends DrmScreen {

    /**
     * Screen position kept in doubles, so hull, distance and polygon tests run without rounding
     * error; ix and iy round only when an int is needed, and Math.round rounds halves upward, so
     * 2.5 gives 3 and -2.5 gives -2.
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
     * The same ProjectedPoint instance can be the endpoint of several segments, as with the shared
     * box corners.
     */
    private record ProjectedSegment(ProjectedPoint a, ProjectedPoint b) {}

    // Points within one pixel of an edge count as inside; otherwise an even-odd ray cast decides.
    private boolean pointInProjectedPolygon(double x, double y, List<ProjectedPoint> polygon) {
        // A null polygon, or one with fewer than three vertices, has no area, so every point is
        // reported outside.
        if (polygon != null && polygon.size() >= 3) {
            for (int i = 0; i < polygon.size(); i++) {
                if (distanceSqToSegment(x, y, polygon.get(i), polygon.get((i + 1) % polygon.size())) <= 1.0D) {
                    return true;
                }
            }
            boolean inside = false;
            // Pairs each vertex i with the previous one j, starting with the last vertex, so the
            // closing edge is tested too.
            for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
                ProjectedPoint a = polygon.get(i);
                ProjectedPoint b = polygon.get(j);
                // The half-open comparison counts a vertex lying exactly at the ray's height for
                // only one of its two edges, which avoids double toggles; it also guarantees a.y
                // differs from b.y, so the division below never divides by zero.
                boolean crosses = a.y > y != b.y > y;
                if (crosses) {
                    // x where the edge meets the horizontal line through the point; for the square
                    // (0,0),(10,0),(10,10),(0,10) and the point (5,5), only the edge at atX 10
                    // lies to the right, so inside flips once to true.
                    double atX = (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x;
                    if (x < atX) {
                        inside = !inside;
                    }
                }
            }
            return inside;
        }
        return false;
    }

    // Monotone chain hull over the finite points, with near-duplicates dropped.
    private List<ProjectedPoint> convexHull(List<ProjectedPoint> source) {
        // Zero or one point is already its own hull and is returned as a new list without the
        // finiteness filter.
        if (source == null || source.size() <= 1) {
            return source == null ? List.of() : new ArrayList<>(source);
        }
        List<ProjectedPoint> points = new ArrayList<>();
        for (ProjectedPoint point : source) {
            // Null, NaN or infinite coordinates are dropped, because they would break both the
            // sort order and the cross products.
            if (point != null && Double.isFinite(point.x) && Double.isFinite(point.y)) {
                points.add(point);
            }
        }
        points.sort(Comparator.comparingDouble((ProjectedPoint point) -> point.x)
                .thenComparingDouble(point -> ((ProjectedPoint) point).y));
        // After sorting, only the last kept point is compared, so duplicates are caught when they
        // are adjacent in x-then-y order.
        List<ProjectedPoint> unique = new ArrayList<>();
        for (ProjectedPoint point : points) {
            if (unique.isEmpty()
                    || Math.abs(unique.get(unique.size() - 1).x - point.x) > 0.001D
                    || Math.abs(unique.get(unique.size() - 1).y - point.y) > 0.001D) {
                unique.add(point);
            }
        }
        // Two distinct points (or fewer) form a degenerate hull that is returned as they stand.
        if (unique.size() <= 2) {
            return unique;
        }
        // A point is kept only when it makes a strictly positive turn, so collinear and reflex
        // points are popped. For (0,0),(0,2),(1,1),(2,0),(2,2), the lower chain ends as
        // (0,0),(2,0),(2,2) and the upper chain as (2,2),(0,2),(0,0).
        List<ProjectedPoint> lower = new ArrayList<>();
        for (ProjectedPoint point : unique) {
            while (lower.size() >= 2
                    && hullCross(lower.get(lower.size() - 2), lower.get(lower.size() - 1), point) <= 0.0D) {
                lower.remove(lower.size() - 1);
            }
            lower.add(point);
        }
        // Walks the sorted points in reverse, so the upper chain is built with the same left-turn
        // test.
        List<ProjectedPoint> upper = new ArrayList<>();
        for (int i = unique.size() - 1; i >= 0; i--) {
            ProjectedPoint point = unique.get(i);
            while (upper.size() >= 2
                    && hullCross(upper.get(upper.size() - 2), upper.get(upper.size() - 1), point) <= 0.0D) {
                upper.remove(upper.size() - 1);
            }
            upper.add(point);
        }
        // Each chain's last point is the other chain's first, so both are trimmed before joining;
        // the example gives (0,0),(2,0),(2,2),(0,2), and the centre (1,1) is gone.
        lower.remove(lower.size() - 1);
        upper.remove(upper.size() - 1);
        lower.addAll(upper);
        return lower;
    }

    /**
     * z component of (a - origin) cross (b - origin): positive when b is left of the line from
     * origin to a in y-up axes, zero when collinear; e.g. origin (0,0), a (2,0), b (2,2) gives 4.
     */
    private double hullCross(ProjectedPoint origin, ProjectedPoint a, ProjectedPoint b) {
        return (a.x - origin.x) * (b.y - origin.y) - (a.y - origin.y) * (b.x - origin.x);
    }

    /**
     * Builds the wireframe for the action's shape. Size defaults and minimums here repeat those in
     * hitboxProjectedShapePoints, so both must change together or the outline and the bounds drift
     * apart.
     */
    private List<ProjectedSegment> hitboxProjectedShapeSegments(int originX, int originY, double unit,
            MobProfileDocument.MobAction action) {
        if (action == null) {
            return List.of();
        }
        // The centre defaults to one unit forward on z and no sideways offset; its height comes
        // from hitboxPreviewCenterY.
        double cx = actionDouble(action, "offsetX", 0.0D);
        double cy = hitboxPreviewCenterY(action);
        double cz = actionDouble(action, "offsetZ", 1.0D);
        double yaw = actionDouble(action, "rotationYaw", 0.0D);
        double pitch = actionDouble(action, "rotationPitch", 0.0D);
        String shape = hitboxShape(action);
        List<ProjectedSegment> segments = new ArrayList<>();
        if ("box".equals(shape)) {
            // Each size is floored at 0.05 before halving; with nothing set, radius 1.5 gives
            // half-extents of 1.5 on every axis.
            double radius = Math.max(0.05D, actionDouble(action, "radius", 1.5D));
            double hx = Math.max(0.05D, actionDouble(action, "width", radius * 2.0D)) * 0.5D;
            double hy = Math.max(0.05D, actionDouble(action, "height", radius * 2.0D)) * 0.5D;
            double hz = Math.max(0.05D, actionDouble(action, "depth", radius * 2.0D)) * 0.5D;
            // Indices 0 to 3 are the bottom ring at -hy and 4 to 7 are the top ring at +hy, both
            // in the same order around the box.
            ProjectedPoint[] p = {
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -hx, -hy, -hz, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, hx, -hy, -hz, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, hx, -hy, hz, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -hx, -hy, hz, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -hx, hy, -hz, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, hx, hy, -hz, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, hx, hy, hz, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -hx, hy, hz, yaw, pitch)
            };
            // Four bottom edges, four top edges, then the four verticals joining i to i + 4.
            for (int[] edge : new int[][]{{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}}) {
                segments.add(new ProjectedSegment(p[edge[0]], p[edge[1]]));
            }
            return segments;
        } else if ("sweep".equals(shape)) {
            // A sweep is an open path through its points, so no closing segment is added.
            addPolylineSegments(segments, hitboxProjectedShapePoints(originX, originY, unit, action), false);
            return segments;
        } else if ("polygon".equals(shape)) {
            // The prism height falls back to twice the radius, so the default radius 1.5 gives a
            // half-height of 1.5.
            double half = Math.max(0.05D, actionDouble(action, "height", actionDouble(action, "radius", 1.5D) * 2.0D)) * 0.5D;
            List<ProjectedPoint> bottom = new ArrayList<>();
            List<ProjectedPoint> top = new ArrayList<>();
            for (double[] point : hitboxPolygonLocalPoints(action)) {
                bottom.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], -half, point[1], yaw, pitch));
                top.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], half, point[1], yaw, pitch));
            }
            addPolylineSegments(segments, bottom, true);
            addPolylineSegments(segments, top, true);
            // Bottom and top rings were filled in the same vertex order, so each index pairs a
            // vertex with the one directly above it.
            for (int i = 0; i < Math.min(bottom.size(), top.size()); i++) {
                segments.add(new ProjectedSegment(bottom.get(i), top.get(i)));
            }
            return segments;
        } else if ("sphere".equals(shape)) {
            double radius = Math.max(0.05D, actionDouble(action, "radius", 1.5D));
            addPolylineSegments(segments, projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, radius, yaw, pitch, "xz"), false);
            addPolylineSegments(segments, projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, radius, yaw, pitch, "xy"), false);
            addPolylineSegments(segments, projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, radius, yaw, pitch, "yz"), false);
            return segments;
        } else if ("cylinder".equals(shape)) {
            double radius = Math.max(0.05D, actionDouble(action, "radius", 1.5D));
            double halfH = Math.max(0.05D, actionDouble(action, "height", radius * 2.0D)) * 0.5D;
            addPolylineSegments(segments, projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, -halfH, 0.0D, radius, yaw, pitch, "xz"), false);
            addPolylineSegments(segments, projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, halfH, 0.0D, radius, yaw, pitch, "xz"), false);
            for (double[] point : List.of(new double[]{-radius, 0.0D}, new double[]{radius, 0.0D}, new double[]{0.0D, -radius}, new double[]{0.0D, radius})) {
                ProjectedPoint bottom = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], -halfH, point[1], yaw, pitch);
                ProjectedPoint top = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], halfH, point[1], yaw, pitch);
                segments.add(new ProjectedSegment(bottom, top));
            }
            return segments;
        } else if ("capsule".equals(shape)) {
            // Thickness defaults to 35 percent of the radius but at least 0.25, so radius 1.5
            // gives 0.525.
            double radius = Math.max(0.05D, actionDouble(action, "thickness", Math.max(0.25D, actionDouble(action, "radius", 1.5D) * 0.35D)));
            // Half-height is at least the thickness, so the two rings at halfH minus radius never
            // cross; with defaults, halfH is 1.5 and the rings sit at y = ±0.975.
            double halfH = Math.max(radius, actionDouble(action, "height", actionDouble(action, "radius", 1.5D) * 2.0D) * 0.5D);
            addPolylineSegments(segments, projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, -halfH + radius, 0.0D, radius, yaw, pitch, "xz"), false);
            addPolylineSegments(segments, projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, halfH - radius, 0.0D, radius, yaw, pitch, "xz"), false);
            segments.add(new ProjectedSegment(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -radius, -halfH + radius, 0.0D, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -radius, halfH - radius, 0.0D, yaw, pitch)));
            segments.add(new ProjectedSegment(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, radius, -halfH + radius, 0.0D, yaw, pitch),
                    projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, radius, halfH - radius, 0.0D, yaw, pitch)));
            return segments;
        }
        // Any shape not matched above uses the point list from hitboxProjectedShapePoints, joined
        // in generation order as an open polyline.
        List<ProjectedPoint> points = hitboxProjectedShapePoints(originX, originY, unit, action);
        addPolylineSegments(segments, points, false);
        return segments;
    }

    /**
     * n points give n - 1 segments. A closing segment is added only for three or more points,
     * since two points would repeat their single segment.
     */
    private void addPolylineSegments(List<ProjectedSegment> target, List<ProjectedPoint> points, boolean closed) {
        if (target == null || points == null || points.size() < 2) {
            return;
        }
        for (int i = 1; i < points.size(); i++) {
            target.add(new ProjectedSegment(points.get(i - 1), points.get(i)));
        }
        if (closed && points.size() > 2) {
            target.add(new ProjectedSegment(points.get(points.size() - 1), points.get(0)));
        }
    }

    /**
     * Returns the squared distance, so callers compare it against squared pixel thresholds such as
     * 1.0 or 144.
     */
    private double distanceSqToSegment(double x, double y, ProjectedPoint a, ProjectedPoint b) {
        // A missing endpoint yields infinity, so it never passes any threshold.
        if (a == null || b == null) {
            return Double.POSITIVE_INFINITY;
        }
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double lenSq = dx * dx + dy * dy;
        // A segment shorter than 0.01 pixels is treated as a single point, which avoids dividing
        // by a near-zero length.
        if (lenSq < 0.0001D) {
            return distanceSq(x, y, a);
        }
        // t is the point's projection along the segment, clamped so the nearest point stays on the
        // segment; for a = (0,0), b = (10,0) and the point (15,3), t = 1.5 clamps to 1, and the
        // result is 5² + 3² = 34.
        double t = clamp(((x - a.x) * dx + (y - a.y) * dy) / lenSq, 0.0D, 1.0D);
        double px = a.x + dx * t;
        double py = a.y + dy * t;
        double ex = x - px;
        double ey = y - py;
        return ex * ex + ey * ey;
    }

    /**
     * Returns {minX, minY, maxX, maxY} over the projected point cloud, or null when there are no
     * points, as for a null action.
     */
    private double[] hitboxProjectedBounds(int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        List<ProjectedPoint> projected = hitboxProjectedShapePoints(originX, originY, unit, action);
        if (projected.isEmpty()) {
            return null;
        }
        // Starting at the extreme doubles lets the first point set all four bounds.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (ProjectedPoint point : projected) {
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
        }
        return new double[]{minX, minY, maxX, maxY};
    }

    /**
     * Produces points rather than segments. For polygons, and for sweeps without stored points,
     * this covers more than the outline, so the bounds take in the middle layer and generated
     * arcs.
     */
    private List<ProjectedPoint> hitboxProjectedShapePoints(int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        if (action == null) {
            return List.of();
        }
        double cx = actionDouble(action, "offsetX", 0.0D);
        double cy = hitboxPreviewCenterY(action);
        double cz = actionDouble(action, "offsetZ", 1.0D);
        double yaw = actionDouble(action, "rotationYaw", 0.0D);
        double pitch = actionDouble(action, "rotationPitch", 0.0D);
        String shape = hitboxShape(action);
        List<ProjectedPoint> projected = new ArrayList<>();
        if ("sweep".equals(shape)) {
            // Stored sweep points are taken in list order; a missing coordinate counts as 0.
            List<Map<String, Object>> points = hitboxPointList(action, false);
            if (!points.isEmpty()) {
                for (Map<String, Object> point : points) {
                    projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz,
                            mapDouble(point, "x", 0.0D),
                            mapDouble(point, "y", 0.0D),
                            mapDouble(point, "z", 0.0D),
                            yaw,
                            pitch));
                }
            } else {
                // The step count is truncated, then held between 2 and 12: 6.9 gives 6, 20 gives
                // 12, 0 gives 2.
                int steps = Math.max(2, Math.min(12, (int) actionDouble(action, "steps", 6.0D)));
                double reach = actionDouble(action, "radius", 1.5D);
                for (int i = 0; i < steps; i++) {
                    double t = steps == 1 ? 0.0D : (double) i / (double) (steps - 1);
                    // t runs from 0 to 1 across the steps and blends each arc's start and end
                    // angle; by default, horizontal goes from 90 to -90 degrees and vertical from
                    // 20 to -20.
                    double hRad = Math.toRadians(lerp(actionDouble(action, "arcStartH", 90.0D), actionDouble(action, "arcEndH", -90.0D), t));
                    double vRad = Math.toRadians(lerp(actionDouble(action, "arcStartV", 20.0D), actionDouble(action, "arcEndV", -20.0D), t));
                    // Spherical to local coordinates, with horizontal angle 0 facing +z and 90
                    // facing +x; at the first default step with reach 1.5, this gives about x
                    // 1.41, y 0.51, z 0.
                    double planar = Math.cos(vRad) * reach;
                    projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz,
                            Math.sin(hRad) * planar,
                            Math.sin(vRad) * reach,
                            Math.cos(hRad) * planar,
                            yaw,
                            pitch));
                }
            }
        } else if ("polygon".equals(shape)) {
            double halfH = Math.max(0.05D, actionDouble(action, "height", actionDouble(action, "radius", 1.5D) * 2.0D)) * 0.5D;
            for (double[] point : hitboxPolygonLocalPoints(action)) {
                projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], -halfH, point[1], yaw, pitch));
                // Adds a middle layer at y = 0, the same height hitboxPointHandleAt uses for
                // polygon handles.
                projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], 0.0D, point[1], yaw, pitch));
                projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], halfH, point[1], yaw, pitch));
            }
        } else if ("sphere".equals(shape)) {
            double radius = Math.max(0.05D, actionDouble(action, "radius", 1.5D));
            projected.addAll(projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, radius, yaw, pitch, "xz"));
            projected.addAll(projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, radius, yaw, pitch, "xy"));
            projected.addAll(projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, 0.0D, 0.0D, radius, yaw, pitch, "yz"));
        } else if ("cylinder".equals(shape)) {
            double radius = Math.max(0.05D, actionDouble(action, "radius", 1.5D));
            double halfH = Math.max(0.05D, actionDouble(action, "height", radius * 2.0D)) * 0.5D;
            projected.addAll(projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, -halfH, 0.0D, radius, yaw, pitch, "xz"));
            projected.addAll(projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, halfH, 0.0D, radius, yaw, pitch, "xz"));
            for (double[] point : List.of(new double[]{-radius, 0.0D}, new double[]{radius, 0.0D}, new double[]{0.0D, -radius}, new double[]{0.0D, radius})) {
                projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], -halfH, point[1], yaw, pitch));
                projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, point[0], halfH, point[1], yaw, pitch));
            }
        } else if ("capsule".equals(shape)) {
            double radius = Math.max(0.05D, actionDouble(action, "thickness", Math.max(0.25D, actionDouble(action, "radius", 1.5D) * 0.35D)));
            double halfH = Math.max(radius, actionDouble(action, "height", actionDouble(action, "radius", 1.5D) * 2.0D) * 0.5D);
            projected.addAll(projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, -halfH + radius, 0.0D, radius, yaw, pitch, "xz"));
            projected.addAll(projectedCirclePoints(originX, originY, unit, cx, cy, cz, 0.0D, halfH - radius, 0.0D, radius, yaw, pitch, "xz"));
            projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -radius, -halfH + radius, 0.0D, yaw, pitch));
            projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, -radius, halfH - radius, 0.0D, yaw, pitch));
            projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, radius, -halfH + radius, 0.0D, yaw, pitch));
            projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, radius, halfH - radius, 0.0D, yaw, pitch));
        } else {
            double radius = Math.max(0.05D, actionDouble(action, "radius", 1.5D));
            double hx = Math.max(0.05D, actionDouble(action, "width", radius * 2.0D)) * 0.5D;
            double hy = Math.max(0.05D, actionDouble(action, "height", radius * 2.0D)) * 0.5D;
            double hz = Math.max(0.05D, actionDouble(action, "depth", radius * 2.0D)) * 0.5D;
            for (double px : new double[]{-hx, hx}) {
                for (double py : new double[]{-hy, hy}) {
                    for (double pz : new double[]{-hz, hz}) {
                        projected.add(projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz, px, py, pz, yaw, pitch));
                    }
                }
            }
        }
        return projected;
    }

    private int hitboxPointHandleAt(double mouseX, double mouseY, int originX, int originY, double unit, MobProfileDocument.MobAction action) {
        String shape = hitboxShape(action);
        // Only shapes accepted by isPointHitboxShape have editable points; for any other shape, -1
        // means no handle.
        if (!isPointHitboxShape(shape)) {
            return -1;
        }
        double cx = actionDouble(action, "offsetX", 0.0D);
        double cy = hitboxPreviewCenterY(action);
        double cz = actionDouble(action, "offsetZ", 1.0D);
        List<Map<String, Object>> points = hitboxPointList(action, false);
        // Squared pick radius in screen pixels.
        double hit = 144.0D;
        for (int i = 0; i < points.size(); i++) {
            Map<String, Object> point = points.get(i);
            // Polygon handles are projected at y = 0 whatever their stored y, so they sit on the
            // middle layer of the prism.
            ProjectedPoint projected = projectHitboxVolumePoint(originX, originY, unit, cx, cy, cz,
                    mapDouble(point, "x", 0.0D),
                    "polygon".equals(shape) ? 0.0D : mapDouble(point, "y", 0.0D),
                    mapDouble(point, "z", 0.0D),
                    actionDouble(action, "rotationYaw", 0.0D),
                    actionDouble(action, "rotationPitch", 0.0D));
            // Within 12 pixels counts as a hit; the first match wins, so where handles overlap the
            // lower index is returned.
            if (distanceSq(mouseX, mouseY, projected) <= hit) {
                return i;
            }
        }
        return -1;
    }

}
