/*
 * Starts a game whose config still has a document and a client settings file in older locations.
 * It checks that start-up moves both into the lorvifen_rpg_maker layout, registers the mod,
 * installs the default Battlework, and sends the global rules payload, with no install failure
 * logged.
 */
package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerStartTest {
    @Test
    void startRegistersTheModAndInstallsTheDefaults(@TempDir Path dir) throws Exception {
        // The old files are written before the game starts, so the migration at start-up has
        // something to move.
        Path config = Files.createDirectories(dir.resolve("game/config"));
        Files.createDirectories(config.resolve("lorvifen_rpg_maker/mobs"));
        Files.writeString(config.resolve("lorvifen_rpg_maker/mobs/old.json"), "{\"schema\":\"lorvifen.battleworks.v1\",\"id\":\"old\"}");
        Files.createDirectories(config.resolve("lorvifen_battleworks"));
        Files.writeString(config.resolve("lorvifen_battleworks/client.json"), "{}");
        // The scripted "files" command lists the game directory, and the "[file]" checks below
        // read that listing.
        GameRun.Result run = GameRun.play(dir, "files");
        assertTrue(run.has("[file] config/lorvifen_rpg_maker/mobs/patterns/old.json"), "documents migrated: " + run.output());
        assertTrue(run.has("[file] config/lorvifen_rpg_maker/settings/battleworks_client.json"), "settings migrated: " + run.output());
        assertTrue(run.has("[game] mods: ") && run.has("lorvifen_battleworks"), run.output());
        assertTrue(Files.isRegularFile(run.gameDir().resolve("config/lorvifen_rpg_maker/mobs/patterns/battleworks_default.json")), run.output());
        assertTrue(run.has("[payload] lorvifen_battleworks:main/sync_global_rules_packet"), run.output());
        // Each of these messages would mean one of the bundled installs failed, so none may
        // appear.
        for (String missing : new String[] {"Could not load bundled Battleworks default", "Could not install Battleworks training pack",
                "Could not install BattleWorks 26.3 samples"}) {
            assertFalse(run.has(missing), run.output());
        }
    }
}
