package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.language.I18n;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A pig bound to a Battlework with battle music fights the player: the client plays the music
 * while the setting keeps the vanilla music off and the sound options say so; the music stops
 * when the pig dies, starts again with the next one and stops when the player leaves.
 */
class BattleMusicGameTest {
    private static final String BOSS = """
            {"id": "music_boss", "enabled": true, "npcStats": {"enabled": true, "maxHealth": 3},
             "combat": {"targeting": {"fovDegrees": 360},
              "bgm": {"enabled": true, "soundId": "minecraft:music.dragon", "volume": 0.6}}}""";
    private static final String MUSIC = "Sound played: minecraft:music.dragon (MUSIC, volume 0.6, pitch 1.0, looping)";
    private static final String STOPPED = "Sound stopped: minecraft:music.dragon";

    private static List<String> bind(String upload, int entityId) {
        List<String> lines = new ArrayList<>(List.of("/gamemode creative"));
        lines.addAll(GameRun.upload(upload, "save_document", entityId, "music_boss.json", "boss.json"));
        lines.add("/gamemode survival");
        return lines;
    }

    @Test
    void battleMusicPlaysAndClears(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("boss.json"), BOSS);
        Path settings = dir.resolve("game/config/lorvifen_rpg_maker/settings/battleworks_client.json");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "{\"disableVanillaMusic\": true}");
        List<String> lines = new ArrayList<>(List.of("/summon minecraft:pig 0 0 3"));
        lines.addAll(bind("first", 2));
        // The Music & Sounds page, the mouse on the music slider.
        lines.addAll(List.of("tick 8", "options", "click 293 50", "dump", "key ESCAPE", "tick 120",
                "attack 2", "tick 11", "attack 2", "tick 11", "attack 2", "tick 6", "/summon minecraft:pig 0 0 3"));
        lines.addAll(bind("second", 3));
        lines.addAll(List.of("tick 8", "quit"));
        GameRun.Result run = GameRun.play(dir, lines.toArray(String[]::new));
        assertEquals(List.of(), run.lines("[error]"), run.output());
        String fight = run.between("tick 8", "options");
        assertTrue(fight.contains("soundId=minecraft:music.dragon") && fight.contains(MUSIC), fight);
        // The muted vanilla music never starts, and the music slider carries the hint.
        assertFalse(run.has("minecraft:music.creative"), run.output());
        String hint = I18n.get("editor.lorvifen_battleworks.audio.vanilla_muted_hint");
        assertTrue(run.lines("[text] ").stream().map(line -> line.substring(line.indexOf('\'') + 1, line.length() - 1))
                .anyMatch(text -> text.length() > 4 && hint.startsWith(text)), run.output());
        // The third blow kills the pig: the server's stop arrives and the music stops.
        String killed = run.between("tick 11", "tick 6");
        assertTrue(killed.contains("soundId=, volume=0.0") && killed.contains(STOPPED), killed);
        // The next pig's music plays until the player leaves the game.
        String again = run.output().substring(run.output().lastIndexOf("> tick 8"));
        int quit = again.indexOf("> quit");
        assertTrue(again.indexOf(MUSIC) > 0 && again.indexOf(MUSIC) < quit && again.indexOf(STOPPED) > quit, again);
    }
}
