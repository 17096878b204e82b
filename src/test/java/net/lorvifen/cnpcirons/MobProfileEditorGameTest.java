package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Mob Profile made in the editor as a player makes it (editor item, hub, sections, save as,
 * save to the NPC, load), then run by the NPC. Each click is aimed at what the previous dump
 * showed, so the steps hold whatever the language file makes the labels.
 */
class MobProfileEditorGameTest {
    private static final String KEY = "editor.lorvifen_battleworks.mob_profile_editor.";
    /** The hub and the editor draw their canvas at 0.35 of its size in the 427 x 240 GUI. */
    private static final double SCALE = 0.35;

    @Test
    void profileMadeInTheEditorRunsOnTheNpc(@TempDir Path dir) throws Exception {
        GameRun.Result run;
        String mistake;
        String loaded;
        try (GameRun.Session game = GameRun.start(dir)) {
            game.play("/summon minecraft:pig 0 0 3", "/summon minecraft:pig 0 0 5", "/give @s lorvifen_battleworks:editor", "use nearest", "tick");
            // The hub: the Mob Profile row, then "create new".
            game.play(text(game.play("dump"), "Mob Profile Editor"), "tick");
            game.play(widget(game.play("dump"), GameRun.tr("lorvifen_battleworks.standalone.create_new")), "tick");
            // Global rules: hitbox debug on (the last of the three switches; the other labels may read the same).
            game.play(widget(game.play("dump"), GameRun.tr(KEY + "rules.hitbox_debug_off"), true), "tick");
            // Targeting: a field of view all round, and pigs as targets.
            game.play(section("targeting", game.play("dump")), "tick");
            game.play(text(game.play("dump"), "160.0"), "key CONTROL+A", "type 360", "key ENTER");
            game.play(widget(game.play("dump"), GameRun.tr(KEY + "targeting.entity_off")), "tick");
            game.play(text(game.play("dump"), "[ ] minecraft:pig"), "tick");
            // Patterns: a new pattern attacking with a hitbox, whose hitbox is then edited in the hitboxes section.
            game.play(section("patterns", game.play("dump")), "tick");
            game.play(widget(game.play("dump"), GameRun.tr(KEY + "pattern.add")), "tick");
            game.play(widget(game.play("dump"), GameRun.tr(KEY + "pattern.action_hitbox_anim")), "tick", "scroll 200 150 -5", "tick");
            game.play(widget(game.play("dump"), GameRun.tr(KEY + "hitbox.edit")), "tick");
            game.play(text(game.play("dump"), "4.0"), "key CONTROL+A", "type 6", "key ENTER", "tick");
            // Pattern flows: the pattern as a step of the main flow, and a second event flow.
            game.play(section("patterns", game.play("dump")), "tick");
            game.play(text(game.play("dump"), GameRun.tr(KEY + "pattern.manager")), "tick");
            game.play(widget(game.play("dump"), GameRun.tr(KEY + "pattern.add_step")), "tick");
            game.play(widget(game.play("dump"), GameRun.tr(KEY + "pattern_maker.new_event")), "tick");
            // Save as: an empty name first, then a name in a folder.
            game.play(widget(game.play("dump"), GameRun.tr(KEY + "toolbar.save_as")), "tick");
            String saveAs = game.play("dump");
            mistake = game.play("key CONTROL+A", "key BACKSPACE", text(saveAs, GameRun.tr(KEY + "toolbar.save_as")), "tick");
            game.play(text(saveAs, "mob_profile.json"), "type bosses/pig_boss", text(saveAs, GameRun.tr(KEY + "toolbar.save_as")), "tick");
            // Save to the NPC, start a new profile, and load the saved one back.
            game.play(widget(game.play("dump"), GameRun.tr(KEY + "save")), "tick");
            game.play(widget(game.play("dump"), GameRun.tr(KEY + "toolbar.create_new")), "tick");
            game.play(widget(game.play("dump"), GameRun.tr(KEY + "toolbar.load")), "tick");
            game.play(text(game.play("dump"), "bosses/"), "tick");
            String list = game.play("dump");
            game.play(text(list, "pig_boss.json"), text(list, GameRun.tr(KEY + "toolbar.load")), "tick");
            loaded = game.play("dump");
            game.play("key ESCAPE", "tick 40", "entities");
            run = game.finish();
        }
        assertEquals(List.of(), run.lines("[error]"), run.output());
        assertTrue(run.has("SyncGlobalRulesPacket[magicParryEnabled=true, lockOnEnabled=false, hitboxDebugEnabled=true]"), run.output());
        // The empty name is refused in the editor's status; nothing is written.
        assertTrue(mistake.contains("[chat] ") && !mistake.contains("JSON profile saved."), mistake);
        Path saved = run.gameDir().resolve("config/lorvifen_rpg_maker/mobs/patterns/bosses/pig_boss.json");
        JsonObject profile = JsonParser.parseString(Files.readString(saved)).getAsJsonObject();
        assertEquals("pig_boss", profile.get("profileId").getAsString());
        JsonObject targeting = profile.getAsJsonObject("targeting");
        assertEquals(360.0, targeting.get("awarenessFovDegrees").getAsDouble());
        assertEquals("[\"minecraft:pig\"]", targeting.get("targetEntityIds").toString());
        JsonObject hitbox = profile.getAsJsonArray("hitboxes").get(0).getAsJsonObject();
        assertEquals(6.0, hitbox.get("attackDamage").getAsDouble());
        assertTrue(profile.getAsJsonArray("patterns").get(0).toString().contains("\"hitboxId\":\"" + hitbox.get("id").getAsString() + "\""), profile.toString());
        assertEquals(2, profile.getAsJsonObject("patternManager").getAsJsonArray("flows").size(), profile.toString());
        assertTrue(run.has("[chat] BattleWorks: mob profile saved."), run.output());
        // Loaded back after "create new", the pattern is there again.
        assertTrue(run.has("MobProfileJsonDataPacket[path=bosses/pig_boss.json, "), run.output());
        assertTrue(loaded.contains("'pattern_1'"), loaded);
        // On the NPC the profile runs: its hitbox hits the other pig for 6, and the debug rule shows the hitbox.
        assertTrue(run.has("[entity] 3 minecraft:pig 'Pig' health=4.0/10.0"), run.output());
        assertTrue(run.has("HitboxDebugPacket[entityId=2, shapeType=box"), run.output());
        assertFalse(run.has("[entity] 2 minecraft:pig 'Pig' health=4.0"), run.output());
    }

    @Test
    void deleteOnAChainComboEventNodeRemovesTheEventFlow(@TempDir Path dir) throws Exception {
        String deleted;
        try (GameRun.Session game = GameRun.start(dir)) {
            game.play("/summon minecraft:pig 0 0 3", "/give @s lorvifen_battleworks:editor", "use nearest", "tick");
            game.play(text(game.play("dump"), "Mob Profile Editor"), "tick");
            game.play(widget(game.play("dump"), GameRun.tr("lorvifen_battleworks.standalone.create_new")), "tick");
            game.play(section("patterns", game.play("dump")), "tick");
            game.play(widget(game.play("dump"), GameRun.tr(KEY + "pattern.add")), "tick");
            game.play(section("patterns", game.play("dump")), "tick");
            game.play(text(game.play("dump"), GameRun.tr(KEY + "pattern.manager")), "tick");
            // A second event flow with one step, run as a chain combo.
            game.play(widget(game.play("dump"), GameRun.tr(KEY + "pattern_maker.new_event")), "tick");
            game.play(widget(game.play("dump"), GameRun.tr(KEY + "pattern.add_step")), "tick");
            game.play(widget(game.play("dump"), GameRun.tr(KEY + "pattern.flow_weighted")), "tick");
            game.play(text(game.play("dump"), GameRun.tr(KEY + "pattern.flow_chain_combo")), "tick");
            // Its event node on the canvas, then Delete.
            game.play(text(game.play("dump"), "Event 2 / <= 50%"), "tick", "key DELETE", "tick");
            deleted = game.play("dump");
        }
        assertFalse(deleted.contains("'Event 2 ("), deleted);
        assertTrue(deleted.contains("'main ("), deleted);
    }

    /** A click on the middle of the widget with this label (widgets are listed in canvas units). */
    private static String widget(String dump, String label) {
        return widget(dump, label, false);
    }

    /** A click on the first (or last) widget with this label. */
    private static String widget(String dump, String label, boolean last) {
        String click = null;
        for (String line : dump.lines().toList()) {
            if (!line.startsWith("[widget] ") || !line.contains(" '" + label + "'")) continue;
            double x = number(line, " x="), y = number(line, " y="), w = number(line, " w="), h = number(line, " h=");
            click = "click " + (x + w / 2) * SCALE + " " + (y + h / 2) * SCALE;
            if (!last) return click;
        }
        if (click == null) throw new AssertionError("no widget '" + label + "' in\n" + dump);
        return click;
    }

    /** A click just inside the last text drawn as exactly this (texts are listed at their GUI position). */
    private static String text(String dump, String value) {
        String click = null;
        for (String line : dump.lines().toList()) {
            if (!line.startsWith("[text] ") || !line.endsWith(" '" + value + "'")) continue;
            String[] parts = line.split(" ");
            click = "click " + (Integer.parseInt(parts[1]) + 3) + " " + (Integer.parseInt(parts[2]) + 3);
        }
        if (click == null) throw new AssertionError("no text '" + value + "' in\n" + dump);
        return click;
    }

    /** The sidebar row of a section (the last text with its title; the page header comes first). */
    private static String section(String name, String dump) {
        return text(dump, GameRun.tr(KEY + "section." + name));
    }

    private static double number(String line, String field) {
        int start = line.indexOf(field) + field.length();
        return Double.parseDouble(line.substring(start, line.indexOf(' ', start)));
    }
}
