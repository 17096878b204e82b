/*
 * Draws a lock-on marker as a series of line segments sent to a caller-supplied Lines sink, in
 * units centred on the origin and reaching out to about 24. The draw method first maps the style
 * id and scale to allowed values through normalize and scale. It optionally pulses the scale over
 * time and wraps the sink so every coordinate is scaled. It then emits the segments for the chosen
 * shape, building circles from short chords with arc and filled centres from stacked horizontal
 * lines with dot.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.List;

public final class LockMarkerStyle {
    public static final List<String> IDS = List.of(
            "brackets", "ring", "diamond", "crosshair", "chevrons",
            "arcs", "runes", "minimal", "focus_dot", "triangles");

    private LockMarkerStyle() {
    }

    public static String normalize(String value) {
        // A null or unknown id gives "brackets", which draw renders in its default branch.
        return value != null && IDS.contains(value) ? value : "brackets";
    }

    public static double scale(double value) {
        // Clamps to the range 0.5 to 2.0, so 3.0 becomes 2.0, while NaN or an infinity falls back
        // to 1.0.
        return Double.isFinite(value) ? Math.max(0.5, Math.min(2.0, value)) : 1.0;
    }

    public static void draw(String id, double scaleValue, double seconds, boolean animated, Lines output) {
        // When animated, the size swings by 4% either way, with a period of 2π/2.8, about 2.24 s;
        // at scale 1.0 it ranges from 0.96 to 1.04.
        double scale = scale(scaleValue) * (animated ? 1.0 + Math.sin(seconds * 2.8) * 0.04 : 1.0);
        // Scaling inside this wrapper lets every shape below use fixed unscaled coordinates.
        Lines lines = (x1, y1, x2, y2) -> output.line(x1 * scale, y1 * scale, x2 * scale, y2 * scale);
        switch (normalize(id)) {
            case "ring" -> {
                arc(lines, 16.0, 0.0, Math.PI * 2.0);
                dot(lines, 1);
            }
            case "diamond" -> {
                lines.line(0, -19, 19, 0);
                lines.line(19, 0, 0, 19);
                lines.line(0, 19, -19, 0);
                lines.line(-19, 0, 0, -19);
                dot(lines, 1);
            }
            case "crosshair" -> {
                for (int sign : new int[]{-1, 1}) {
                    lines.line(sign * 7.0, 0.0, sign * 19.0, 0.0);
                    lines.line(0.0, sign * 7.0, 0.0, sign * 19.0);
                }
                arc(lines, 3.0, 0.0, Math.PI * 2.0);
            }
            case "chevrons" -> {
                for (int sign : new int[]{-1, 1}) {
                    lines.line(sign * 19, -9, sign * 10, 0);
                    lines.line(sign * 10, 0, sign * 19, 9);
                    lines.line(sign * 23, -9, sign * 14, 0);
                    lines.line(sign * 14, 0, sign * 23, 9);
                }
            }
            case "arcs" -> {
                double offset = animated ? seconds * 0.5 : 0.0;
                for (int i = 0; i < 4; i++) {
                    // Each quarter is trimmed by 0.2 rad at both ends, leaving a 0.4 rad gap
                    // between neighbours; when animated, the whole set turns at 0.5 rad per
                    // second.
                    arc(lines, 18.0, offset + i * Math.PI / 2.0 + 0.2,
                            offset + (i + 1) * Math.PI / 2.0 - 0.2);
                }
                dot(lines, 1);
            }
            case "runes" -> {
                double rotation = animated ? seconds * 0.2 : 0.0;
                for (int i = 0; i < 6; i++) {
                    // Six chords of radius 18 form a hexagon, and each vertex gets an outward tick
                    // from radius 21 to 24; when animated, the hexagon turns at 0.2 rad per
                    // second.
                    double angle = rotation + i * Math.PI / 3.0;
                    double next = angle + Math.PI / 3.0;
                    lines.line(Math.cos(angle) * 18, Math.sin(angle) * 18,
                            Math.cos(next) * 18, Math.sin(next) * 18);
                    lines.line(Math.cos(angle) * 21, Math.sin(angle) * 21,
                            Math.cos(angle) * 24, Math.sin(angle) * 24);
                }
                arc(lines, 10.0, 0.0, Math.PI * 2.0);
                dot(lines, 1);
            }
            case "minimal" -> {
                dot(lines, 2);
                lines.line(-7, 5, 0, 11);
                lines.line(0, 11, 7, 5);
            }
            case "focus_dot" -> {
                arc(lines, 3.0, 0.0, Math.PI * 2.0);
                dot(lines, 1);
            }
            case "triangles" -> {
                for (int sign : new int[]{-1, 1}) {
                    lines.line(sign * 19.0, -7.0, sign * 10.0, 0.0);
                    lines.line(sign * 10.0, 0.0, sign * 19.0, 7.0);
                    lines.line(sign * 19.0, 7.0, sign * 19.0, -7.0);
                }
                lines.line(-7.0, -20.0, 0.0, -11.0);
                lines.line(0.0, -11.0, 7.0, -20.0);
                lines.line(7.0, -20.0, -7.0, -20.0);
            }
            // Covers "brackets": four corner L shapes at (±18, ±18), each leg running 8 units
            // inward.
            default -> {
                for (int x : new int[]{-1, 1}) {
                    for (int y : new int[]{-1, 1}) {
                        lines.line(x * 18, y * 18, x * 10, y * 18);
                        lines.line(x * 18, y * 18, x * 18, y * 10);
                    }
                }
                dot(lines, 1);
            }
        }
    }

    private static void dot(Lines lines, int radius) {
        // Stacks 2*radius+1 horizontal lines to fill a square; radius 1 gives three lines from x
        // -1 to 1.
        for (int y = -radius; y <= radius; y++) {
            lines.line(-radius, y, radius, y);
        }
    }

    private static void arc(Lines lines, double radius, double start, double end) {
        // Uses about 12 chords per radian, with at least 1; a full circle spans 2π*12 ≈ 75.4, so
        // it is drawn with 76 chords.
        int segments = Math.max(1, (int) Math.ceil((end - start) * 12.0));
        for (int i = 0; i < segments; i++) {
            double a = start + (end - start) * i / segments;
            double b = start + (end - start) * (i + 1) / segments;
            lines.line(Math.cos(a) * radius, Math.sin(a) * radius,
                    Math.cos(b) * radius, Math.sin(b) * radius);
        }
    }

    @FunctionalInterface
    public interface Lines {
        /**
         * Receives one segment, with the origin as the marker centre.
         */
        void line(double x1, double y1, double x2, double y2);
    }
}
