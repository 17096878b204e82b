/*
 * Checks where combat JSON documents live and how they are cached. ServerJsonStorage saves, lists
 * and loads them in the patterns folder under the editor root, which is set through
 * LorvifenEditorPaths. NpcCombatDocuments works on a plain directory: it keeps parsed documents
 * until they are invalidated, raises a revision that bindings compare against, and gives migrated
 * or moved documents their file references. The server root is static state, so each test must
 * reset it.
 */
package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.lorvifen.cnpcirons.foundation.LorvifenEditorPaths;
import net.lorvifen.cnpcirons.foundation.ServerJsonStorage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NpcCombatDocumentsTest {
    @AfterEach
    void resetRoot() {
        // The root is process-wide static state; putting it back to null after each test keeps one
        // test's temporary directory from leaking into the next.
        LorvifenEditorPaths.setServerGameRoot(null);
    }

    /**
     * The smallest JSON accepted as a combat document: the battleworks schema and an id. JSON
     * without that schema is refused on load.
     */
    private static String document(String id) {
        return "{\"schema\":\"lorvifen.battleworks.v1\",\"id\":\"" + id + "\"}";
    }

    @Test
    void storageKeepsDocumentsUnderTheEditorRoot(@TempDir Path game) throws IOException {
        LorvifenEditorPaths.setServerGameRoot(game);
        Path patterns = game.resolve("config/lorvifen_rpg_maker/mobs/patterns");
        // The backslash path is stored with slashes and a ".json" suffix, so "bosses\\ember"
        // becomes bosses/ember.json.
        ServerJsonStorage.save("battlework", "bosses\\ember", document("ember"));
        // "battlework" and "mob_profile" share one folder: this file is listed under battlework,
        // and ember is loaded back as a mob_profile.
        ServerJsonStorage.save("mob_profile", "a/b/c.json", document("deep"));
        // These extra files must stay out of the listing: one nested a level deeper than
        // a/b/c.json, a non-JSON file, and a JSON file in animations.
        Files.createDirectories(patterns.resolve("a/b/c"));
        Files.writeString(patterns.resolve("a/b/c/too_deep.json"), document("x"));
        Files.writeString(patterns.resolve("notes.txt"), "text");
        Files.createDirectories(patterns.resolve("animations"));
        Files.writeString(patterns.resolve("animations/walk.json"), "{}");

        assertEquals(document("ember"), Files.readString(patterns.resolve("bosses/ember.json")));
        // The listing holds only the two saved documents, in sorted order.
        assertEquals(List.of("a/b/c.json", "bosses/ember.json"), ServerJsonStorage.list("battlework"));
        assertEquals(document("ember"), ServerJsonStorage.load("mob_profile", "bosses/ember.json"));
        // A path that climbs out with "../" is refused with an IOException, and the check below
        // confirms nothing was written outside.
        IOException escape = assertThrows(IOException.class, () -> ServerJsonStorage.save("battlework", "../escape.json", "{}"));
        assertEquals("Invalid combat JSON path: ../escape.json", escape.getMessage());
        // An unknown kind is an argument error, not an I/O error.
        assertThrows(IllegalArgumentException.class, () -> ServerJsonStorage.list("quest"));
        assertTrue(Files.notExists(game.resolve("config/lorvifen_rpg_maker/mobs/escape.json")));
    }

    @Test
    void loadKeepsOneDocumentUntilItsFileChanges(@TempDir Path root) throws IOException {
        NpcCombatDocuments files = new NpcCombatDocuments(root);
        String reference = files.save("ember", document("ember"));
        NpcCombatDocuments.Document first = files.load(reference);
        long revision = files.revision();
        // The binding records the revision it was made at; matches fails once invalidate has
        // raised the revision.
        NpcCombatDocuments.Binding binding = new NpcCombatDocuments.Binding(files, revision, reference, "ember", "true");

        // The file changes on disk, but load keeps returning the cached document until the
        // reference is invalidated.
        Files.writeString(root.resolve(reference), document("changed"));
        assertSame(first, files.load(reference), "read again only after an invalidate");
        files.invalidate(reference);
        assertTrue(files.revision() > revision);
        assertFalse(binding.matches(files, reference, "ember", "true"));
        NpcCombatDocuments.Document second = files.load(reference);
        assertNotSame(first, second);
        assertEquals("changed", second.id());
        // After clear, the same instance still comes back, because the file has not changed since
        // it was read.
        files.clear();
        assertSame(second, files.load(reference), "an unchanged file keeps its document");

        // Valid JSON without the combat schema is refused.
        Files.writeString(root.resolve("notes.json"), "{\"hello\":1}");
        IOException refused = assertThrows(IOException.class, () -> files.load("notes.json"));
        assertEquals("Not a combat JSON document: notes.json", refused.getMessage());
    }

    @Test
    void migrateNamesFilesByIdAndRecoversMovedOnes(@TempDir Path root) throws IOException {
        NpcCombatDocuments files = new NpcCombatDocuments(root);
        // The file is named after the document's id, "boss_b". Different contents under the same
        // name get the next free suffix, "_2". Identical contents reuse the first file.
        assertEquals("boss_b.json", files.migrate("Boss B", document("boss_b")));
        assertEquals("boss_b_2.json", files.migrate("Boss B", document("other")));
        assertEquals("boss_b.json", files.migrate("Boss B", document("boss_b")), "the same contents are reused");

        files.save("a/first.json", document("moved"));
        files.save("b/moved.json", document("moved"));
        // Both files hold id "moved"; the one whose file name matches the old reference's name,
        // moved.json, is chosen.
        assertEquals("b/moved.json", files.recoverMovedReference("old/moved.json", "moved"), "the same file name wins");
        // With empty JSON, migrate searches for the file holding the id and finds a/first.json.
        assertEquals("a/first.json", files.migrate("moved", ""), "without JSON the file holding the id is found");
        // No file holds id "nobody", so recovery fails with an IOException.
        assertThrows(IOException.class, () -> files.recoverMovedReference("x.json", "nobody"));
    }
}
