package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.resources.language.I18n;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Battleworks config screen, from the editor hub's "Default configs" and from Mod Menu: the
 * combat, marker, trails and audio pages, the RGB picker, and Apply saving the client settings and
 * sending the global rules. The form flows with its (translated) captions, so each click aims at a
 * widget the last dump showed, with the game played one line at a time.
 */
class ClientConfigGameTest {
    /** The 427 x 240 GUI draws the 960 x 540 config canvas at 3/8, the editor hub at 0.35. */
    private static final double CONFIG = 0.375;
    private static final double HUB = 0.35;
    private static final Pattern WIDGET = Pattern.compile("\\[widget] (\\S+) x=(-?\\d+) y=(-?\\d+) w=(\\d+) h=(\\d+) '.*?'(?: value='(.*?)')?.*");

    private record Widget(String type, int x, int y, int w, int h, String value) {
        String click(double scale, double left, double top) {
            return "click " + (left + (x + w / 2.0) * scale) + " " + (top + (y + h / 2.0) * scale);
        }

        String click(double scale) {
            return click(scale, 0, 0);
        }
    }

    @Test
    void pagesPickerAndApplyFromHubAndModMenu(@TempDir Path dir) throws Exception {
        Path settings = dir.resolve("game/config/lorvifen_rpg_maker/settings");
        Files.createDirectories(settings);
        // Settings out of range are clamped as they load.
        Files.writeString(settings.resolve("battleworks_client.json"), "{\"lockRange\": 200, \"trailWidth\": 0}");
        try (Game game = new Game(dir)) {
            assertTrue(game.play("tick 100").contains("Sound played: minecraft:music.creative"), game.log());
            game.play("/give @s lorvifen_battleworks:editor");
            game.play("use");
            assertTrue(game.play("tick").contains("StandaloneEditorScreen"), game.log());
            // The hub's "Default configs", under its editor list.
            assertTrue(game.play("click " + (318 + 173) * HUB + " " + (528 + 10) * HUB).contains("StandaloneConfigScreen"), game.log());

            // Combat: the lock-on rule on, then a lock range out of range (refused), then 40.
            List<Widget> combat = game.dump();
            List<Widget> tabs = of(combat, "EditorControlUi$ActionButton").subList(0, 4);
            Widget range = of(combat, "EditorTextField").get(0);
            assertEquals("64", range.value(), game.log());
            game.play(of(combat, "StandaloneConfigScreen$Choice").get(1).click(CONFIG));
            game.play(range.click(CONFIG));
            game.play("key CONTROL+A");
            game.play("type 70");
            List<Widget> buttons = of(combat, "EditorControlUi$ActionButton");
            String apply = buttons.get(buttons.size() - 4).click(CONFIG);
            String refused = game.play(apply);
            assertFalse(refused.contains("sync_global_rules"), refused);
            assertTrue(game.texts().contains(I18n.get("editor.lorvifen_battleworks.config.invalid_values")), game.log());
            game.play(range.click(CONFIG));
            game.play("key CONTROL+A");
            game.play("type 40");

            // Marker: the colour swatch opens the RGB picker; a typed hex colour is applied.
            game.play(tabs.get(1).click(CONFIG));
            Widget swatch = of(game.dump(), "StandaloneConfigScreen$Choice").stream().filter(w -> w.w() == 24).findFirst().orElseThrow();
            assertTrue(game.play(swatch.click(CONFIG)).contains("BattleworkRgbPickerScreen"), game.log());
            List<Widget> picker = game.dump();
            // The picker's 480-wide panel ends 36 below its Cancel row and is fitted into the window.
            int panel = of(picker, "EditorControlUi$ActionButton").get(1).y() + 36;
            double scale = Math.min(411 / 480.0, 224.0 / panel);
            double left = (427 - 480 * scale) / 2;
            double top = (240 - panel * scale) / 2;
            Widget hex = of(picker, "EditorTextField").get(3);
            assertEquals("#E4D25F", hex.value(), game.log());
            game.play(hex.click(scale, left, top));
            game.play("key CONTROL+A");
            game.play("type #3366FF");
            assertTrue(game.play(of(picker, "EditorControlUi$ActionButton").get(0).click(scale, left, top)).contains("StandaloneConfigScreen"), game.log());

            // Trails: the width loaded as 1 goes up to 2.
            game.play(tabs.get(2).click(CONFIG));
            List<Widget> trails = game.dump();
            assertEquals("1", of(trails, "EditorTextField").get(1).value(), game.log());
            game.play(of(trails, "StandaloneConfigScreen$Choice").stream().filter(w -> w.w() == 20).findFirst().orElseThrow().click(CONFIG));

            // Audio: vanilla music off; Apply saves, stops the vanilla track and sends the rules.
            game.play(tabs.get(3).click(CONFIG));
            game.play(of(game.dump(), "StandaloneConfigScreen$Choice").get(0).click(CONFIG));
            String applied = game.play(apply);
            assertTrue(applied.contains("Sound stopped: minecraft:music.creative"), applied);
            assertTrue(applied.contains("SyncGlobalRulesPacket[magicParryEnabled=true, lockOnEnabled=true"), applied);
            assertTrue(game.texts().contains(I18n.get("editor.lorvifen_battleworks.config.applied")), game.log());
            assertTrue(game.play("key ESCAPE").contains("StandaloneEditorScreen"), game.log());
            game.play("key ESCAPE");

            // Mod Menu opens the same screen on the saved settings; the vanilla music stays off.
            assertTrue(game.play("modmenu").contains("StandaloneConfigScreen"), game.log());
            assertEquals("40", of(game.dump(), "EditorTextField").get(0).value(), game.log());
            game.play("key ESCAPE");
            assertFalse(game.play("tick 200").contains("Sound played: minecraft:music.creative"), game.log());
        }
        JsonObject saved = JsonParser.parseString(Files.readString(settings.resolve("battleworks_client.json"))).getAsJsonObject();
        assertEquals(40, saved.get("lockRange").getAsDouble());
        assertEquals(0xFF3366FF, saved.get("lockMarkerColor").getAsInt());
        assertEquals(2, saved.get("trailWidth").getAsInt());
        assertTrue(saved.get("disableVanillaMusic").getAsBoolean());
        assertTrue(Files.readString(settings.resolve("battleworks_global_rules.json")).contains("\"lockOnEnabled\": true"));
    }

    private static List<Widget> of(List<Widget> widgets, String type) {
        return widgets.stream().filter(widget -> widget.type().equals(type)).toList();
    }

    /** The game as GameRun.start starts it, reading the input lines as they are given. */
    private static final class Game implements AutoCloseable {
        private final GameRun.Session session;

        Game(Path dir) throws IOException {
            session = GameRun.start(dir);
        }

        /** What the line printed, up to the open screen a following `screen` line prints; no line is an error. */
        String play(String line) throws IOException {
            String printed = session.play(line);
            for (String read : printed.lines().toList()) assertFalse(read.startsWith("[error]"), read);
            return printed;
        }

        List<Widget> dump() throws IOException {
            return play("dump").lines().map(WIDGET::matcher).filter(Matcher::matches)
                    .map(m -> new Widget(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                            Integer.parseInt(m.group(5)), m.group(6))).toList();
        }

        /** The texts the last frame drew. */
        List<String> texts() throws IOException {
            return play("dump").lines().filter(line -> line.startsWith("[text] "))
                    .map(line -> line.substring(line.indexOf('\'') + 1, line.length() - 1)).toList();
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
