/*
 * Tests how BattleworkMobPreset and BattleworkMobSettings turn form fields into normalised values
 * or throw an IllegalArgumentException carrying the message the form shows. It also checks that
 * json() and read() round-trip both types, and that patrol points survive their text form.
 */
package net.lorvifen.cnpcirons.battleworks.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The rules the Mob Presets form rests on: its fields become a preset and settings, or the error it shows. */
class BattleworkMobPresetTest {
    /**
     * Runs the form, requires an IllegalArgumentException and returns its message for comparison.
     */
    private static String refused(Runnable form) {
        return assertThrows(IllegalArgumentException.class, form::run).getMessage();
    }

    @Test
    void formFieldsBecomeANormalisedPresetOrItsError() {
        // " wolf " is trimmed and namespaced, the blank name falls back to the id, the empty model
        // becomes "builtin", and the bare loot table gets the "minecraft:" namespace.
        BattleworkMobPreset preset = new BattleworkMobPreset(" wolf ", " ", "", "boss.json",
                BattleworkMobPreset.EntityKind.BATTLEWORKS, "chests/x", BattleworkMobSettings.DEFAULT);
        assertEquals("lorvifen_battleworks:wolf", preset.id());
        assertEquals("lorvifen_battleworks:wolf", preset.name());
        assertEquals("builtin", preset.model());
        assertEquals("minecraft:chests/x", preset.lootTable());
        // Stored without the default settings, and read back as the same preset.
        assertFalse(preset.json().has("settings"));
        assertEquals(preset, BattleworkMobPreset.read(preset.json()));
        // The error quotes the id after namespacing.
        assertEquals("Invalid mob preset ID: lorvifen_battleworks:Bad Id!",
                refused(() -> new BattleworkMobPreset("Bad Id!", "Guard", "", "boss.json")));
        assertEquals("Choose a battle pattern.", refused(() -> new BattleworkMobPreset("wolf", "Guard", "", " ")));
        assertEquals("Invalid loot table ID: minecraft:Bad Loot", refused(() -> new BattleworkMobPreset("wolf", "Guard", "", "boss.json",
                BattleworkMobPreset.EntityKind.BATTLEWORKS, "Bad Loot")));
        // A newline in the name is refused with the generic field message.
        assertEquals("Invalid mob preset field.", refused(() -> new BattleworkMobPreset("wolf", "Gu\nard", "", "boss.json")));
    }

    @Test
    void settingsTextRoundTripsAndOutOfRangeValuesAreRefused() {
        // Spaces are trimmed, and the empty entry after the trailing semicolon is ignored.
        List<BattleworkMobSettings.Point> points = BattleworkMobSettings.points(" 4,0; 0, -4.5 ;");
        assertEquals(List.of(new BattleworkMobSettings.Point(4, 0), new BattleworkMobSettings.Point(0, -4.5)), points);
        BattleworkMobSettings patrol = new BattleworkMobSettings(40, 5, 1.5, BattleworkMobSettings.Mode.PATROL, points);
        // The form shows the points as text and parses that text again on save.
        assertEquals("4.0,0.0; 0.0,-4.5", patrol.patrolText());
        assertEquals(points, BattleworkMobSettings.points(patrol.patrolText()));
        assertEquals(patrol, BattleworkMobSettings.read(patrol.json()));
        assertEquals("Patrol points are x,z pairs separated by semicolons.", refused(() -> BattleworkMobSettings.points("4")));
        // A non-numeric coordinate fails in number parsing, not with the pair message.
        assertThrows(NumberFormatException.class, () -> BattleworkMobSettings.points("a,b"));
        assertEquals("A patrol needs at least one point.",
                refused(() -> new BattleworkMobSettings(0, 8, 1, BattleworkMobSettings.Mode.PATROL, List.of())));
        // A point 65 blocks from home is past the 64-block limit.
        assertEquals("Patrol points must lie within 64 blocks of home.", refused(() -> BattleworkMobSettings.points("65,0")));
        // A radius of 65 is out of range, and on the next check an idle speed of 0 is refused
        // because it must be above 0.
        assertEquals("Move radius must be from 0 to 64.",
                refused(() -> new BattleworkMobSettings(0, 65, 1, BattleworkMobSettings.Mode.FIXED, List.of())));
        assertEquals("Idle speed must be above 0 and at most 4.",
                refused(() -> new BattleworkMobSettings(0, 8, 0, BattleworkMobSettings.Mode.WANDER, List.of())));
    }
}
