/*
 * Checks that MobProfileDocument.fromJson repairs what it reads. Ids and modes are trimmed and
 * lowercased, numbers are clamped into range, and blank or duplicate target ids are dropped.
 * Duplicate pattern ids are renamed, and unknown choices fall back to defaults. Unreadable text
 * gives the same JSON as empty(), and written JSON parses back to identical text. networkJson cuts
 * text to MAX_JSON_CHARS, while copy keeps a profile whole even when its JSON is longer than that.
 */
package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** A Mob Profile read from JSON comes out repaired, keeps defaults for what the file leaves out, and reads back as written. */
class MobProfileDocumentTest {
    @Test
    void readingClampsValuesAndRepairsIds() {
        MobProfileDocument profile = MobProfileDocument.fromJson("""
                {"profileId": "  boss ", "base": {"health": 0, "aiTick": 0},
                 "appearance": {"textureMode": "skin", "scale": 100},
                 "hitReaction": {"mode": " STAGGER "},
                 "targeting": {"targetEntityIds": [" minecraft:pig ", "minecraft:pig", ""]},
                 "hitboxes": [{"shape": "cone"}],
                 "patterns": [{"id": "slam", "range": -4}, {"id": " slam "}],
                 "patternManager": {"activeFlowId": "missing", "flows": [{"id": "opening"}]}}""");
        assertEquals("boss", profile.profileId);
        // enabled is false when the file leaves it out.
        assertFalse(profile.enabled);
        assertEquals("Mob Profile", profile.displayName);
        // Health 0 is raised to 1.0 and aiTick 0 to 1; walkSpeed is absent and keeps 0.25.
        assertEquals(1.0D, profile.base.health);
        assertEquals(1, profile.base.aiTick);
        assertEquals(0.25D, profile.base.walkSpeed);
        // The unknown "skin" becomes "texture", and a scale of 100 is clamped down to 16.0.
        assertEquals("texture", profile.appearance.textureMode);
        assertEquals(16.0D, profile.appearance.scale);
        assertEquals("stagger", profile.hitReaction.mode);
        // " minecraft:pig " trims to the same id as the second entry, and the empty string is
        // dropped, leaving one id.
        assertEquals(List.of("minecraft:pig"), profile.targeting.targetEntityIds);
        assertEquals("box", profile.hitboxes.get(0).shape);
        // " slam " trims to an id already taken, so the second pattern becomes slam_2.
        assertEquals(List.of("slam", "slam_2"), profile.patterns.stream().map(pattern -> pattern.id).toList());
        // A range of -4 is clamped up to 0.0.
        assertEquals(0.0D, profile.patterns.get(0).range);
        // "missing" names no flow, so the first flow, "opening", becomes active.
        assertEquals("opening", profile.patternManager.activeFlowId);
        // The file has no spell section, yet the primary spell config still names the firebolt.
        assertEquals("irons_spellbooks:firebolt", profile.primarySpellConfig().spellId);
    }

    @Test
    void unreadableTextGivesAnEmptyProfileAndAWrittenProfileReadsBack() {
        // Covers null, empty text, a JSON array instead of an object, and malformed JSON.
        for (String text : new String[] {null, "", "[1]", "{broken"}) {
            assertEquals(MobProfileDocument.empty().toJson(), MobProfileDocument.fromJson(text).toJson(), String.valueOf(text));
        }
        MobProfileDocument profile = MobProfileDocument.fromJson("{\"enabled\": true, \"patterns\": [{\"id\": \"a\", \"events\": "
                + "[{\"actions\": [{\"type\": \"drm:hitbox_attack\", \"params\": {\"hitboxId\": \"bite\", \"damageMultiplier\": 1.5}}]}]}]}");
        String written = profile.toJson();
        MobProfileDocument read = MobProfileDocument.fromJson(written);
        // Writing again what was read gives identical text, and 1.5 survives as a double in the
        // action params.
        assertEquals(written, read.toJson());
        assertTrue(read.enabled);
        assertEquals(1.5D, read.patterns.get(0).events.get(0).actions.get(0).params.get("damageMultiplier"));
        // Text five characters over the limit comes back cut to exactly MAX_JSON_CHARS.
        assertEquals(MobProfileDocument.MAX_JSON_CHARS, MobProfileDocument.networkJson("x".repeat(MobProfileDocument.MAX_JSON_CHARS + 5)).length());
        // A profile longer than the network's JSON limit still copies whole.
        MobProfileDocument large = MobProfileDocument.empty();
        // MAX_PATTERNS patterns with 16 events each make JSON longer than the network limit, so
        // any copy through that limit would lose patterns.
        for (int index = 0; index < MobProfileDocument.MAX_PATTERNS; index++) {
            MobProfileDocument.MobPattern pattern = new MobProfileDocument.MobPattern();
            for (int event = 0; event < 16; event++) pattern.events.add(new MobProfileDocument.MobEvent());
            large.patterns.add(pattern);
        }
        assertTrue(large.toJson().length() > MobProfileDocument.MAX_JSON_CHARS);
        assertEquals(MobProfileDocument.MAX_PATTERNS, large.copy().patterns.size());
    }
}
