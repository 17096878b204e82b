package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Battleworks editor as a player uses it, from the editor item and the hub: patterns, hitboxes,
 * manager, the action and projectile item pickers, undo/redo, build assist, save as (with an empty
 * name and a bad path first), reset, new, load, and save to the pig, which then fights with it.
 */
class BattleworkEditorScreenGameTest {
    /** The editor draws its 960 x 540 layout at 3/8 of the 427 x 240 GUI (EditorViewport at GUI scale 2). */
    private static final double SCALE = 0.375;
    private static final Pattern WIDGET = Pattern.compile("x=(-?\\d+) y=(-?\\d+) w=(\\d+) h=(\\d+)");
    private static final Pattern TEXT = Pattern.compile("\\[text] (-?\\d+) (-?\\d+) '(.*)'");

    @Test
    void editorBuildsSavesLoadsAndBindsABattlework(@TempDir Path dir) throws Exception {
        // 100 patterns, short on disk; the editor writes each with all its fields, past the upload limit.
        StringBuilder huge = new StringBuilder("{\"schema\":\"lorvifen.battleworks.v1\",\"patterns\":[{\"id\":\"p0\"}");
        for (int i = 1; i < 100; i++) huge.append(",{\"id\":\"p").append(i).append("\"}");
        Files.writeString(Files.createDirectories(dir.resolve("game/config/lorvifen_rpg_maker/mobs/patterns/docs")).resolve("huge.json"), huge + "]}");
        try (Game game = new Game(dir)) {
            game.send("/give @s lorvifen_battleworks:editor", "/summon minecraft:pig 0 0 3", "use nearest", "tick 2",
                    "click 300 121", "tick 2");
            assertTrue(game.screen().contains("BattleworkEditorScreen"), game.log());
            // A pattern, renamed; Ctrl+Z takes the name back and the redo button brings it again.
            game.click(t("add"));
            game.fill("pattern_name", "Slam");
            game.send("key CONTROL+Z");
            assertTrue(game.dump().stream().anyMatch(line -> line.contains("'pattern_name' value='" + t("defaults.pattern") + "'")), game.log());
            game.click(t("history.redo"));
            assertTrue(game.dump().stream().anyMatch(line -> line.contains("'pattern_name' value='Slam'")), game.log());
            // A hitbox, and a manager value.
            game.click(t("tab.hitboxes"));
            game.click(t("add"));
            game.fill("hitbox_id", "slam");
            game.fill("damage", "6");
            game.click(t("tab.manager"));
            game.fill("recovery_min", "2");
            // The action stage strikes with the hitbox and throws a projectile whose item comes from the item picker.
            game.click(t("tab.patterns"));
            game.click(t("stage.action"));
            game.click(t("workbench.add_action"));
            game.clickText(t("action_category.damage"));
            game.clickText(t("workbench.action.hitbox"));
            game.click(t("workbench.add_action"));
            game.clickText(t("action_category.skill"));
            game.clickText(t("workbench.action.spawn_projectile"));
            game.click(t("projectile.find_item"));
            assertTrue(game.screen().contains("BattleworkProjectileItemPicker"), game.log());
            game.send("type snowball");
            game.clickText(text -> text.startsWith("[") && text.toLowerCase().contains("snowball"));
            game.clickText(t("skill.apply"));
            assertTrue(game.dump().stream().anyMatch(line -> line.contains("'action_projectile_item' value='minecraft:snowball'")), game.log());
            // A hitbox stage needs an animation: one picked from the clip list.
            game.click(t("stage.action"));
            game.click(t("subpage.stage_timing"));
            game.clickText(t("subpage.stage_animation_hitbox"));
            game.click(t("animation.choose_clip"));
            game.clickText("bettercombat:one_handed_slash_horizontal_right");
            // The build assist adds a second pattern.
            game.click(t("assist.title"));
            for (String answer : List.of("beginner", "sweep", "quick", "confirm_yes")) game.click(t("assist." + (answer.startsWith("confirm") ? "" : "option.") + answer));
            // Save as: an empty name, a path outside the folder, then a good one.
            game.click(t("toolbar.save_as"));
            game.fill("save_as", "");
            game.click(t("save_as.save"));
            assertTrue(game.texts().contains(t("status.path_required")), game.log());
            game.fill("save_as", "../escape");
            List<String> refused = game.click(t("save_as.save"));
            assertTrue(refused.contains("[chat] Battleworks: save rejected: Not a combat document path."), game.log());
            game.click(t("toolbar.save_as"));
            game.fill("save_as", "bosses/ember");
            List<String> saved = game.click(t("save_as.save"));
            assertTrue(saved.contains("[chat] Battleworks: JSON saved."), game.log());
            // Reset puts the default document in; Ctrl+Z brings the edited one back.
            game.click(t("toolbar.reset"));
            assertTrue(game.texts().contains("Basic Slash") && !game.texts().contains("Slam"), game.log());
            game.send("key CONTROL+Z");
            assertTrue(game.texts().contains("Slam"), game.log());
            // A new document, then the saved one from the load list.
            game.click(t("toolbar.create_new"));
            assertFalse(game.texts().contains("Slam"), game.log());
            List<String> listed = game.click(t("toolbar.load"));
            assertTrue(listed.stream().anyMatch(line -> line.contains("JsonList[entries=[battleworks_default.json, bosses/ember.json, builtin/")), game.log());
            game.clickText("bosses/");
            game.clickText("ember.json");
            List<String> loaded = game.clickText(t("load.open"));
            assertTrue(loaded.stream().anyMatch(line -> line.contains("kind=json_data, entityId=-1, path=bosses/ember.json")), game.log());
            assertTrue(game.texts().contains("Slam") && game.texts().contains(t("status.loaded")), game.log());
            // Save goes to the pig the editor was opened on.
            List<String> bound = game.click(t("toolbar.save"));
            assertTrue(bound.contains("[chat] Battleworks: combat work saved to NPC."), game.log());
            assertTrue(bound.stream().anyMatch(line -> line.contains("BoundPath[entityId=2, path=bosses/ember.json]")), game.log());
            // A document too long to upload: Save as shows why, not "Saved", and writes nothing.
            game.click(t("toolbar.load"));
            game.clickText("docs/");
            game.clickText("huge.json");
            game.clickText(t("load.open"));
            game.click(t("toolbar.save_as"));
            game.fill("save_as", "docs/huge_copy");
            game.click(t("save_as.save"));
            assertTrue(game.texts().contains("JSON exceeds the 524,288-character document limit."), game.log());
            game.send("key ESCAPE");
            assertEquals("[screen] none", game.screen(), game.log());
            // Struck, the pig turns on the player with the saved patterns: the slam plays its clip, and the player is hurt.
            List<String> fight = game.send("/gamemode survival", "attack 2", "tick 100", "entities");
            assertTrue(fight.stream().anyMatch(line -> line.contains("\"clip\":\"bettercombat:one_handed_slash_horizontal_right\"")), game.log());
            assertTrue(fight.stream().anyMatch(line -> line.startsWith("[entity] 1 minecraft:player 'Dev' health=")
                    && !line.contains("health=20.0/20.0")), game.log());
            // A new document from the hub: a command action written in the command editor, with its completion.
            game.send("/gamemode creative", "use", "tick 2", "click 300 121", "tick 2");
            game.click(t("add"));
            game.click(t("fx.add"));
            game.clickText(t("workbench.action.command"));
            game.click(t("fx.command_edit"));
            game.fill("fx_command_draft", "gam");
            game.clickText("gamemode");
            game.send("type survival");
            game.click(t("skill.apply"));
            assertTrue(game.dump().stream().anyMatch(line -> line.startsWith("[widget] BattleworkCommandTextBox ")
                    && line.endsWith("value='gamemode survival'")), game.log());
            assertEquals(List.of(), game.lines("[error]"), game.log());
        }
        JsonObject ember = JsonParser.parseString(Files.readString(
                dir.resolve("game/config/lorvifen_rpg_maker/mobs/patterns/bosses/ember.json"))).getAsJsonObject();
        assertTrue(Files.notExists(dir.resolve("game/config/lorvifen_rpg_maker/mobs/escape.json")));
        assertTrue(Files.notExists(dir.resolve("game/config/lorvifen_rpg_maker/mobs/patterns/docs/huge_copy.json")));
        JsonObject slam = ember.getAsJsonArray("patterns").get(0).getAsJsonObject();
        assertEquals("Slam", slam.get("name").getAsString());
        JsonObject action = slam.getAsJsonObject("action");
        assertEquals("bettercombat:one_handed_slash_horizontal_right", action.getAsJsonObject("animation").get("id").getAsString());
        JsonArray events = action.getAsJsonArray("events");
        JsonObject strike = events.get(0).getAsJsonObject().getAsJsonArray("actions").get(0).getAsJsonObject();
        JsonObject thrown = events.get(1).getAsJsonObject().getAsJsonArray("actions").get(0).getAsJsonObject();
        assertEquals("slam", strike.getAsJsonObject("params").get("hitboxId").getAsString());
        assertEquals("lorvifen_battleworks:spawn_projectile", thrown.get("type").getAsString());
        assertEquals("minecraft:snowball", thrown.getAsJsonObject("params").get("itemId").getAsString());
        assertEquals("assisted_pattern", ember.getAsJsonArray("patterns").get(1).getAsJsonObject().get("id").getAsString());
        JsonObject hitbox = ember.getAsJsonArray("hitboxes").get(0).getAsJsonObject();
        assertEquals("slam", hitbox.get("id").getAsString());
        assertEquals(6.0, hitbox.get("damage").getAsDouble());
        assertEquals(2, ember.getAsJsonObject("manager").get("recoveryMin").getAsInt());
    }

    /** An editor text as the screens show it: its English text once the language file has it, else the key. */
    private static String t(String key) {
        return GameRun.tr("editor.lorvifen_battleworks." + key);
    }

    /**
     * The game as GameRun.start starts it, fed input lines batch by batch, so that each click can aim
     * at where the last dump showed a widget or text (the editor's layout follows the width of its texts).
     */
    private static final class Game implements AutoCloseable {
        private final GameRun.Session session;

        Game(Path dir) throws IOException {
            session = GameRun.start(dir);
        }

        /** Plays the lines, then a `screen` line; returns what they printed once that has answered. */
        List<String> send(String... lines) throws IOException, InterruptedException {
            return session.play(lines).lines().toList();
        }

        String screen() throws IOException, InterruptedException {
            List<String> printed = send();
            return printed.get(printed.size() - 1);
        }

        List<String> dump() throws IOException, InterruptedException {
            return send("dump");
        }

        List<String> texts() throws IOException, InterruptedException {
            return dump().stream().map(TEXT::matcher).filter(Matcher::matches).map(m -> m.group(3)).toList();
        }

        /**
         * Clicks the middle of the first widget with this label (or field name) that the open editor
         * shows; while an overlay is open, only its widgets are there.
         */
        List<String> click(String label) throws IOException, InterruptedException {
            String widget = dump().stream().filter(line -> line.startsWith("[widget] ") && line.contains(" '" + label + "'"))
                    .findFirst().orElse(null);
            assertNotNull(widget, "no widget '" + label + "':\n" + log());
            Matcher m = WIDGET.matcher(widget);
            assertTrue(m.find(), widget);
            double x = (Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)) / 2.0) * SCALE;
            double y = (Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2.0) * SCALE;
            return send(String.format(java.util.Locale.ROOT, "click %.0f %.0f", x, y), "tick");
        }

        List<String> clickText(String text) throws IOException, InterruptedException {
            // A long text may be wrapped over lines: its first line is enough.
            return clickText(shown -> shown.equals(text) || shown.length() >= 12 && text.startsWith(shown));
        }

        /** Clicks just inside the last drawn text that matches (overlays draw last). */
        List<String> clickText(Predicate<String> text) throws IOException, InterruptedException {
            Matcher found = null;
            for (String line : dump()) {
                Matcher m = TEXT.matcher(line);
                if (m.matches() && text.test(m.group(3))) found = m;
            }
            assertNotNull(found, "no such text:\n" + log());
            return send("click " + (Integer.parseInt(found.group(1)) + 4) + " " + (Integer.parseInt(found.group(2)) + 3), "tick");
        }

        /** Clicks a text field, selects all that is in it and types the value instead. */
        void fill(String field, String value) throws IOException, InterruptedException {
            click(field);
            send("key CONTROL+A", "key BACKSPACE", "type " + value);
        }

        List<String> lines(String prefix) {
            return log().lines().filter(line -> line.startsWith(prefix)).toList();
        }

        String log() {
            return session.output();
        }

        @Override
        public void close() throws Exception {
            try {
                session.finish();
            } finally {
                session.close();
            }
        }
    }
}
