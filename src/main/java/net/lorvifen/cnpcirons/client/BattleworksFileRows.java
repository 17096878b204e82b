/*
 * Turns a flat list of items with slash paths into a folder view. browse picks the rows under one
 * folder, folding deeper entries into folder rows unless a search is active. crumbs splits a
 * folder into breadcrumb links, and draw paints row icons through a caller-supplied fill callback.
 */
package net.lorvifen.cnpcirons.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public final class BattleworksFileRows {

    public record Row<T>(String path, String label, T item) {}

    public record Crumb(String path, String label) {}

    /**
     * Returns folder rows first, then matching file rows, each group sorted by label; folder rows
     * carry a null item.
     */
    public static <T> List<Row<T>> browse(
            List<T> index,
            Function<T, String> pathOf,
            Function<T, String> indexedText,
            String folder,
            String query) {
        String prefix = folder.isEmpty() ? "" : folder + "/";
        String needle = query.trim().toLowerCase(Locale.ROOT);
        Map<String, Row<T>> folders = new LinkedHashMap<>();
        List<Row<T>> files = new ArrayList<>();
        for (T item : index) {
            // Backslashes become slashes so backslash-separated paths still match the slash-based
            // prefix.
            String path = pathOf.apply(item).replace('\\', '/');
            if (!path.startsWith(prefix)) {
                continue;
            }
            // Example: folder "a" and path "a/b/c.txt" give below "b/c.txt" and slash 1, so with
            // no query this becomes folder row "a/b" labelled "b"; slash 0 falls through as a
            // file.
            String below = path.substring(prefix.length());
            int slash = below.indexOf('/');
            // Without a search, nested entries collapse into their first-level folder.
            if (needle.isEmpty() && slash > 0) {
                String name = below.substring(0, slash);
                // putIfAbsent keeps one row per folder however many entries share it.
                folders.putIfAbsent(name, new Row<>(prefix + name, name, null));
                continue;
            }
            // The query matches either the relative path or the item's indexed text; an empty
            // needle matches everything.
            String haystack = (below + " " + indexedText.apply(item)).toLowerCase(Locale.ROOT);
            if (haystack.contains(needle)) {
                files.add(new Row<>(path, below, item));
            }
        }
        // Case-insensitive first, then natural order to break ties between labels that differ only
        // in case, so the order is stable.
        Comparator<Row<T>> order = Comparator.comparing(
                Row::label, String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder()));
        List<Row<T>> rows = new ArrayList<>(folders.values());
        rows.sort(order);
        files.sort(order);
        rows.addAll(files);
        return rows;
    }

    /**
     * Example: folder "a/b" gives ("", root), ("a", "a"), ("a/b", "b"); an empty folder yields
     * only the root crumb.
     */
    public static List<Crumb> crumbs(String folder, String rootLabel) {
        List<Crumb> crumbs = new ArrayList<>();
        crumbs.add(new Crumb("", rootLabel));
        if (!folder.isEmpty()) {
            String built = "";
            for (String name : folder.split("/")) {
                built = built.isEmpty() ? name : built + "/" + name;
                crumbs.add(new Crumb(built, name));
            }
        }
        return crumbs;
    }

    @FunctionalInterface
    public interface Fill {
        void rect(int x0, int y0, int x1, int y1, int col);
    }

    public static void draw(Fill fill, int left, int top, int right, boolean isFolder) {
        int frost = 0xFFF0CA77;
        if (isFolder) {
            fill.rect(left, top + 1, left + 6, top + 4, frost);
            fill.rect(left, top + 3, left + 13, top + 11, 0xFFBD8C42);
            fill.rect(left + 1, top + 4, left + 12, top + 10, frost);
            for (int i = 0; i < 5; i++) {
                // min(i, 4 - i) gives x offsets 0,1,2,1,0 over five rows, a one-pixel
                // right-pointing chevron.
                int chevron = right - 11 + Math.min(i, 4 - i);
                fill.rect(chevron, top + 3 + i, chevron + 1, top + 3 + i + 1, frost);
            }
            return;
        }
        fill.rect(left + 2, top, left + 11, top + 11, 0xFF8299AF);
        fill.rect(left + 3, top + 1, left + 10, top + 10, 0xFF1D242C);
        fill.rect(left + 4, top + 7, left + 9, top + 9, 0xFF9DCAC3);
    }
}
