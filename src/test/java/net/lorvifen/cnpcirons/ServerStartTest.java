package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerStartTest {
    @Test
    void startRegistersTheModAndInstallsTheDefaults(@TempDir Path dir) throws Exception {
        GameRun.Result run = GameRun.play(dir, "files");
        assertTrue(run.has("[game] mods: ") && run.has("lorvifen_battleworks"), run.output());
        assertTrue(Files.isRegularFile(run.gameDir().resolve("config/lorvifen_rpg_maker/mobs/patterns/battleworks_default.json")), run.output());
        assertTrue(run.has("[payload] lorvifen_battleworks:main/sync_global_rules_packet"), run.output());
    }
}
