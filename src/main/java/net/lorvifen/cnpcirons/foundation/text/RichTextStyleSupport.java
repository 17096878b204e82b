/*
 * Keeps color and emphasis ranges as a JSON array of objects and rewrites them as the text
 * changes. styles is the single parser: clamping, color defaults and the MAX_STYLES cap come from
 * it. normalize and adjustForEdit also return their output through it. replaceSelection edits the
 * raw array directly, and resolvedStyles, styleAt and color map stored ranges onto the displayed
 * text.
 */
package net.lorvifen.cnpcirons.foundation.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for rich-text style ranges stored as JSON. Coordinates are UTF-16
 * char indices.
 */
public final class RichTextStyleSupport {

    /**
     * styles stops once this many valid ranges are collected, so any later entries in the array
     * are dropped.
     */
    public static final int MAX_STYLES = 256;

    public record Style(int start, int end, String color,
                        boolean bold, boolean italic, boolean underline,
                        boolean strikethrough) {

        /**
         * Repairs input: a negative start becomes 0, and an end below start becomes start. A color
         * such as "ff8800" becomes "#FF8800", and anything other than six hex digits becomes
         * #E0E0E0.
         */
        public Style {
            start = Math.max(0, start);
            end = Math.max(start, end);
            color = normalizeColor(color);
        }

        public JsonObject toJson() {
            JsonObject value = new JsonObject();
            value.addProperty("start", start);
            value.addProperty("end", end);
            value.addProperty("color", color);
            value.addProperty("bold", bold);
            value.addProperty("italic", italic);
            value.addProperty("underline", underline);
            value.addProperty("strikethrough", strikethrough);
            return value;
        }
    }

    private RichTextStyleSupport() {}

    /**
     * Round-trips through styles, so invalid, empty and out-of-range entries vanish and at most
     * MAX_STYLES remain.
     */
    public static JsonArray normalize(JsonArray source, int textLength) {
        JsonArray result = new JsonArray();
        for (Style style : styles(source, textLength)) result.add(style.toJson());
        return result;
    }

    /**
     * The changed span lies between the longest common prefix and suffix. Example: "abcdef" to
     * "abXYZdef" gives prefix 2, oldSuffix 3, newSuffix 5 and delta 2. So [4,6) becomes [6,8),
     * [0,2) stays, and [2,3) over "c" becomes [2,5) over "XYZ".
     */
    public static JsonArray adjustForEdit(JsonArray source,
                                          String oldText, String newText) {
        String before = oldText == null ? "" : oldText;
        String after = newText == null ? "" : newText;
        JsonArray oldStyles = source == null ? new JsonArray() : source;
        if (before.equals(after)) return normalize(oldStyles, after.length());

        int prefix = 0;
        int maxPrefix = Math.min(before.length(), after.length());
        while (prefix < maxPrefix
                && before.charAt(prefix) == after.charAt(prefix)) prefix++;

        // The scan stops at prefix so the two matches never overlap; "aa" to "aaa" gives prefix 2,
        // oldSuffix 2 and newSuffix 3, one char inserted at the end.
        int oldSuffix = before.length();
        int newSuffix = after.length();
        while (oldSuffix > prefix && newSuffix > prefix
                && before.charAt(oldSuffix - 1)
                        == after.charAt(newSuffix - 1)) {
            oldSuffix--;
            newSuffix--;
        }
        int delta = (newSuffix - prefix) - (oldSuffix - prefix);
        JsonArray adjusted = new JsonArray();
        for (Style style : styles(oldStyles, before.length())) {
            int start;
            int end;
            // A range ending exactly where the edit starts is untouched, so text typed right after
            // a range does not take its style.
            if (style.end() <= prefix) {
                start = style.start();
                end = style.end();
            } else if (style.start() >= oldSuffix) {
                start = style.start() + delta;
                end = style.end() + delta;
            } else {
                // The style overlaps the edited range: stretch it over the
                // replacement text.
                start = Math.min(style.start(), prefix);
                // A range ending inside the edited span snaps to the end of the replacement; one
                // ending past it shifts by delta.
                end = style.end() <= oldSuffix
                        ? newSuffix : style.end() + delta;
            }
            // A range wholly inside deleted text collapses here: "abcdef" to "af" turns [2,4) into
            // [1,1), which the end > start check drops.
            start = clamp(start, 0, after.length());
            end = clamp(end, start, after.length());
            if (end > start) {
                adjusted.add(new Style(start, end, style.color(),
                        style.bold(), style.italic(), style.underline(),
                        style.strikethrough()).toJson());
            }
        }
        // The shifted list is parsed again, which reapplies the clamping and the MAX_STYLES cap.
        return normalize(adjusted, after.length());
    }

    /**
     * Overlapping entries keep their parts left and right of the selection as copies with their
     * other fields. The new style then covers [left, right), so a null style just clears
     * formatting there. Example: entry [0,10) with selection [3,5) leaves [0,3), [5,10) and new
     * [3,5). The result is not capped.
     */
    public static JsonArray replaceSelection(JsonArray source,
                                             int start, int end, Style style) {
        // Ends may come in either order and negatives become 0, so (7, 2) selects [2,7).
        int left = Math.max(0, Math.min(start, end));
        int right = Math.max(left, Math.max(start, end));
        JsonArray next = new JsonArray();
        if (source != null) for (JsonElement element : source) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject value = element.getAsJsonObject();
            int styleStart = integer(value, "start", -1);
            int styleEnd = integer(value, "end", -1);
            // Entries touching the selection only at an edge, or lacking end (read as -1), are
            // copied unchanged.
            if (styleStart >= right || styleEnd <= left) {
                next.add(value.deepCopy());
                continue;
            }
            if (styleStart < left) {
                JsonObject prefix = value.deepCopy();
                prefix.addProperty("end", left);
                next.add(prefix);
            }
            if (styleEnd > right) {
                JsonObject suffix = value.deepCopy();
                suffix.addProperty("start", right);
                next.add(suffix);
            }
        }
        // An empty selection adds no style even when one is given.
        if (style != null && right > left) {
            next.add(new Style(left, right, style.color(), style.bold(),
                    style.italic(), style.underline(),
                    style.strikethrough()).toJson());
        }
        return next;
    }

    /**
     * Skips non-objects and any range empty after clamping to [0, textLength], including one with
     * no end (read as -1 and clamped to start). A missing start becomes 0 and a missing color
     * #E0E0E0.
     */
    public static List<Style> styles(JsonArray source, int textLength) {
        if (source == null || textLength <= 0) return List.of();
        List<Style> result = new ArrayList<>();
        for (JsonElement element : source) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject value = element.getAsJsonObject();
            int start = clamp(integer(value, "start", -1), 0, textLength);
            int end = clamp(integer(value, "end", -1), start, textLength);
            if (end <= start) continue;
            result.add(new Style(start, end,
                    string(value, "color", "#E0E0E0"),
                    bool(value, "bold"), bool(value, "italic"),
                    bool(value, "underline"),
                    bool(value, "strikethrough")));
            if (result.size() >= MAX_STYLES) break;
        }
        return List.copyOf(result);
    }

    /**
     * Maps authored ranges onto the resolved text. When the source is
     * unchanged, ranges are clamped to the resolved length; otherwise only
     * styles covering the whole source are kept, stretched over the whole
     * resolved text.
     */
    public static List<Style> resolvedStyles(JsonArray source,
            int sourceLength, int resolvedLength, boolean dynamicMarkers) {
        return resolvedStyles(styles(source, Math.max(0, sourceLength)),
                sourceLength, resolvedLength, dynamicMarkers);
    }

    /** List variant of {@link #resolvedStyles(JsonArray, int, int, boolean)}. */
    public static List<Style> resolvedStyles(List<Style> styles,
            int sourceLength, int resolvedLength, boolean dynamicMarkers) {
        int baseLength = Math.max(0, sourceLength);
        int outputLength = Math.max(0, resolvedLength);
        // Without dynamic markers, positions are kept and only cut to the shown length.
        if (!dynamicMarkers) {
            List<Style> clamped = new ArrayList<>();
            List<Style> source = styles == null ? List.of() : styles;
            for (Style style : source) {
                int start = clamp(style.start(), 0, outputLength);
                int end = clamp(style.end(), start, outputLength);
                if (end > start) {
                    clamped.add(new Style(start, end, style.color(),
                            style.bold(), style.italic(), style.underline(),
                            style.strikethrough()));
                }
            }
            return List.copyOf(clamped);
        }
        if (baseLength == 0 || outputLength == 0) return List.of();
        List<Style> resolved = new ArrayList<>();
        List<Style> source = styles == null ? List.of() : styles;
        for (Style style : source) {
            // Only ranges spanning the whole source survive; with source length 10 and resolved
            // length 25, [0,10) becomes [0,25) and [0,5) is dropped.
            if (style.start() != 0 || style.end() < baseLength) continue;
            resolved.add(new Style(0, outputLength, style.color(),
                    style.bold(), style.italic(), style.underline(),
                    style.strikethrough()));
        }
        return List.copyOf(resolved);
    }

    /**
     * The scan keeps the last range containing index, so later entries win where ranges overlap;
     * it returns null when none covers it.
     */
    public static Style styleAt(List<Style> styles, int index) {
        Style found = null;
        for (Style style : styles == null ? List.<Style>of() : styles) {
            if (style.start() <= index && index < style.end()) found = style;
        }
        return found;
    }

    public static int color(Style style, int fallback) {
        if (style == null) return fallback;
        try {
            // Parses the hex after '#' and forces full alpha, so "#FF8800" yields 0xFFFF8800; any
            // parse failure returns fallback.
            return 0xFF000000 | Integer.parseInt(
                    style.color().substring(1), 16);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A missing key gives fallback. An explicit JSON null or a non-numeric value makes Gson throw,
     * which also yields fallback.
     */
    private static int integer(JsonObject value, String key, int fallback) {
        try {
            JsonElement element = value == null ? null : value.get(key);
            return element == null ? fallback : element.getAsInt();
        } catch (RuntimeException ignored) { return fallback; }
    }

    private static String string(JsonObject value, String key,
                                 String fallback) {
        try {
            JsonElement element = value == null ? null : value.get(key);
            return element == null ? fallback : element.getAsString();
        } catch (RuntimeException ignored) { return fallback; }
    }

    private static boolean bool(JsonObject value, String key) {
        try {
            JsonElement element = value == null ? null : value.get(key);
            return element != null && element.getAsBoolean();
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Accepts colors with or without '#' and upper-cases valid ones; every Style color passes
     * through here.
     */
    private static String normalizeColor(String value) {
        String clean = value == null ? "" : value.trim();
        if (!clean.startsWith("#")) clean = "#" + clean;
        return clean.matches("#[0-9a-fA-F]{6}")
                ? clean.toUpperCase(Locale.ROOT)
                : "#E0E0E0";
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
