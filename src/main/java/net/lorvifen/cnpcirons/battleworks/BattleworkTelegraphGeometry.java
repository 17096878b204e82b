/*
 * Turns a battlework hitbox and a facing yaw into a flat ring of x/z points, relative to the
 * owner, for drawing on the ground. Sweeps become octagons around each arc or path sample, and
 * polygons become sampled edges. Spheres become a circle. Boxes, cylinders and capsules are
 * projected as 3D points, reduced to a convex hull and resampled along its edges. Every 3D point
 * goes through project, which applies the hitbox offset and rotation and then drops the height.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.lorvifen.cnpcirons.MobHitboxTransform;

/** Pure telegraph outline math; it has no world, registry, or client dependency. */
public final class BattleworkTelegraphGeometry {
    /**
     * A ground-plane point relative to the owner; height is already discarded. Record equality
     * lets hull remove duplicates.
     */
    public record Point(double x, double z) {}

    private BattleworkTelegraphGeometry() {}

    /**
     * Returns an empty list for a null hitbox. Otherwise the result is an unordered cloud of
     * outline samples, with no closed path implied.
     */
    public static List<Point> outline(BattleworkDocument.Hitbox h, double yaw) {
        ArrayList<Point> points = new ArrayList<>();
        if (h == null) return points;
        // The radius is floored at 0.05, so a zero or negative radius still gives a visible ring.
        double r = Math.max(.05D, h.radius);
        if ("sweep".equals(h.shape)) {
            // The sample count is clamped to 1..12. With 20 explicit points, only the first 12 are
            // drawn. With no points, sweepSteps is used, and 0 becomes 1.
            int n = Math.max(1, Math.min(12, h.points.isEmpty() ? h.sweepSteps : h.points.size()));
            for (int i = 0; i < n; i++) {
                // t runs from 0 to 1 inclusive. The n == 1 case avoids dividing by zero and puts
                // the single sample at the arc start.
                double t = n == 1 ? 0D : (double) i / (n - 1);
                double a = Math.toRadians(h.arcStartYaw + (h.arcEndYaw - h.arcStartYaw) * t);
                double v = Math.toRadians(h.arcStartPitch + (h.arcEndPitch - h.arcStartPitch) * t);
                double x = Math.sin(a) * Math.cos(v) * r, y = Math.sin(v) * r, z = Math.cos(a) * Math.cos(v) * r;
                // Explicit points replace the computed arc position but keep the same index, so an
                // arc is only the fallback.
                if (!h.points.isEmpty()) {
                    BattleworkDocument.Point p = h.points.get(i);
                    x = p.x; y = p.y; z = p.z;
                }
                Point p = project(h, yaw, x, y, z);
                // Each sample becomes eight points spaced 45° apart at distance thickness. This
                // widens the swept path into a band.
                for (int j = 0; j < 8; j++) {
                    double angle = j * Math.PI / 4D;
                    points.add(new Point(p.x + Math.cos(angle) * h.thickness, p.z + Math.sin(angle) * h.thickness));
                }
            }
            return points;
        }
        // Only polygons with at least three points take this path. Shorter point lists fall
        // through to the box branch below.
        if ("polygon".equals(h.shape) && h.points.size() >= 3) {
            for (int i = 0; i < h.points.size(); i++) {
                BattleworkDocument.Point a = h.points.get(i), b = h.points.get((i + 1) % h.points.size());
                for (int j = 0; j < 6; j++) {
                    double t = j / 6D;
                    points.add(project(h, yaw, a.x + (b.x - a.x) * t, -h.height / 2D, a.z + (b.z - a.z) * t));
                    // The top edge projects onto the bottom edge unless the shape is pitched, so
                    // it is added only when the pitch is non-zero.
                    if (Math.abs(h.pitch) > .001D) points.add(project(h, yaw, a.x + (b.x - a.x) * t, h.height / 2D, a.z + (b.z - a.z) * t));
                }
            }
            return points;
        }
        ArrayList<Point> hullPoints = new ArrayList<>();
        // Uses the eight corners of the width × height × depth box, which the hull then outlines.
        if ("box".equals(h.shape) || "polygon".equals(h.shape)) {
            for (int x : new int[] { -1, 1 }) for (int y : new int[] { -1, 1 }) for (int z : new int[] { -1, 1 })
                hullPoints.add(project(h, yaw, x * h.width / 2D, y * h.height / 2D, z * h.depth / 2D));
        } else if ("sphere".equals(h.shape)) {
            MobHitboxTransform.Point center = MobHitboxTransform.centerPoint(0D, 0D, 0D, 0D, yaw, h.offsetX, h.offsetY, h.offsetZ);
            // The sphere ignores the hitbox's own yaw and pitch. It draws 48 points at 7.5° steps
            // around the rotated offset.
            for (int i = 0; i < 48; i++) { double a = i * Math.PI / 24D; points.add(new Point(center.x() + Math.cos(a) * r, center.z() + Math.sin(a) * r)); }
            return points;
        } else {
            // A capsule uses thickness as its radius, and its straight half-length excludes the
            // caps. For example, height 3 and thickness 0.5 give a half-length of 1. Other shapes
            // keep radius r and the full half-height.
            double radius = "capsule".equals(h.shape) ? Math.max(.05D, h.thickness) : r;
            double half = "capsule".equals(h.shape) ? Math.max(0D, h.height / 2D - radius) : h.height / 2D;
            for (int s : new int[] { -1, 1 }) for (int i = 0; i < 24; i++) {
                double a = i * Math.PI / 12D;
                Point p = project(h, yaw, Math.cos(a) * radius, s * half, Math.sin(a) * radius);
                hullPoints.add(p);
                // For a capsule, a flat circle is also added around each projected cap centre, so
                // a tilted capsule keeps rounded ends in the hull.
                if ("capsule".equals(h.shape)) { Point c = project(h, yaw, 0D, s * half, 0D); hullPoints.add(new Point(c.x + Math.cos(a) * radius, c.z + Math.sin(a) * radius)); }
            }
        }
        List<Point> hull = hull(hullPoints);
        for (int i = 0; i < hull.size(); i++) {
            Point a = hull.get(i), b = hull.get((i + 1) % hull.size());
            // Spreads about 48 samples over the hull. For example, 8 hull vertices give 6 samples
            // per edge. Hulls with more than 48 vertices get one sample per edge.
            int n = Math.max(1, 48 / Math.max(1, hull.size()));
            for (int j = 0; j < n; j++) {
                double t = (double) j / n;
                points.add(new Point(a.x + (b.x - a.x) * t, a.z + (b.z - a.z) * t));
            }
        }
        return points;
    }

    /**
     * The offset is rotated by the caller's yaw alone. The local point is then rotated by yaw plus
     * the hitbox yaw and by the hitbox pitch about that centre. Only x and z are kept.
     */
    private static Point project(BattleworkDocument.Hitbox h, double yaw, double x, double y, double z) {
        MobHitboxTransform.Point c = MobHitboxTransform.centerPoint(0D, 0D, 0D, 0D, yaw, h.offsetX, h.offsetY, h.offsetZ);
        MobHitboxTransform.Point p = MobHitboxTransform.localToWorldPoint(c.x(), c.y(), c.z(), yaw + h.yaw, h.pitch, x, y, z);
        return new Point(p.x(), p.z());
    }

    /**
     * Monotone-chain hull. The lower chain is built over the points sorted by x then z, and the
     * upper chain over the reverse order. Inputs with fewer than three distinct points are
     * returned sorted.
     */
    private static List<Point> hull(List<Point> source) {
        List<Point> sorted = source.stream().distinct().sorted(Comparator.comparingDouble(Point::x).thenComparingDouble(Point::z)).toList();
        if (sorted.size() < 3) return sorted;
        ArrayList<Point> out = new ArrayList<>();
        for (Point p : sorted) {
            while (out.size() > 1 && cross(out.get(out.size() - 2), out.get(out.size() - 1), p) <= 0D) out.remove(out.size() - 1);
            out.add(p);
        }
        // The upper chain may not pop below this size, which protects the finished lower chain.
        int lower = out.size();
        for (int i = sorted.size() - 2; i >= 0; i--) {
            Point p = sorted.get(i);
            while (out.size() > lower && cross(out.get(out.size() - 2), out.get(out.size() - 1), p) <= 0D) out.remove(out.size() - 1);
            out.add(p);
        }
        // Drops the final point, which is the first sorted point reached again by the upper chain.
        out.remove(out.size() - 1);
        return out;
    }
    /**
     * Twice the signed triangle area. A value of zero or less means a non-turn, so collinear
     * points are also removed from the hull.
     */
    private static double cross(Point a, Point b, Point c) { return (b.x - a.x) * (c.z - a.z) - (b.z - a.z) * (c.x - a.x); }
}
