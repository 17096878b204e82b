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

/** The Particle Maker as a player uses it: from the editor hub, edit an effect's pages, play its preview, save, start anew and load it back. */
class ParticleMakerGameTest {
    private static final String RESULT = "[payload] lorvifen_battleworks:battleworks/transfer_result TransferResult[kind=save_particle, entityId=-1, path=fx/spark.json, ";
    private static final String PAGE = "click 305 62";

    @Test
    void particleMakerEditsPlaysSavesAndLoads(@TempDir Path dir) throws Exception {
        GameRun.Result run = GameRun.play(dir, "/give @s lorvifen_battleworks:editor", "use", "tick 2",
                // Particle Maker -> "create new": name the effect and add a layer.
                "click 134 99", "click 263 121", "tick 2", "click 360 74", "key CONTROL+A", "type Spark Ring", "click 14 145", "tick",
                // Source page: a particle id that does not exist; shape page: a pillar of 12 samples.
                PAGE, "click 310 82", "click 360 83", "key CONTROL+A", "type minecraft:nope",
                PAGE, "click 310 91", "click 305 74", "click 310 130", "click 360 83", "key CONTROL+A", "type 12",
                // Play the preview through, then add a key on the motion page: it goes where playback stopped.
                "click 14 62", "tick 45", PAGE, "click 310 118", "click 305 74", "tick", "dump",
                // Save with an empty path, then as fx/Spark (refused: the bad particle id), then again with flame.
                "click 58 10", "click 200 108", "key CONTROL+A", "key BACKSPACE", "click 300 147", "tick", "dump",
                "type fx/Spark", "click 300 147", "tick",
                PAGE, "click 310 82", "click 360 83", "key CONTROL+A", "type minecraft:flame",
                "click 58 10", "click 200 108", "key CONTROL+A", "type fx/Spark", "click 300 147", "tick", "dump",
                // A new effect, then load fx/spark.json from the load panel.
                "click 39 10", "tick", "dump", "click 49 10", "tick 3", "click 111 81", "click 111 81", "click 322 188", "tick 2",
                PAGE, "click 310 73", "tick", "dump");
        assertEquals(List.of(), run.lines("[error]"), run.output());
        assertTrue(run.lines("[screen] ").stream().allMatch(line -> line.contains(".BattleworkEditorScreen ")), run.output());
        List<List<String>> dumps = run.dumps();
        assertTrue(field(dumps.get(0), "key_tick", "39"), run.output());
        assertTrue(field(dumps.get(1), "save_as", ""), run.output());
        assertEquals(GameRun.tr("editor.lorvifen_battleworks.status.path_required"), footer(dumps.get(1)));
        assertEquals(List.of(RESULT + "success=false, message=Unknown particle type: minecraft:nope]",
                RESULT + "success=true, message=Particle JSON saved.]"), run.lines("[payload] lorvifen_battleworks:battleworks/transfer_result"));
        assertEquals(GameRun.tr("editor.lorvifen_battleworks.particle_maker.saved"), footer(dumps.get(2)));
        assertTrue(run.has("[PARTICLE-PREVIEW] native quad extraction; particles="), run.output());
        assertEquals(GameRun.tr("editor.lorvifen_battleworks.status.created"), footer(dumps.get(3)));
        assertFalse(dumps.get(3).stream().anyMatch(line -> line.contains("'particle_id'")), run.output());
        assertTrue(field(dumps.get(4), "particle_name", "Spark Ring"), run.output());
        assertTrue(field(dumps.get(4), "layer_end", "39"), run.output());
        assertEquals(GameRun.tr("editor.lorvifen_battleworks.particle_maker.loaded"), footer(dumps.get(4)));

        JsonObject effect = JsonParser.parseString(Files.readString(run.gameDir().resolve(
                "config/lorvifen_rpg_maker/mobs/particles/fx/spark.json"))).getAsJsonObject().getAsJsonObject("effect");
        assertEquals("Spark Ring", effect.get("name").getAsString());
        JsonObject layer = effect.getAsJsonArray("layers").get(0).getAsJsonObject();
        JsonObject params = layer.getAsJsonObject("emission").getAsJsonObject("params");
        assertEquals("minecraft:flame", params.get("particleId").getAsString());
        assertEquals("pillar", params.get("shape").getAsString());
        assertEquals(12, params.get("samples").getAsInt());
        assertEquals(39, layer.getAsJsonArray("keyframes").get(0).getAsJsonObject().get("tick").getAsInt());
    }

    /** Whether the dump shows a text field of that id holding that value. */
    private static boolean field(List<String> dump, String id, String value) {
        return dump.stream().anyMatch(line -> line.startsWith("[widget] EditorTextField ") && line.contains(" '" + id + "' value='" + value + "'"));
    }

    /** The status line the editor draws at its foot. */
    private static String footer(List<String> dump) {
        return dump.stream().filter(line -> line.startsWith("[text] 14 229 ")).map(line -> line.substring(15, line.length() - 1))
                .findFirst().orElse("");
    }
}
