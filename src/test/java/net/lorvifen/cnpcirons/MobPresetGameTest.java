package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mob Presets as a player uses them: from the editor hub, save a preset, spawn it, browse the server's models, then edit the spawned mob. */
class MobPresetGameTest {
    private static final String TOOLS = "[payload] lorvifen_battleworks:battleworks/download_";

    @Test
    void presetsSaveSpawnShowModelsAndApplyToTheMob(@TempDir Path dir) throws Exception {
        // Two server model files: one with its texture, one without.
        Path models = Files.createDirectories(dir.resolve("game/config/lorvifen_rpg_maker/mobs/battleworks_models/geometry"));
        try (InputStream geometry = MobPresetGameTest.class.getResourceAsStream("/assets/lorvifen_battleworks/mob/geo/default_zombie.geo.json")) {
            byte[] bytes = geometry.readAllBytes();
            Files.write(models.resolve("quillhound.geo.json"), bytes);
            Files.write(models.resolve("hollowmask.geo.json"), bytes);
        }
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", models.resolve("quillhound.png").toFile());
        GameRun.Result run = GameRun.play(dir, "/give @s lorvifen_battleworks:editor", "use", "tick 2",
                // Mob Presets -> Open, then the bundled preset, renamed and saved under a bad id first.
                "click 131 89", "click 302 104", "tick 5", "click 62 43", "tick",
                "click 380 40", "key CONTROL+A", "type Bad Id!", "click 380 59", "key CONTROL+A", "type Guard Captain", "click 58 10", "tick", "dump",
                "click 380 40", "key CONTROL+A", "type guard_captain", "click 58 10", "tick 5",
                // Spawn it, then look up both server models on the Models tab.
                "click 88 10", "tick 5", "click 30 41", "tick 5",
                "click 100 49", "type quillhound", "tick", "click 100 63", "tick 5", "dump",
                "click 100 49", "key CONTROL+A", "type hollowmask", "tick", "click 100 63", "tick 5", "dump",
                // Back out, then open Mob Presets on the spawned mob: rename it, let it wander within 5 blocks.
                "key ESCAPE", "key ESCAPE", "tick", "use nearest", "tick 2", "click 131 89", "click 302 104", "tick 5",
                "click 380 59", "key CONTROL+A", "type Captain", "click 100 40", "click 100 78", "key CONTROL+A", "type 5",
                "click 58 10", "tick 5", "dump", "entities");
        assertEquals(List.of(), run.lines("[error]"), run.output());
        assertTrue(run.lines("[screen] ").stream().allMatch(line -> line.contains(".BattleworkMobPresetScreen ")), run.output());
        List<List<String>> dumps = run.dumps();
        assertEquals("Invalid mob preset ID: lorvifen_battleworks:Bad Id!", footer(dumps.get(0)));
        assertEquals(List.of("native_mob_catalog", "native_mob_save", "native_mob_catalog", "native_mob_spawn", "native_mob_catalog",
                "native_mob_model", "native_mob_read_actor", "native_mob_catalog", "native_mob_apply_actor"), replies(run));
        JsonObject saved = JsonParser.parseString(Files.readString(run.gameDir().resolve(
                "config/lorvifen_rpg_maker/mobs/battleworks_presets/lorvifen_battleworks/guard_captain.json"))).getAsJsonObject();
        assertEquals("Guard Captain", saved.get("name").getAsString());
        assertTrue(run.has("index=0, data=gzip:{\"entityId\":2,"), run.output());
        assertTrue(dumps.get(1).contains("[text] 170 28 'dbw:geometry/quillhound.geo.json'"), run.output());
        assertEquals(GameRun.tr("lorvifen_battleworks.standalone.mob_read"), footer(dumps.get(1)));
        assertTrue(run.has("path=native_mob_model, success=false, message=Model texture is missing: geometry/hollowmask.png]"), run.output());
        assertEquals("Model texture is missing: geometry/hollowmask.png", footer(dumps.get(2)));
        String applied = run.lines(TOOLS + "chunk").getLast();
        assertTrue(applied.contains("\"name\":\"Captain\"") && applied.contains("\"radius\":5.0,") && applied.contains("\"mode\":\"wander\""), applied);
        assertEquals(GameRun.tr("lorvifen_battleworks.standalone.mob_actor_applied"), footer(dumps.get(3)));
        assertTrue(run.has("[entity] 2 lorvifen_battleworks:mob 'Captain' "), run.output());
    }

    /** The tool operations the server answered, in order. */
    private static List<String> replies(GameRun.Result run) {
        return run.lines(TOOLS + "start").stream().filter(line -> line.contains("kind=tools_data"))
                .map(line -> line.substring(line.indexOf("path=") + 5, line.indexOf(", uncompressedBytes"))).toList();
    }

    /** The status line the screen draws at its foot. */
    private static String footer(List<String> dump) {
        return dump.stream().filter(line -> line.startsWith("[text] 8 230 ")).map(line -> line.substring(14, line.length() - 1))
                .findFirst().orElse("");
    }
}
