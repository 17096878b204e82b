/*
 * Filters a list by case-insensitive substring search, slices the matches into one scrolled page
 * of rows and draws those rows inside a flyout layout from EditorFlyoutUi. It also provides path
 * helpers that label, sanitise and type-check JSON files. A frame typically calls layout, then
 * view with the current query, selection and scroll, then drawShell, then row and drawRow for each
 * visible entry. The scrollbar helpers all use visibleRows(layout), so scroll math agrees with the
 * rows painted. Selection is kept as a source index, so it survives query changes; callers own the
 * query, selection and scroll.
 */
package net.lorvifen.cnpcirons.foundation.api.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Shared search, pagination, and rendering rules for editor JSON viewers.
 */
public final class EditorJsonViewer {
    /**
     * Vertical pitch between rows; the painted card is ROW_BOTTOM_GAP shorter, which leaves a
     * visible gap between rows.
     */
    public static final int ROW_HEIGHT = 22;

    private static final int ROW_LEFT_INSET = 6;
    private static final int ROW_TOP_INSET = 4;
    private static final int ROW_RIGHT_INSET = 12;
    private static final int ROW_BOTTOM_GAP = 4;

    /**
     * Keeps a match's position in the unfiltered source, so a click on a filtered row maps back to
     * the original item.
     */
    public record IndexedEntry<T>(int sourceIndex, T value) {}

    /**
     * matches holds every hit and visibleEntries only the current page; selectedSourceIndex is -1
     * when nothing matches.
     */
    public record View<T>(
            List<IndexedEntry<T>> matches,
            List<IndexedEntry<T>> visibleEntries,
            int selectedSourceIndex,
            int scroll,
            int visibleRows) {
        public int total() {
            return matches.size();
        }
    }

    public record RowRect(int x, int y, int width, int height) {
        /**
         * Edges are inclusive, so a point on the right or bottom border counts as inside.
         */
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width
                    && mouseY >= y && mouseY <= y + height;
        }
    }

    private EditorJsonViewer() {}

    public static EditorFlyoutUi.LoadLayout layout(int editorWidth, int editorHeight) {
        return EditorFlyoutUi.jsonLoadLayout(editorWidth, editorHeight);
    }

    public static void drawShell(
            GuiGraphicsExtractor graphics,
            EditorFlyoutUi.LoadLayout layout) {
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        EditorFlyoutUi.drawInnerPanel(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
    }

    public static RowRect row(EditorFlyoutUi.LoadLayout layout, int visibleRow) {
        final int x = layout.listX() + ROW_LEFT_INSET;
        // A negative row index is treated as row 0. With listX 100, listY 50 and row 2 this gives
        // x 106 and y 50 + 4 + 44 = 98; the height is always 18.
        final int y = layout.listY() + ROW_TOP_INSET
                + Math.max(0, visibleRow) * ROW_HEIGHT;
        final int width = Math.max(
                24,
                layout.listWidth() - ROW_LEFT_INSET - ROW_RIGHT_INSET);
        final int height = Math.max(
                16,
                ROW_HEIGHT - ROW_BOTTOM_GAP);
        return new RowRect(x, y, width, height);
    }

    public static void drawRow(
            GuiGraphicsExtractor graphics,
            RowRect row,
            boolean selected,
            boolean hovered) {
        // Selection takes precedence over hover for both colours; these colours are used only when
        // the skin renderer draws nothing.
        final int fill = selected
                ? 0xEE233D63
                : hovered ? 0xFF2C3440 : 0xCC20252D;
        final int border = selected
                ? 0xFF9DC5FF
                : hovered ? 0xFF7FAEFF : 0xFF3A3F4A;
        if (!DrmUiSkinRenderer.drawClientListCard(
                graphics,
                row.x(),
                row.y(),
                row.width(),
                row.height(),
                selected,
                hovered)) {
            graphics.fill(
                    row.x(),
                    row.y(),
                    row.x() + row.width(),
                    row.y() + row.height(),
                    fill);
            graphics.outline(row.x(), row.y(), row.width(), row.height(), border);
        }
    }

    public static int visibleRows(EditorFlyoutUi.LoadLayout layout) {
        // A list height of 200 gives (200 - 4 - 4) / 22 = 8 rows; the minimum of 1 keeps at least
        // one row visible in a very short list.
        return Math.max(
                1,
                (layout.listHeight() - ROW_TOP_INSET
                        - ROW_BOTTOM_GAP) / ROW_HEIGHT);
    }

    public static void drawScrollbar(
            GuiGraphicsExtractor graphics,
            EditorFlyoutUi.LoadLayout layout,
            int total,
            int scroll,
            boolean dragging) {
        EditorFlyoutUi.drawLoadScrollbar(
                graphics,
                layout,
                total,
                visibleRows(layout),
                scroll,
                dragging);
    }

    public static EditorFlyoutUi.Scrollbar scrollbar(
            EditorFlyoutUi.LoadLayout layout,
            int total,
            int scroll) {
        return EditorFlyoutUi.loadScrollbar(
                layout,
                total,
                visibleRows(layout),
                scroll);
    }

    public static int scrollFromMouse(
            EditorFlyoutUi.LoadLayout layout,
            int total,
            double mouseY,
            int grabOffset) {
        return EditorFlyoutUi.loadScrollFromMouse(
                layout,
                total,
                visibleRows(layout),
                mouseY,
                grabOffset);
    }

    public static boolean contains(
            EditorFlyoutUi.LoadLayout layout,
            double mouseX,
            double mouseY) {
        // Hit-tests the whole flyout panel, not just the list area, with inclusive edges.
        return mouseX >= layout.x()
                && mouseX <= layout.x() + layout.width()
                && mouseY >= layout.y()
                && mouseY <= layout.y() + layout.height();
    }

    public static String normalizeSearch(String value) {
        // Locale.ROOT makes the lowercasing independent of the default locale, so search results
        // do not change with the user's language settings.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    public static <T> View<T> view(
            List<T> source,
            String query,
            Function<T, String> searchableText,
            int selectedSourceIndex,
            int requestedScroll,
            EditorFlyoutUi.LoadLayout layout) {
        final List<T> safeSource = source == null ? List.of() : source;
        // With no text function each item is searched by String.valueOf, so a null item is matched
        // as "null".
        final Function<T, String> safeText = searchableText == null
                ? value -> String.valueOf(value)
                : searchableText;
        final String normalizedQuery = normalizeSearch(query);
        final List<IndexedEntry<T>> matches = new ArrayList<>();
        for (int i = 0; i < safeSource.size(); i++) {
            final T value = safeSource.get(i);
            final String text = safeText.apply(value);
            final String normalizedText = text == null
                    ? ""
                    : text.toLowerCase(Locale.ROOT);
            // A blank query matches every item; otherwise the lowercased item text must contain
            // the trimmed, lowercased query.
            if (normalizedQuery.isBlank()
                    || normalizedText.contains(normalizedQuery)) {
                matches.add(new IndexedEntry<>(i, value));
            }
        }

        int selected = selectedSourceIndex;
        boolean selectedVisible = false;
        for (IndexedEntry<T> entry : matches) {
            if (entry.sourceIndex() == selected) {
                selectedVisible = true;
                break;
            }
        }
        // A selection filtered out by the query moves to the first match, or to -1 when there are
        // no matches.
        if (!selectedVisible) {
            selected = matches.isEmpty() ? -1 : matches.get(0).sourceIndex();
        }

        final int visibleRows = visibleRows(layout);
        // With 20 matches and 8 visible rows, scroll is capped at 12, so a request of 15 becomes
        // 12; with fewer matches than rows it is always 0.
        final int scroll = clamp(
                requestedScroll,
                0,
                Math.max(0, matches.size() - visibleRows));
        final int end = Math.min(matches.size(), scroll + visibleRows);
        // The page is copied, so the returned View is a fixed snapshot that does not depend on the
        // working list.
        final List<IndexedEntry<T>> visible = matches.isEmpty()
                ? List.of()
                : List.copyOf(matches.subList(scroll, end));
        return new View<>(
                List.copyOf(matches),
                visible,
                selected,
                scroll,
                visibleRows);
    }

    public static String pathSearchText(Path path) {
        if (path == null) {
            return "";
        }
        // Puts the bare file name before the full path with forward slashes, so a query hits
        // either; a\b\c.json becomes "c.json a/b/c.json".
        final String value = path.toString().replace('\\', '/');
        final Path name = path.getFileName();
        return name == null ? value : name + " " + value;
    }

    public static String relativeLabel(Path root, Path path) {
        if (path == null) {
            return "";
        }
        if (root != null) {
            try {
                final Path normalizedRoot = root.toAbsolutePath().normalize();
                final Path normalizedPath = path.toAbsolutePath().normalize();
                // Only paths inside the root are shown relative to it; anything else, or a runtime
                // failure while resolving the paths, falls back to the full path.
                if (normalizedPath.startsWith(normalizedRoot)) {
                    return normalizedRoot.relativize(normalizedPath)
                            .toString()
                            .replace('\\', '/');
                }
            } catch (RuntimeException ignored) {
                // Fall back to the raw path label.
            }
        }
        return path.toString().replace('\\', '/');
    }

    public static String normalizeRelativeJsonPath(String raw, String fallback) {
        final String safeFallback = fallback == null || fallback.isBlank()
                ? "default.json"
                : fallback.trim();
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        // Absolute paths and drive-letter paths such as "C:x" are replaced by the fallback, so the
        // result always stays relative.
        if (value.isBlank()
                || value.startsWith("/")
                || value.matches("^[A-Za-z]:.*")) {
            value = safeFallback;
        }
        final List<String> parts = new ArrayList<>();
        for (String part : value.split("/")) {
            if (part.isBlank() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                // Any ".." part discards the input and normalises the fallback instead. That
                // second call uses "default.json" as its own fallback, so the recursion ends by
                // the third call at most.
                return normalizeRelativeJsonPath(safeFallback, "default.json");
            }
            // Characters outside letters, digits, '_', '.' and '-' become '_', and runs of dots
            // collapse to one, so "My File!.txt" becomes "My_File_.txt".
            String clean = part.replaceAll("[^a-zA-Z0-9_.-]", "_");
            while (clean.contains("..")) {
                clean = clean.replace("..", ".");
            }
            if (!clean.isBlank()) {
                parts.add(clean);
            }
        }
        String normalized = String.join("/", parts);
        if (normalized.isBlank()) {
            // When every part was dropped, as for "./", the fallback text is used with only its
            // backslashes turned into slashes.
            normalized = safeFallback.replace('\\', '/');
        }
        // The check ignores case, so "A.JSON" is kept as it is, while "My_File_.txt" becomes
        // "My_File_.txt.json".
        if (!normalized.toLowerCase(Locale.ROOT).endsWith(".json")) {
            normalized += ".json";
        }
        return normalized;
    }

    public static String fileName(String relativePath) {
        final String value = relativePath == null
                ? ""
                : relativePath.replace('\\', '/');
        final int slash = value.lastIndexOf('/');
        return slash >= 0 ? value.substring(slash + 1) : value;
    }

    public static boolean matchesGuiType(Path path, String expectedType) {
        if (path == null || expectedType == null || expectedType.isBlank()) {
            return true;
        }
        // A missing path or a path that is not a regular file counts as a match; only a file that
        // is present but unreadable or malformed is rejected.
        if (!Files.isRegularFile(path)) {
            return true;
        }
        try {
            return matchesGuiTypeJson(
                    Files.readString(path, StandardCharsets.UTF_8),
                    expectedType);
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    public static boolean matchesGuiTypeJson(String json, String expectedType) {
        final String expected = expectedType == null
                ? ""
                : expectedType.trim().toLowerCase(Locale.ROOT);
        if (expected.isBlank()) {
            return true;
        }
        try {
            final JsonElement element = JsonParser.parseString(
                    json == null ? "" : json);
            // Content that is not a JSON object is rejected, but a missing, non-primitive or blank
            // guiType is accepted, so untyped files pass the filter.
            if (element == null || !element.isJsonObject()) {
                return false;
            }
            final JsonObject root = element.getAsJsonObject();
            final JsonElement typeElement = root.get("guiType");
            if (typeElement == null || !typeElement.isJsonPrimitive()) {
                return true;
            }
            final String actual = typeElement.getAsString();
            // The comparison trims and lowercases both sides, so " Shop " matches an expected type
            // of "shop".
            return actual == null
                    || actual.isBlank()
                    || expected.equals(actual.trim().toLowerCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
