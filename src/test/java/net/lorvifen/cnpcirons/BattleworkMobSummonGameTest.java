package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /dbw mob summon spawns a Battlework mob from a bundled preset, bound to the preset's pattern. */
class BattleworkMobSummonGameTest {
    @Test
    void summonSpawnsTheBundledPreset(@TempDir Path dir) throws Exception {
        GameRun.Result run = GameRun.play(dir, "/dbw mob summon lorvifen_battleworks:default_zombie 5 0 5",
                "/dbw mob summon lorvifen_battleworks:nope", "tick 40", "entities");

        assertEquals(List.of("[chat] Summoned new Default Zombie", "[chat] Unknown mob preset: lorvifen_battleworks:nope"),
                run.lines("[chat] "), run.output());
        // The preset keeps the mob at its home: it is fixed, and its pattern sets no health, so it has 20.
        assertTrue(run.has("[entity] 2 lorvifen_battleworks:mob 'Default Zombie' health=20.0/20.0 pos=(5.00, 0.00, 5.00)"), run.output());
        assertEquals(2, run.lines("[entity] ").size(), run.output());
    }
}
