/*
 * Turns a particle_shape action into a list of offsets from its origin, one per sample, with at
 * most 512. A point shape gives one zero offset; line runs length blocks along yaw and pitch;
 * pillar climbs to height; ring, arc and sector lay points around yaw at radius. Any other shape
 * name yields samples zero offsets.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.ArrayList;
import java.util.List;

/** Deterministic, client-safe particle geometry in caster-local coordinates. +Z is forward. */
public final class BattleworkParticleGeometry {
    public record Point(double x, double y, double z) {}

    private BattleworkParticleGeometry() {}

    public static List<Point> points(BattleworkDocument.Action a) {
        int n = Math.max(1, Math.min(512, a.integer("samples", 24)));
        String shape = a.text("shape", "point");
        if ("point".equals(shape)) {
            n = 1;
        }
        double r = limit(a.decimal("radius", 2), 0, 64), h = limit(a.decimal("height", 3), -64, 64);
        double length = limit(a.decimal("length", 5), 0, 64), yaw = a.decimal("yaw", 0);
        double pitch = Math.toRadians(a.decimal("pitch", 0));
        double start = "ring".equals(shape) ? 0 : a.decimal("startAngle", -60), end = "ring".equals(shape)
                ? 360 : a.decimal("endAngle", 60);
        List<Point> result = new ArrayList<>(n);
        for (int index = 0; index < n; index++) {
            // Ring divides by n so the last point stops one step short of 360 and does not land on
            // the first: 4 samples give 0, 90, 180 and 270 degrees. Every other shape divides by
            // n-1 to reach both ends.
            double t = n == 1 ? 0 : index / (double) ("ring".equals(shape) ? n : n - 1), x = 0, y = 0, z = 0;
            if ("line".equals(shape)) {
                x = -Math.sin(Math.toRadians(yaw)) * Math.cos(pitch) * length * t;
                y = -Math.sin(pitch) * length * t;
                z = Math.cos(Math.toRadians(yaw)) * Math.cos(pitch) * length * t;
            } else if ("pillar".equals(shape)) {
                y = h * t;
            } else if (List.of("ring", "arc", "sector").contains(shape)) {
                boolean sector = "sector".equals(shape);
                // Sector angles come from the fractional part of index times a fixed constant,
                // which scatters points over the span (index 2 gives 0.236). r*sqrt(t) pushes the
                // radius outward so the points spread evenly across the area.
                double angle = Math.toRadians(yaw + start + (end - start) * (sector ? (index * 0.61803398875 % 1) : t));
                double distance = sector ? r * Math.sqrt(t) : r;
                x = -Math.sin(angle) * distance;
                z = Math.cos(angle) * distance;
            }
            result.add(new Point(x, y, z));
        }
        return result;
    }

    private static double limit(double value, double min, double max) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : min;
    }
}
