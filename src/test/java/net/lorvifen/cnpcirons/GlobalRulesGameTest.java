/*
 * Plays the game twice over one directory to check the global rules. The first run starts from a
 * rules file that sets only lock-on, asks for the rules twice, and sends two saves: one as a
 * creative player and one after switching to survival. The second run starts again from the same
 * directory, so the values it sends can only come from the rewritten file. Each check reads the
 * logged sync payloads and chat lines.
 */
package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The global rules: read from their file, sent to players, changed by a creative player only, kept over a restart. */
class GlobalRulesGameTest {
    private static final String NET = "send lorvifen_battleworks:main/";
    /**
     * Log prefix of every rules sync; the loaded and saved strings are appended to it to form the
     * whole expected line.
     */
    private static final String SYNC = "[payload] lorvifen_battleworks:main/sync_global_rules_packet SyncGlobalRulesPacket";

    @Test
    void rulesAreSavedByCreativePlayersAndSentToAll(@TempDir Path dir) throws Exception {
        Path rules = dir.resolve("game/config/lorvifen_rpg_maker/settings/battleworks_global_rules.json");
        Files.createDirectories(rules.getParent());
        Files.writeString(rules, "{\"lockOnEnabled\": true}");
        // The three booleans of a save map in order to magic parry, lock-on and hitbox debug, as
        // the saved string below shows: b:false b:false b:true gives parry off, lock-on off, debug
        // on.
        GameRun.Result run = GameRun.play(dir, NET + "request_global_rules_packet",
                NET + "save_global_rules_packet b:false b:false b:true",
                "/gamemode survival", NET + "save_global_rules_packet b:true b:true b:false", NET + "request_global_rules_packet");
        // A rule the file leaves out keeps its default (parry on, hitbox debug off).
        String loaded = "[magicParryEnabled=true, lockOnEnabled=true, hitboxDebugEnabled=false]";
        String saved = "[magicParryEnabled=false, lockOnEnabled=false, hitboxDebugEnabled=true]";
        // Only three syncs appear for five messages, and the last one carries the creative
        // player's values, so the survival save changed nothing.
        assertEquals(List.of(SYNC + loaded, SYNC + loaded, SYNC + saved), run.lines(SYNC), run.output());
        // One confirmation only: the save sent in survival mode gets no chat reply.
        assertEquals(List.of("[chat] BattleWorks: global rules saved."), run.lines("[chat] BattleWorks:"), run.output());

        // Sends no rules message at all, so the one sync it logs shows what was read back from
        // disk.
        GameRun.Result restarted = GameRun.play(dir, "quit");
        assertEquals(List.of(SYNC + saved), restarted.lines(SYNC), restarted.output());
        assertTrue(Files.readString(rules).contains("\"hitboxDebugEnabled\": true"), Files.readString(rules));
    }
}
