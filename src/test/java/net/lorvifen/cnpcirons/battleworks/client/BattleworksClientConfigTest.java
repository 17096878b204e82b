/*
 * Tests that BattleworksClientConfig.apply checks a whole Draft before writing it to the given
 * path, and returns false on any out-of-range value or failed write. A refused apply leaves both
 * the file and the live settings as they were. On success, the saved JSON keeps the colours, the
 * style and the editor panel sizes, and the static getters and a fresh draft() return the new
 * values. Each case starts from valid() and writes inside its own temp directory.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BattleworksClientConfigTest {
    /**
     * A draft within every range; each refused case changes exactly one field of a fresh copy.
     */
    private static BattleworksClientConfig.Draft valid() {
        BattleworksClientConfig.Draft draft = BattleworksClientConfig.draft();
        draft.lockRange = 40;
        draft.lockConeDegrees = 45;
        draft.lockMarkerScale = 1.5;
        draft.lockMarkerStyle = "ring";
        // Given without alpha; the saved value is 0xFF3366FF.
        draft.lockMarkerColor = 0x3366FF;
        draft.trailPrimaryColor = 0x8011AA22;
        draft.trailSecondaryColor = 0x00FF7048;
        draft.trailDurationMs = 300;
        draft.trailWidth = 6;
        draft.disableVanillaMusic = true;
        return draft;
    }

    @Test
    void applyRefusesValuesOutOfRangeAndKeepsTheSettings(@TempDir Path dir) {
        Path file = dir.resolve("settings/battleworks_client.json");
        // Each consumer pushes one field out of range: range 65, a NaN cone, scale 0.4, an unknown
        // style, 59 ms and width 13.
        for (Consumer<BattleworksClientConfig.Draft> bad : List.<Consumer<BattleworksClientConfig.Draft>>of(
                d -> d.lockRange = 65, d -> d.lockConeDegrees = Double.NaN, d -> d.lockMarkerScale = 0.4,
                d -> d.lockMarkerStyle = "stars", d -> d.trailDurationMs = 59, d -> d.trailWidth = 13)) {
            BattleworksClientConfig.Draft draft = valid();
            bad.accept(draft);
            assertFalse(BattleworksClientConfig.apply(draft, file));
        }
        // No refused draft wrote the file.
        assertFalse(Files.exists(file));
        assertTrue(BattleworksClientConfig.apply(valid(), file));
        BattleworksClientConfig.Draft second = valid();
        second.lockRange = 20;
        // A file that cannot be written leaves the settings as they were.
        assertFalse(BattleworksClientConfig.apply(second, file.resolve("below_a_file.json")));
        // The live range is still 40, from the last successful apply.
        assertEquals(40, BattleworksClientConfig.lockRange());
    }

    @Test
    void applySavesTheDraftWithAnOpaqueMarker(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("settings/battleworks_client.json");
        // Set on the live config before apply, to show that the saved file carries the panel
        // sizes.
        BattleworksClientConfig.editorPanels().listWidth = 300;
        assertTrue(BattleworksClientConfig.apply(valid(), file));
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(0xFF3366FF, saved.get("lockMarkerColor").getAsInt());
        assertEquals(0x8011AA22, saved.get("trailPrimaryColor").getAsInt(), "trail colours keep their alpha");
        assertEquals(0x00FF7048, saved.get("trailSecondaryColor").getAsInt());
        assertEquals("ring", saved.get("lockMarkerStyle").getAsString());
        assertEquals(300, saved.getAsJsonObject("editorPanels").get("listWidth").getAsInt(), "the editor's panels are kept");
        assertTrue(BattleworksClientConfig.disableVanillaMusic());
        assertEquals(6, BattleworksClientConfig.draft().trailWidth);
        // No .tmp sibling is left beside the saved file.
        assertFalse(Files.exists(dir.resolve("settings/battleworks_client.json.tmp")));
    }
}
