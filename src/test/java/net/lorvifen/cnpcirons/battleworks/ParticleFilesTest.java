/*
 * Checks how ParticleFiles turns a user reference into one canonical relative path, resolves it
 * under a root, and saves, loads and lists documents. The tests that save set the static server
 * game root through LorvifenEditorPaths, and each test clears it afterwards.
 */
package net.lorvifen.cnpcirons.battleworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.lorvifen.cnpcirons.foundation.LorvifenEditorPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParticleFilesTest {
    @AfterEach
    void resetRoot() {
        LorvifenEditorPaths.setServerGameRoot(null);
    }

    @Test
    void referenceGivesOneCanonicalFormAndRefusesTheRest() {
        // The reference is trimmed and lower-cased, its backslashes become slashes, and .json is
        // appended.
        assertEquals("fx/ring.json", ParticleFiles.reference(" Fx\\Ring "));
        assertEquals("a/b.json", ParticleFiles.reference("a/B.JSON"));
        // Refused: null or empty, parent or dot segments, absolute paths, empty or trailing
        // segments, hidden names, spaces, drive prefixes, nine segments and an overlong name.
        for (String bad : new String[] {null, "", "../x", "a/../b", "./a", "/abs", "a//b", "a/", ".hidden",
                "a b", "c:x", "1/2/3/4/5/6/7/8/9", "x".repeat(252)}) {
            assertThrows(IllegalArgumentException.class, () -> ParticleFiles.reference(bad), String.valueOf(bad));
        }
    }

    @Test
    void resolveRefusesLinksOnTheWay(@TempDir Path root) throws IOException {
        Files.createDirectories(root.resolve("real"));
        // Needs a filesystem that allows symbolic links.
        Files.createSymbolicLink(root.resolve("link"), root.resolve("real"));
        assertEquals(root.resolve("real/a.json"), ParticleFiles.resolve(root, "real/a.json"));
        // A link along the path gives an IOException, while escaping the root gives an
        // IllegalArgumentException.
        assertThrows(IOException.class, () -> ParticleFiles.resolve(root, "link/a.json"));
        assertThrows(IllegalArgumentException.class, () -> ParticleFiles.resolve(root, "real/../../a.json"));
    }

    @Test
    void saveLoadAndListUseTheReference(@TempDir Path game) throws IOException {
        LorvifenEditorPaths.setServerGameRoot(game);
        ParticleFiles.save("FX/Ring", ParticleDocument.example());
        // Upper.json is written directly rather than through reference, and it is left out of the
        // listing, which holds only fx/ring.json.
        Files.writeString(ParticleFiles.root().resolve("Upper.json"), "{}");

        // load is given a backslash variant of the reference. The expected text is the example
        // after one parse, which matches what save stored.
        assertEquals(ParticleDocument.parse(ParticleDocument.example().toJson()).toJson(),
                ParticleFiles.load("fx\\ring.json").toJson());
        assertEquals(List.of("fx/ring.json"), ParticleFiles.list());
        IOException missing = assertThrows(IOException.class, () -> ParticleFiles.load("missing"));
        // The error names the canonical file name.
        assertTrue(missing.getMessage().contains("missing.json"));
    }
}
