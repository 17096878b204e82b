/*
 * Checks how BattleworkDocument reads JSON: out-of-range or malformed values are replaced or
 * clamped rather than rejected. Writing a document and reading it back must give the same JSON.
 * validate() reports broken references and missing parameters as ordered issues with a severity
 * and a JSON path.
 */
package net.lorvifen.cnpcirons.battleworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class BattleworkDocumentTest {
    /**
     * An action that hits with the hitbox "slash". The validation test swaps the id for one that
     * does not exist.
     */
    private static final String HIT = "{\"type\":\"lorvifen_battleworks:hitbox\",\"params\":{\"hitboxId\":\"slash\"}}";

    @Test
    void jsonIsReadClampedAndWrittenBack() {
        // Nearly every field here is bad: an old schema, an id with upper case and punctuation, a
        // blank name, an unknown shape, negative damage, phase 0, a distance range the wrong way
        // round, an event past its stage, and a repeated pattern id.
        BattleworkDocument document = BattleworkDocument.fromJson("{\"schema\":\"old\",\"id\":\"Boss One!\",\"displayName\":\" \","
                + "\"hitboxes\":[{\"id\":\"slash\",\"shape\":\"star\",\"damage\":-3}],"
                + "\"patterns\":[{\"id\":\"swing\",\"minPhase\":0,\"minDistance\":6,\"maxDistance\":2,"
                + "\"action\":{\"ticks\":4,\"events\":[{\"id\":\"hit\",\"at\":9,\"actions\":[" + HIT + "]}]}},{\"id\":\"swing\"}]}");
        assertEquals(BattleworkDocument.SCHEMA, document.schema);
        // "Boss One!" is lowercased, and the space and "!" each become "_".
        assertEquals("boss_one_", document.id);
        assertEquals("New Battlework", document.displayName);
        assertEquals("box", document.hitboxes.get(0).shape);
        assertEquals(0.0, document.hitboxes.get(0).damage);
        // Repeated pattern ids are renamed with a numbered suffix.
        assertEquals(List.of("swing", "swing_2"), document.patterns.stream().map(pattern -> pattern.id).toList());
        BattleworkDocument.Pattern swing = document.patterns.get(0);
        assertEquals(1, swing.minPhase);
        // maxDistance is raised to minDistance (6) instead of the two being swapped.
        assertEquals(6.0, swing.maxDistance);
        // The event at tick 9 is clamped to the stage's last tick, 4.
        assertEquals(4, swing.action.events.get(0).at, "an event stays inside its stage");
        assertEquals("vanilla_swing", swing.action.animation.provider, "a hitbox stage gets an animation");

        String json = document.toJson();
        // Once cleaned, a document writes the same JSON every time, so a second read and write
        // changes nothing.
        assertEquals(json, BattleworkDocument.fromJson(json).toJson());
        // A non-object, or JSON that cannot be parsed, gives a default document instead of an
        // exception.
        assertEquals("new_battlework", BattleworkDocument.fromJson("[1]").id);
        assertTrue(BattleworkDocument.fromJson("{broken").patterns.isEmpty());
        // JSON with only a profileId is read as a Mob Profile and converted.
        assertEquals("old_boss", BattleworkDocument.fromJson("{\"profileId\":\"old_boss\"}").id, "a Mob Profile is converted");

        // A document longer than the network's JSON limit still copies whole.
        BattleworkDocument large = BattleworkDocument.empty();
        for (int index = 0; index < 100; index++) large.patterns.add(new BattleworkDocument.Pattern());
        assertTrue(large.toJson().length() > BattleworkDocument.MAX_JSON_CHARS);
        // copy must not go through the size-limited JSON path, or the 100 patterns would be cut.
        assertEquals(100, large.copy().patterns.size());
    }

    @Test
    void validationReportsBrokenReferencesAsErrors() {
        // Both patterns are disabled and refer to each other through combos. The phase and the
        // actions point at ids that do not exist.
        BattleworkDocument document = BattleworkDocument.fromJson("{\"hitboxes\":[{\"id\":\"slash\",\"damage\":0}],"
                + "\"phases\":[{\"index\":1,\"transitionPatternId\":\"ghost\"}],"
                + "\"patterns\":[{\"id\":\"swing\",\"enabled\":false,\"combos\":[{\"patternId\":\"guard\"},{\"patternId\":\"missing\"}],"
                + "\"action\":{\"events\":[{\"actions\":[" + HIT.replace("slash", "nope") + ","
                + "{\"type\":\"lorvifen_battleworks:spawn_projectile\",\"params\":{\"entityId\":\"Arrow\"}},"
                + "{\"type\":\"lorvifen_battleworks:skill\"},{\"type\":\"lorvifen_battleworks:save_position\"}]}]}},"
                + "{\"id\":\"guard\",\"enabled\":false,\"trigger\":{\"type\":\"bogus\"},\"combos\":[{\"patternId\":\"swing\"}]}]}");
        BattleworkValidation validation = document.validate();
        String action = "patterns[0].action.events[0].actions";
        // The whole list is compared, so the order, wording and paths of the issues are all fixed.
        assertEquals(List.of(
                "WARNING hitboxes[0].damage: Hitbox has no damage.",
                "ERROR " + action + "[0].params.hitboxId: Unknown hitbox: nope",
                "ERROR " + action + "[1].params.entityId: Projectile requires a namespace:path entity ID.",
                "ERROR " + action + "[2].params.skillId: Skill action requires a skill id.",
                "ERROR " + action + "[3].params.positionId: Position action requires a saved position ID.",
                "ERROR patterns[1].trigger.type: Unknown pattern trigger: bogus",
                "ERROR patterns[1].combos: Passive patterns cannot start manager combo chains.",
                "ERROR patterns[0].combos[0]: Combos cannot bypass a passive trigger.",
                "ERROR patterns[0].combos[1].patternId: Unknown combo pattern: missing",
                "ERROR phases[0].transitionPatternId: Unknown phase transition pattern: ghost",
                "WARNING patterns: Enabled Battlework has no enabled patterns."),
                validation.issues().stream().map(issue -> issue.severity() + " " + issue.path() + ": " + issue.message()).toList());
        // Of the 11 issues, 2 are warnings, which leaves 9 errors.
        assertEquals(9, validation.errorCount());
    }
}
