/*
 * Checks the static helpers that decide which relative paths and JSON texts count as battle
 * documents, that filter a listing through a caller-supplied reader, and that migrate documents
 * and settings out of older folder layouts. Each migration test builds a small tree in a fresh
 * @TempDir, runs one migrate call and then checks where each file ended up, so no state passes
 * between tests.
 */
package net.lorvifen.cnpcirons.battleworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BattleworkFilesTest {
    /**
     * The smallest text that documentJson accepts by its schema; it also serves as file content
     * wherever a real document is needed.
     */
    private static final String DOCUMENT = "{\"schema\":\"lorvifen.battleworks.v1\"}";

    @Test
    void documentPathRefusesEscapesAndAssetFolders() {
        assertTrue(BattleworkFiles.documentPath("bosses/ember.json"));
        // Surrounding spaces and backslash separators are still accepted.
        assertTrue(BattleworkFiles.documentPath(" bosses\\ember.json "));
        // Each entry breaks a different rule: null or empty, absolute or drive-prefixed, a parent
        // or dot segment, an empty segment, an asset folder, or an asset suffix.
        for (String bad : new String[] {null, "", "/abs.json", "c:/x.json", "a/../b.json", "a//b.json", "./a.json",
                "animations/a.json", "geometry/g.json", "textures/t.json", "x/y.animation.json", "x/y.geo.json"}) {
            // String.valueOf names the failing entry in the message and prints null as "null".
            assertFalse(BattleworkFiles.documentPath(bad), String.valueOf(bad));
        }
    }

    @Test
    void documentJsonKnowsBothSchemasAndProfiles() {
        assertTrue(BattleworkFiles.documentJson(DOCUMENT));
        assertTrue(BattleworkFiles.documentJson("{\"schema\":\"drm.mob_profile.v1\"}"));
        // An object with profileId and no schema still counts as a document.
        assertTrue(BattleworkFiles.documentJson("{\"profileId\":\"x\"}"));
        assertFalse(BattleworkFiles.documentJson("{\"schema\":\"other\"}"));
        // A top-level array and malformed text both give false rather than throwing.
        assertFalse(BattleworkFiles.documentJson("[1,2]"));
        assertFalse(BattleworkFiles.documentJson("{broken"));
    }

    @Test
    void filterDocumentsKeepsReadableDocumentsOnly() {
        // Three ways to fail and one pass: b.json is not a document, ../c.json holds a document
        // under a refused path, and missing.json is absent from the map.
        Map<String, String> files = Map.of("a.json", DOCUMENT, "b.json", "{}", "../c.json", DOCUMENT);
        // The reader throws IOException for unknown paths, so filterDocuments must drop a path
        // whose read fails instead of passing the error on.
        List<String> kept = BattleworkFiles.filterDocuments(List.of("a.json", "b.json", "../c.json", "missing.json"), path -> {
            String json = files.get(path);
            if (json == null) throw new IOException("missing");
            return json;
        });
        assertEquals(List.of("a.json"), kept);
        // A null listing gives an empty list.
        assertTrue(BattleworkFiles.filterDocuments(null, path -> DOCUMENT).isEmpty());
    }

    @Test
    void migrationMovesOldDocumentsAndKeepsABackup(@TempDir Path root) throws IOException {
        // Setup: a document one folder deep under mobs, a non-document beside it, and a document
        // in the older battleworks folder.
        Files.createDirectories(root.resolve("mobs/bosses"));
        Files.writeString(root.resolve("mobs/bosses/ember.json"), DOCUMENT);
        Files.writeString(root.resolve("mobs/notes.json"), "{}");
        Files.createDirectories(root.resolve("battleworks"));
        Files.writeString(root.resolve("battleworks/old.json"), DOCUMENT);

        BattleworkFiles.migrateDocuments(root);

        // The path below mobs is kept under mobs/patterns.
        assertEquals(DOCUMENT, Files.readString(root.resolve("mobs/patterns/bosses/ember.json")));
        assertFalse(Files.exists(root.resolve("mobs/bosses/ember.json")));
        // The backup mirrors the same relative path.
        assertTrue(Files.exists(root.resolve("backups/battleworks-mobs-patterns-v1/bosses/ember.json")));
        assertTrue(Files.exists(root.resolve("mobs/notes.json")), "a non-document stays where it was");
        assertEquals(DOCUMENT, Files.readString(root.resolve("mobs/patterns/old.json")));
        assertTrue(Files.exists(root.resolve("battleworks/old.json")), "the older folders are copied, not moved");
    }

    @Test
    void migrationRefusesToOverwriteADifferentDocument(@TempDir Path root) throws IOException {
        Files.createDirectories(root.resolve("mobs/patterns"));
        Files.writeString(root.resolve("mobs/a.json"), DOCUMENT);
        // The target already exists and differs from the source only by its id field.
        Files.writeString(root.resolve("mobs/patterns/a.json"), "{\"schema\":\"lorvifen.battleworks.v1\",\"id\":2}");

        // Migration throws instead of overwriting, the message names the file, and the source
        // stays where it was.
        IOException error = assertThrows(IOException.class, () -> BattleworkFiles.migrateDocuments(root));
        assertTrue(error.getMessage().contains("a.json"));
        assertTrue(Files.exists(root.resolve("mobs/a.json")));
    }

    @Test
    void settingsMigrationCopiesOnlyMissingFiles(@TempDir Path config) throws IOException {
        // Setup: an old client settings file with no new copy, and old global rules whose new copy
        // already exists with other content.
        Files.createDirectories(config.resolve("lorvifen_battleworks"));
        Files.writeString(config.resolve("lorvifen_battleworks/client.json"), "{\"old\":true}");
        Files.writeString(config.resolve("drm_addon_mob_editor_global_rules.json"), "{\"rules\":1}");
        Files.createDirectories(BattleworkFiles.globalRules(config).getParent());
        Files.writeString(BattleworkFiles.globalRules(config), "{\"rules\":2}");

        BattleworkFiles.migrateSettings(config);

        // Copied, because the new client settings file was missing.
        assertEquals("{\"old\":true}", Files.readString(BattleworkFiles.clientSettings(config)));
        // The existing new file wins over the old one.
        assertEquals("{\"rules\":2}", Files.readString(BattleworkFiles.globalRules(config)));
        assertEquals("ember.json", BattleworkFiles.canonicalReference(" ember.json "));
    }
}
