/*
 * Describes a folder of server JSON files of one kind: either a file set walked to a depth, or one
 * fixed singleton file. The compact constructor cleans the kind, path and file name and clamps
 * depth to at least 1. The factories make file sets deletable and singletons not, and root
 * resolves the folder under an editor root.
 */
package net.lorvifen.cnpcirons.foundation.api;

import java.nio.file.Path;
import java.util.Locale;

public record ServerJsonDomain(
        String kind,
        String folder,
        int maxDepth,
        boolean recursive,
        String singletonFile,
        boolean deletable) {

    public ServerJsonDomain {
        kind = normalizeKind(kind);
        folder = cleanPath(folder);
        maxDepth = Math.max(1, maxDepth);
        singletonFile = singletonFile == null ? "" : singletonFile.trim().replace('\\', '/');
    }

    public static ServerJsonDomain jsonFiles(String kind, String folder, int maxDepth, boolean recursive) {
        return new ServerJsonDomain(kind, folder, maxDepth, recursive, "", true);
    }

    public static ServerJsonDomain singleton(String kind, String folder, String fileName) {
        return new ServerJsonDomain(kind, folder, 1, false, fileName, false);
    }

    public boolean hasSingletonFile() {
        return !singletonFile.isBlank();
    }

    public Path root(Path editorRoot) {
        Path root = editorRoot == null ? Path.of(".") : editorRoot;
        // A null editor root resolves against the current directory, and normalize collapses
        // segments, so "a/../b" becomes "b".
        return root.resolve(folder).normalize();
    }

    private static String normalizeKind(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) {
            throw new IllegalArgumentException("server JSON kind is blank");
        }
        return clean;
    }

    private static String cleanPath(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        // Leading and trailing slashes are stripped so the folder stays relative, e.g.
        // "/data/quests/" becomes "data/quests". A folder made only of slashes becomes empty, and
        // root then returns the editor root itself.
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        while (clean.endsWith("/")) {
            clean = clean.substring(0, clean.length() - 1);
        }
        return clean;
    }
}
