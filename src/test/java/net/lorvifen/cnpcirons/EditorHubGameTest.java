/*
 * Uses the editor item to open the editor hub, then checks with printed dumps and screen names
 * what each click opens. The scripts click rows and buttons at fixed screen positions. texts()
 * takes the quoted text from a dump's [text] lines. screens() strips the package prefix from each
 * [screen] line's class name, so the whole sequence compares with short names in order. The second
 * test plays the guide's lessons, its pause and Example buttons, and a search that matches no
 * lesson.
 */
package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor item opens the editor hub; every editor it lists opens, and the Battleworks Guide plays its lessons. */
class EditorHubGameTest {
    /**
     * Package prefix removed from printed screen class names.
     */
    private static final String GUI = "net.lorvifen.cnpcirons.";

    @Test
    void hubListsEveryEditorAndOpensEach(@TempDir Path dir) throws Exception {
        // The item is first used at the nearest pig. Each later "use" opens the hub again before
        // the next row and button are clicked.
        GameRun.Result run = GameRun.play(dir, "/give @s lorvifen_battleworks:editor", "/summon minecraft:pig 0 0 2",
                "use nearest", "tick 2", "dump",
                // The Mob Profile row, then "create new".
                "click 155 120", "tick", "click 301 122", "tick 2", "screen",
                // A search nothing matches, cleared again, then Mob Presets -> Open.
                "use", "tick 2", "click 150 66", "type zzz", "tick 2", "dump",
                "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "tick 2", "click 131 90", "tick", "click 301 104", "tick 2", "screen",
                // The guide, Escape back to the hub, then "default configs".
                "use", "tick 2", "click 138 110", "tick", "click 301 104", "tick 2", "screen",
                "key ESCAPE", "tick", "screen", "click 170 188", "tick 2", "screen",
                // Particle Maker and Battleworks, each with "create new".
                "use", "tick 2", "click 134 100", "tick", "click 301 122", "tick 2", "screen",
                "use", "tick 2", "click 132 79", "tick", "click 301 122", "tick 2", "screen");
        // Comparing with an empty list prints any [error] lines in the failure message.
        assertEquals(List.of(), run.lines("[error]"), run.output());
        List<String> hub = texts(run.dumps().get(0));
        // Each row must come later in the first dump than the one before. A missing row gives
        // indexOf -1, which also fails, because last starts at -1 and must be exceeded.
        int last = -1;
        for (String row : List.of(GameRun.tr("lorvifen_battleworks.standalone.battleworks"), GameRun.tr("lorvifen_battleworks.standalone.mob_presets"),
                GameRun.tr("lorvifen_battleworks.standalone.particles"), GameRun.tr("lorvifen_battleworks.standalone.guide"), "Mob Profile Editor")) {
            assertTrue(hub.indexOf(row) > last, row + " in " + hub);
            last = hub.indexOf(row);
        }
        // The second dump follows the zzz search: the empty-list text shows and nothing is drawn
        // at x=728.
        List<String> empty = run.dumps().get(1);
        assertTrue(texts(empty).contains(GameRun.tr("lorvifen_battleworks.standalone.empty")), run.output());
        assertFalse(empty.stream().anyMatch(line -> line.contains(" x=728 ")), run.output());
        // Screens are compared in the order they were printed.
        assertEquals(List.of("foundation.client.StandaloneEditorScreen", "client.MobEditorScreen", "foundation.client.StandaloneEditorScreen",
                "foundation.client.BattleworkMobPresetScreen", "tutorial.client.TutorialScreen", "foundation.client.StandaloneEditorScreen",
                "foundation.client.StandaloneConfigScreen", "battleworks.client.BattleworkEditorScreen", "battleworks.client.BattleworkEditorScreen"),
                screens(run), run.output());
    }

    @Test
    void guidePlaysLessonsAndOpensTheirExample(@TempDir Path dir) throws Exception {
        GameRun.Result run = GameRun.play(dir, "/give @s lorvifen_battleworks:editor", "use", "tick 2",
                "click 138 110", "tick", "click 301 104", "tick 2", "dump",
                // Space pauses; Next goes to the welcome lesson's hitbox step; Example opens it in the editor.
                "key SPACE", "tick", "dump", "click 213 211", "tick 2", "dump",
                "click 105 11", "tick 2", "screen", "key ESCAPE", "tick", "screen",
                // A search no lesson matches.
                "click 46 39", "type zzz", "tick", "dump");
        assertEquals(List.of(), run.lines("[error]"), run.output());
        List<List<String>> dumps = run.dumps();
        List<String> opened = texts(dumps.get(0));
        // Lesson phase lines start with the windup label and a separator.
        String phase = GameRun.tr("lorvifen_battleworks.tutorial.windup") + "  |  ";
        for (String lesson : List.of("welcome", "first_attack", "hitbox_timing", "particle_basics")) {
            assertTrue(opened.contains(GameRun.tr("lorvifen_battleworks.tutorial.lesson." + lesson + ".title")), lesson + " in " + opened);
        }
        assertTrue(opened.contains(GameRun.tr("lorvifen_battleworks.tutorial.pause")), run.output());
        // On opening, the pause label shows and no phase line has appeared yet.
        assertFalse(opened.stream().anyMatch(text -> text.startsWith(phase)), run.output());
        // After Space the play label shows, so Space toggles playback.
        assertTrue(texts(dumps.get(1)).contains(GameRun.tr("lorvifen_battleworks.tutorial.play")), run.output());
        // After Next, a phase line appears for the hitbox step.
        assertTrue(texts(dumps.get(2)).stream().anyMatch(text -> text.startsWith(phase)), run.output());
        // The zzz search hides the first_attack lesson's title.
        assertTrue(texts(dumps.get(3)).stream().noneMatch(text -> text.equals(GameRun.tr("lorvifen_battleworks.tutorial.lesson.first_attack.title"))), run.output());
        String guide = "tutorial.client.TutorialScreen";
        // Only the Example click leaves the guide, and Escape from the editor returns to it.
        assertEquals(List.of(guide, guide, guide, "battleworks.client.BattleworkEditorScreen", guide, guide), screens(run), run.output());
    }

    /**
     * Text runs from the first quote to the line's last character, so each [text] line must end
     * with its closing quote.
     */
    private static List<String> texts(List<String> dump) {
        return dump.stream().filter(line -> line.startsWith("[text] "))
                .map(line -> line.substring(line.indexOf('\'') + 1, line.length() - 1)).toList();
    }

    private static List<String> screens(GameRun.Result run) {
        // The class name is the second space-separated token.
        return run.lines("[screen] ").stream().map(line -> line.split(" ")[1].replace(GUI, "")).toList();
    }
}
