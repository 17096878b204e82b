/*
 * Stores captured pattern bundles as JSON files in a per-owner folder under the editor root, and
 * lists or loads them back. save builds the bundle through BattleworkPatternBundle.capture and
 * embedParticleFiles, checks the library and size limits, then writes under a random UUID name
 * through a temporary file. load accepts only UUID-shaped names and rejects oversized, malformed
 * or invalid content. list loads every file to summarise it and skips any that load refuses.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.io.IOException;
import java.util.UUID;

public final class BattleworkPatternLibrary {
    private BattleworkPatternLibrary() {
    }

    private static java.nio.file.Path root(UUID owner) {
        return net.lorvifen.cnpcirons.foundation.LorvifenEditorPaths.editorRoot().resolve("battleworks/pattern_library").resolve(owner.toString());
    }

    public static com.google.gson.JsonArray list(UUID owner) throws java.io.IOException {
        java.nio.file.Path root = root(owner);
        com.google.gson.JsonArray rows = new com.google.gson.JsonArray();
        // A folder that does not exist yet simply means an empty library.
        if (!java.nio.file.Files.isDirectory(root)) return rows;
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(root)) {
            // Files are sorted by path and unreadable ones are skipped, so at most 128 rows come back
            // from the first files that load.
            for (java.nio.file.Path path : files.filter(value -> value.getFileName().toString().endsWith(".json")).sorted().toList()) {
                if (rows.size() >= 128) break;
                try {
                    BattleworkDocument doc = load(owner, path.getFileName().toString());
                    com.google.gson.JsonObject row = new com.google.gson.JsonObject();
                    row.addProperty("id", path.getFileName().toString());
                    row.addProperty("name", doc.displayName);
                    row.addProperty("patterns", doc.patterns.size());
                    rows.add(row);
                } catch (IOException | IllegalArgumentException ignored) {
                }
            }
        }
        return rows;
    }

    public static String save(UUID owner, BattleworkDocument source, String pattern) throws java.io.IOException {
        BattleworkDocument bundle = BattleworkPatternBundle.capture(source, pattern);
        BattleworkPatternBundle.embedParticleFiles(bundle);
        // list counts only files that load successfully, so unreadable files take none of the 128
        // slots.
        if (list(owner).size() >= 128) throw new IllegalArgumentException("library_capacity");
        String json = bundle.toJson();
        // length() counts UTF-16 chars rather than bytes. load tolerates files up to 2 MiB.
        if (json.length() > 512 * 1024) throw new IllegalArgumentException("bundle_capacity");
        String name = java.util.UUID.randomUUID() + ".json";
        java.nio.file.Path file = ParticleFiles.resolve(root(owner), name);
        java.nio.file.Files.createDirectories(file.getParent());
        // The temporary file is created in the target directory so the move can be atomic.
        java.nio.file.Path temporary = java.nio.file.Files.createTempFile(file.getParent(), ".technique-", ".tmp");
        try {
            java.nio.file.Files.writeString(temporary, json, java.nio.charset.StandardCharsets.UTF_8);
            try {
                java.nio.file.Files.move(temporary, file, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException ignored) {
                // This fallback move is not atomic, and without REPLACE_EXISTING it fails if the
                // target exists.
                java.nio.file.Files.move(temporary, file);
            }
        } finally {
            // After a successful move the temporary file is gone and this does nothing. After a
            // failure it removes the leftover file.
            java.nio.file.Files.deleteIfExists(temporary);
        }
        return name;
    }

    public static BattleworkDocument load(UUID owner, String name) throws java.io.IOException {
        // Only lowercase hex digits and hyphens, 36 of them, are allowed before .json, so the name
        // cannot contain path separators or dots.
        if (name == null || !name.matches("[a-f0-9-]{36}\\.json")) throw new IllegalArgumentException("library_reference");
        java.nio.file.Path file = ParticleFiles.resolve(root(owner), name);
        if (java.nio.file.Files.size(file) > 2 * 1024 * 1024) throw new java.io.IOException("bundle_capacity");
        String json = java.nio.file.Files.readString(file, java.nio.charset.StandardCharsets.UTF_8);
        com.google.gson.JsonObject raw;
        try { raw = com.google.gson.JsonParser.parseString(json).getAsJsonObject(); }
        catch (RuntimeException invalid) { throw new java.io.IOException("invalid_bundle", invalid); }
        // The schema and patterns keys are checked on the raw object before fromJson runs.
        BattleworkDocument bundle;
        try {
            if (!raw.has("schema") || !"lorvifen.battleworks.v1".equals(raw.get("schema").getAsString()) || !raw.has("patterns")) throw new java.io.IOException("invalid_bundle");
            bundle = BattleworkDocument.fromJson(json);
            if (bundle.patterns.isEmpty() || bundle.validate().hasErrors()) throw new java.io.IOException("invalid_bundle");
        } catch (RuntimeException invalid) { throw new java.io.IOException("invalid_bundle", invalid); }
        return bundle;
    }
}
