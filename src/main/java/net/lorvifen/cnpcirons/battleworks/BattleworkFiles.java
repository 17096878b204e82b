/*
 * Finds battlework settings and pattern documents under a config or editor root, and moves older
 * files into the current layout. Copies go through copyMissing, so an existing target is never
 * replaced. migrateDocuments first moves recognized JSON out of mobs into mobs/patterns, with
 * backups, conflict detection and link checks. It then copies from two older folders. A file
 * qualifies only when documentPath accepts its relative path and documentJson recognizes its
 * content. canonicalReference maps that path through a bundled rename table to pick the target
 * name.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;

public final class BattleworkFiles {
    public static final String DOCUMENT_FOLDER = "mobs/patterns";
    /**
     * Loaded once when the class initializes. A missing resource leaves the table empty, so every
     * path maps to itself; a read error surfaces as UncheckedIOException.
     */
    private static final Properties SAMPLE_RENAMES = sampleRenames();

    private static Properties sampleRenames() {
        Properties names = new Properties();
        try (InputStream input = BattleworkFiles.class.getResourceAsStream(
                "/defaults/lorvifen_battleworks/training/sample-renames.properties")) {
            if (input != null) names.load(input);
            return names;
        } catch (IOException error) { throw new UncheckedIOException(error); }
    }

    public static String canonicalReference(String path) {
        // Null becomes empty and backslashes become slashes before the lookup, so "a\b.json" is
        // looked up as "a/b.json"; a path with no entry is returned as cleaned.
        String clean = path == null ? "" : path.trim().replace('\\', '/');
        return SAMPLE_RENAMES.getProperty(clean, clean);
    }

    private BattleworkFiles() {}

    public static Path clientSettings(Path config) {
        return settings(config).resolve("battleworks_client.json");
    }

    public static Path globalRules(Path config) {
        return settings(config).resolve("battleworks_global_rules.json");
    }

    public static Path legacyLayout(Path config) {
        return settings(config).resolve("battleworks_hitbox_workspace.json");
    }

    private static Path settings(Path config) {
        return config.resolve("lorvifen_rpg_maker").resolve("settings").normalize();
    }

    public static void migrateSettings(Path config) throws IOException {
        // Each old settings file is copied only if it exists and its new location is still empty;
        // the old files are left where they are.
        copyMissing(config.resolve("lorvifen_battleworks/client.json"), clientSettings(config));
        copyMissing(config.resolve("drm_addon_mob_editor_global_rules.json"),
                globalRules(config));
        copyMissing(config.resolve(
                        "lorvifen_rpg_maker/drm_addon_mob_editor/hitbox_workspace_layout.json"),
                legacyLayout(config));
    }

    public static void migrateDocuments(Path editorRoot) throws IOException {
        // The mob folder is handled first, and a conflict there throws before the legacy folders
        // are read.
        migrateMobFolder(editorRoot.toAbsolutePath().normalize());
        for (String oldFolder : new String[] {"battleworks", "mob_profiles"}) {
            Path sourceRoot = editorRoot.resolve(oldFolder);
            if (!Files.isDirectory(sourceRoot, LinkOption.NOFOLLOW_LINKS)) continue;
            // Depth 3 limits the walk to files at most three levels below each legacy folder.
            try (Stream<Path> paths = Files.walk(sourceRoot, 3)) {
                for (Path source : paths.filter(p ->
                        Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).toList()) {
                    String relative = sourceRoot.relativize(source).toString().replace('\\', '/');
                    if (!documentPath(relative) || !relative.toLowerCase(Locale.ROOT)
                            .endsWith(".json") || Files.size(source) > 2L * 1024L * 1024L) continue;
                    if (!documentJson(Files.readString(source, StandardCharsets.UTF_8))) continue;
                    copyMissing(source, editorRoot.resolve(DOCUMENT_FOLDER)
                            .resolve(canonicalReference(relative)));
                }
            }
        }
    }

    private static void migrateMobFolder(Path editorRoot) throws IOException {
        Path sourceRoot = editorRoot.resolve("mobs");
        Path targetRoot = editorRoot.resolve("mobs/patterns");
        if (!Files.isDirectory(sourceRoot, LinkOption.NOFOLLOW_LINKS)) return;
        List<String> conflicts = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(sourceRoot, 4)) {
            for (Path source : paths.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).toList()) {
                // The walk of mobs also visits mobs/patterns, and skipping it keeps migrated
                // documents from being processed again.
                if (source.startsWith(targetRoot)) continue;
                String relative = sourceRoot.relativize(source).toString().replace('\\', '/');
                if (!documentPath(relative) || !relative.endsWith(".json")
                        || Files.size(source) > 2L * 1024L * 1024L
                        || !documentJson(Files.readString(source, StandardCharsets.UTF_8))) continue;
                Path target = targetRoot.resolve(canonicalReference(relative)).normalize();
                Path backup = editorRoot.resolve("backups/battleworks-mobs-patterns-v1")
                        .resolve(relative).normalize();
                // Both resolved paths are normalized and must stay under their roots, because a
                // renamed reference could otherwise point outside them; any escape aborts the
                // migration.
                if (!target.startsWith(targetRoot)
                        || !backup.startsWith(editorRoot.resolve("backups"))) {
                    throw new IOException("Invalid combat migration path");
                }
                rejectLinks(editorRoot, target);
                rejectLinks(editorRoot, backup);
                // A differing file at either the target or the backup counts as a conflict: the
                // source stays in mobs and is reported later. Identical files (mismatch -1) go
                // ahead.
                if (Files.exists(target) && Files.mismatch(source, target) != -1L
                        || Files.exists(backup) && Files.mismatch(source, backup) != -1L) {
                    conflicts.add(relative);
                    continue;
                }
                // The backup is written before the source is removed, so a copy survives either
                // way.
                copyMissing(source, backup);
                Files.createDirectories(target.getParent());
                // An existing target here is byte-identical, so the source is simply deleted
                // instead of moved.
                if (Files.exists(target)) {
                    Files.delete(source);
                } else {
                    Files.move(source, target);
                }
            }
        }
        // The throw comes only after the whole walk, so files without conflicts are still
        // migrated.
        if (!conflicts.isEmpty()) {
            throw new IOException("Conflicting combat files preserved in mobs: " + String.join(", ", conflicts));
        }
    }

    private static void rejectLinks(Path root, Path target) throws IOException {
        // Steps segment by segment from root to target and fails on any symbolic link, including
        // the final segment; target must lie under root.
        Path current = root;
        for (Path part : root.relativize(target)) {
            current = current.resolve(part);
            if (Files.isSymbolicLink(current)) {
                throw new IOException("Combat migration path contains a symbolic link");
            }
        }
    }

    private static void copyMissing(Path source, Path target) throws IOException {
        // Does nothing when the source is missing, is not a regular file, or is a link, or when
        // the target already exists.
        if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) || Files.exists(target)) return;
        Files.createDirectories(target.getParent());
        Files.copy(source, target);
    }

    public static boolean documentPath(String value) {
        String path = value == null ? "" : value.trim().replace('\\', '/')
                .toLowerCase(Locale.ROOT);
        // Matching ignores case. Examples: "boss/a.json" passes, while "/a.json", "c:a.json" and
        // "geometry/x.json" fail.
        if (path.isEmpty() || path.startsWith("/") || path.contains(":")) return false;
        // The -1 limit keeps trailing empty segments, so "a/" and "a//b" are rejected.
        for (String part : path.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
        }
        // Only the first segment is compared with the asset folder names, so
        // "boss/textures/x.json" still passes.
        String folder = path.split("/", 2)[0];
        return !folder.equals("animations") && !folder.equals("geometry")
                && !folder.equals("textures") && !path.endsWith(".animation.json")
                && !path.endsWith(".geo.json");
    }

    public static boolean documentJson(String json) {
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) return false;
            JsonObject object = root.getAsJsonObject();
            // A missing schema counts as empty, so only a profileId field can still qualify the
            // object. Parse errors and other runtime failures return false.
            String schema = object.has("schema") ? object.get("schema").getAsString() : "";
            return "lorvifen.battleworks.v1".equals(schema)
                    || "drm.mob_profile.v1".equals(schema) || object.has("profileId");
        } catch (RuntimeException error) { return false; }
    }

    public static List<String> filterDocuments(List<String> entries, JsonReader reader) {
        List<String> documents = new ArrayList<>();
        // Entries are kept in input order, and a null list or reader yields an empty list.
        if (entries == null || reader == null) return documents;
        for (String path : entries) {
            if (!documentPath(path)) continue;
            try {
                // An entry whose read throws is dropped instead of failing the whole filter.
                if (documentJson(reader.read(path))) documents.add(path);
            } catch (IOException | RuntimeException ignored) {}
        }
        return documents;
    }

    @FunctionalInterface
    public interface JsonReader {
        String read(String path) throws IOException;
    }
}
