/*
 * Idle behaviour of a BattleWorks mob: the maximum health (0 leaves health to the pattern), the
 * move radius around home, the navigation speed, the idle mode and, for patrols, the points
 * visited in turn as x/z offsets from home. The compact constructor checks every value and throws
 * IllegalArgumentException, so an instance is always usable; a patrol needs at least one point.
 * Patrol text is "x,z" pairs separated by semicolons, e.g. "4,0; 0,4; -4,0". read and json
 * convert to and from the stored JSON object, where a missing key keeps its default.
 */
package net.lorvifen.cnpcirons.battleworks.mob;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

public record BattleworkMobSettings(double maxHealth, double radius, double speed, Mode mode,
                                    List<Point> patrol) {
    public static final BattleworkMobSettings DEFAULT =
            new BattleworkMobSettings(0.0, 8.0, 1.0, Mode.FIXED, List.of());
    private static final int MAX_POINTS = 16;

    public BattleworkMobSettings {
        mode = Objects.requireNonNull(mode, "mode");
        patrol = List.copyOf(Objects.requireNonNull(patrol, "patrol"));
        if (!Double.isFinite(maxHealth) || maxHealth < 0.0 || maxHealth > 1_000_000.0) {
            throw new IllegalArgumentException("Max health must be from 0 to 1000000.");
        }
        if (!Double.isFinite(radius) || radius < 0.0 || radius > 64.0) {
            throw new IllegalArgumentException("Move radius must be from 0 to 64.");
        }
        if (!Double.isFinite(speed) || speed <= 0.0 || speed > 4.0) {
            throw new IllegalArgumentException("Idle speed must be above 0 and at most 4.");
        }
        if (patrol.size() > MAX_POINTS) {
            throw new IllegalArgumentException("A patrol has at most " + MAX_POINTS + " points.");
        }
        if (mode == Mode.PATROL && patrol.isEmpty()) {
            throw new IllegalArgumentException("A patrol needs at least one point.");
        }
    }

    /** One patrol stop as an offset from home. */
    public record Point(double x, double z) {
        public Point {
            if (!Double.isFinite(x) || !Double.isFinite(z) || Math.abs(x) > 64.0 || Math.abs(z) > 64.0) {
                throw new IllegalArgumentException("Patrol points must lie within 64 blocks of home.");
            }
        }
    }

    public enum Mode {
        FIXED,
        WANDER,
        PATROL;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        static Mode read(String value) {
            for (Mode mode : values()) {
                if (mode.id().equals(value)) {
                    return mode;
                }
            }
            throw new IllegalArgumentException("Unknown idle mode: " + value);
        }
    }

    /**
     * Blank parts are skipped, so "" gives no points and a trailing semicolon is harmless. A pair
     * that is not two numbers throws NumberFormatException or IllegalArgumentException.
     */
    public static List<Point> points(String text) {
        List<Point> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        for (String part : text.split(";")) {
            if (part.isBlank()) {
                continue;
            }
            String[] values = part.split(",", -1);
            if (values.length != 2) {
                throw new IllegalArgumentException("Patrol points are x,z pairs separated by semicolons.");
            }
            result.add(new Point(Double.parseDouble(values[0].strip()), Double.parseDouble(values[1].strip())));
        }
        return result;
    }

    public String patrolText() {
        return patrol.stream().map(point -> point.x() + "," + point.z()).collect(Collectors.joining("; "));
    }

    /** A null object reads as DEFAULT. */
    public static BattleworkMobSettings read(JsonObject object) {
        if (object == null) {
            return DEFAULT;
        }
        List<Point> patrol = new ArrayList<>();
        JsonElement points = object.get("patrol");
        if (points != null && !points.isJsonNull()) {
            for (JsonElement point : points.getAsJsonArray()) {
                JsonObject value = point.getAsJsonObject();
                patrol.add(new Point(value.get("x").getAsDouble(), value.get("z").getAsDouble()));
            }
        }
        JsonElement mode = object.get("mode");
        return new BattleworkMobSettings(
                number(object, "maxHealth", DEFAULT.maxHealth),
                number(object, "radius", DEFAULT.radius),
                number(object, "speed", DEFAULT.speed),
                mode == null || mode.isJsonNull() ? DEFAULT.mode : Mode.read(mode.getAsString()),
                patrol);
    }

    public JsonObject json() {
        JsonObject object = new JsonObject();
        object.addProperty("maxHealth", maxHealth);
        object.addProperty("radius", radius);
        object.addProperty("speed", speed);
        object.addProperty("mode", mode.id());
        JsonArray points = new JsonArray();
        for (Point point : patrol) {
            JsonObject value = new JsonObject();
            value.addProperty("x", point.x());
            value.addProperty("z", point.z());
            points.add(value);
        }
        object.add("patrol", points);
        return object;
    }

    private static double number(JsonObject object, String key, double fallback) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsDouble();
    }
}
