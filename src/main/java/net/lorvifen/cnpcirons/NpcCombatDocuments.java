/*
 * The file store behind every Battleworks and mob profile JSON: the files under one folder
 * (config/lorvifen_rpg_maker/mobs/patterns), addressed by references relative to it such as
 * "samples/ashen_knight.json". reference() turns any given path into that form and refuses paths
 * that leave the folder. load() parses a file once and hands out the same Document object until
 * the file is invalidated and its text has changed, so callers can compare documents by identity.
 * Every write, invalidate and clear raises the revision, which Binding uses to tell whether a
 * cached resolution may still be trusted.
 */
package net.lorvifen.cnpcirons;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkFiles;

public final class NpcCombatDocuments {
    /**
     * Folder depth walked by list, the same depth the JSON domains register; builtin/legacy/x.json
     * is the deepest reference in use.
     */
    private static final int MAX_DEPTH = 3;
    private final Path root;
    /**
     * Parsed documents by reference. An entry stays after invalidation so that an unchanged file
     * resolves to the same object again; checked holds the references read since then.
     */
    private final Map<String, Document> documents = new HashMap<>();
    private final Set<String> checked = new HashSet<>();
    private long revision;

    NpcCombatDocuments(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public Path root() {
        return root;
    }

    public long revision() {
        return revision;
    }

    /**
     * Canonical reference for a path: separators become '/', renamed samples map to their new
     * name, and ".json" is appended when missing, so "samples\\boss" gives "samples/boss.json".
     * Blank, absolute and parent-escaping paths, and asset files, are refused.
     */
    public String reference(String path) throws IOException {
        String reference = BattleworkFiles.canonicalReference(path);
        if (!reference.isEmpty() && !reference.toLowerCase(Locale.ROOT).endsWith(".json")) {
            reference += ".json";
        }
        if (!BattleworkFiles.documentPath(reference)) {
            throw new IOException("Invalid combat JSON path: " + path);
        }
        return reference;
    }

    /** Every .json reference up to MAX_DEPTH folders deep, sorted; a missing folder lists none. */
    public List<String> list() throws IOException {
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> paths = Files.walk(root, MAX_DEPTH)) {
            return paths.filter(Files::isRegularFile)
                    .map(path -> root.relativize(path).toString().replace('\\', '/'))
                    .filter(path -> path.toLowerCase(Locale.ROOT).endsWith(".json")
                            && BattleworkFiles.documentPath(path))
                    .sorted()
                    .toList();
        }
    }

    public String raw(String path) throws IOException {
        return Files.readString(file(reference(path)), StandardCharsets.UTF_8);
    }

    /**
     * Throws when the file cannot be read or is not a Battleworks or mob profile document. A file
     * whose text is unchanged since it was last parsed returns the earlier Document.
     */
    public Document load(String path) throws IOException {
        String reference = reference(path);
        Document cached = documents.get(reference);
        if (cached != null && checked.contains(reference)) {
            return cached;
        }
        String json;
        try {
            json = raw(reference);
        } catch (IOException missing) {
            documents.remove(reference);
            throw missing;
        }
        if (!BattleworkFiles.documentJson(json)) {
            throw new IOException("Not a combat JSON document: " + reference);
        }
        if (cached == null || !cached.json.equals(json)) {
            cached = new Document(json, BattleworkDocument.fromJson(json));
            documents.put(reference, cached);
        }
        checked.add(reference);
        return cached;
    }

    /** Writes the text as given and returns the canonical reference it was stored under. */
    public String save(String path, String json) throws IOException {
        String reference = reference(path);
        Path file = file(reference);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json == null ? "" : json, StandardCharsets.UTF_8);
        invalidate(reference);
        return reference;
    }

    /**
     * Stores a document that has no file yet under a name made from its id, "boss_b" giving
     * boss_b.json. A file of that name with other contents is left alone and boss_b_2.json,
     * boss_b_3.json and so on are tried; one with the same contents is reused. Without JSON the
     * existing file holding that id is looked up instead.
     */
    public String migrate(String id, String json) throws IOException {
        if (json == null || json.isBlank()) {
            return recoverMovedReference("", id);
        }
        String base = (id == null ? "" : id.trim().toLowerCase(Locale.ROOT)).replaceAll("[^a-z0-9_.-]", "_");
        if (base.isBlank() || base.startsWith(".")) {
            base = "battlework" + base;
        }
        for (int suffix = 1; ; suffix++) {
            String reference = reference(suffix == 1 ? base : base + "_" + suffix);
            Path file = file(reference);
            if (!Files.exists(file)) {
                return save(reference, json);
            }
            if (Files.isRegularFile(file) && json.equals(Files.readString(file, StandardCharsets.UTF_8))) {
                return reference;
            }
        }
    }

    /**
     * Finds the file that now holds the document id after its bound file went missing. A match
     * with the same file name as the old reference wins; otherwise the first match in list order.
     */
    public String recoverMovedReference(String reference, String id) throws IOException {
        String wanted = id == null ? "" : id.trim();
        if (wanted.isEmpty()) {
            throw new IOException("Combat JSON has no id to recover it by");
        }
        String name = fileName(reference);
        String found = null;
        for (String candidate : list()) {
            if (candidate.equals(reference)) {
                continue;
            }
            try {
                if (!wanted.equals(load(candidate).id())) {
                    continue;
                }
            } catch (IOException | RuntimeException unreadable) {
                continue;
            }
            if (fileName(candidate).equals(name)) {
                return candidate;
            }
            if (found == null) {
                found = candidate;
            }
        }
        if (found == null) {
            throw new IOException("No combat JSON with id " + wanted);
        }
        return found;
    }

    /** Writes a bundled file only when none exists under that reference yet. */
    public boolean installIfMissing(String path, String json) throws IOException {
        String reference = reference(path);
        if (Files.exists(file(reference))) {
            return false;
        }
        save(reference, json);
        return true;
    }

    /**
     * Replaces a stored copy only when its bytes hash to the SHA-256 of a known earlier bundled
     * version, so a file the user edited is never overwritten.
     */
    public boolean upgradeBundled(String path, String previousSha256, String json) throws IOException {
        String reference = reference(path);
        Path file = file(reference);
        if (!Files.isRegularFile(file) || !sha256(Files.readAllBytes(file)).equalsIgnoreCase(previousSha256)) {
            return false;
        }
        save(reference, json);
        return true;
    }

    /** Makes the next load read the file again; an invalid path is dropped as given. */
    public void invalidate(String path) {
        String reference;
        try {
            reference = reference(path);
        } catch (IOException invalid) {
            reference = BattleworkFiles.canonicalReference(path);
        }
        checked.remove(reference);
        revision++;
    }

    /** Makes every next load read its file again. */
    public void clear() {
        checked.clear();
        revision++;
    }

    private Path file(String reference) {
        return root.resolve(reference);
    }

    private static String fileName(String reference) {
        String clean = reference == null ? "" : reference;
        return clean.substring(clean.lastIndexOf('/') + 1);
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /** One parsed file; battlework is shared, so callers copy it before changing anything. */
    public static final class Document {
        public final String json;
        public final BattleworkDocument battlework;

        Document(String json, BattleworkDocument battlework) {
            this.json = json;
            this.battlework = battlework;
        }

        public String id() {
            return battlework.id;
        }
    }

    /**
     * What a cached resolution was based on: the store object, its revision at the time, and the
     * NPC's reference, id and enabled keys. It matches only while all of them are unchanged.
     */
    public record Binding(NpcCombatDocuments files, long revision, String reference, String id, String enabled) {
        public boolean matches(NpcCombatDocuments currentFiles, String currentReference,
                String currentId, String currentEnabled) {
            return files == currentFiles && revision == currentFiles.revision()
                    && reference.equals(currentReference) && id.equals(currentId)
                    && enabled.equals(currentEnabled);
        }
    }
}
