/*
 * Checks how swords parry firebolts when both customnpcs and irons_spellbooks are loaded, reading
 * each deflection from a logged entity motion packet. In the first case a hit bolt is sent along
 * the player's look, and a second hit during the recovery is ignored. In the second case a swing
 * deflects a bolt flying at the player, while a later bolt that meets no swing hits and is gone.
 * Final positions come from the "entities" dump.
 */
package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IronSpellParryTest {
    @Test
    void attackingASpellProjectileSendsItAlongTheLookAfterTheRecovery(@TempDir Path dir) throws Exception {
        // Bolt 2 sits straight ahead at z=3 and bolt 3 to the side; the first "attack 3" comes
        // while bolt 2's recovery is still running, and "tick 8" lets it run out before the second
        // try.
        GameRun.Result run = GameRun.play(dir, List.of("--mods", "customnpcs,irons_spellbooks"),
                "/summon irons_spellbooks:firebolt 0 1.5 3",
                "/summon irons_spellbooks:firebolt -3 1.5 3",
                "attack 2",
                "attack 3",
                "tick 8",
                "attack 3",
                "entities");
        List<String> motions = run.lines("[packet] ClientboundSetEntityMotionPacket");
        // Two packets for three attacks: the attack made during recovery sends none.
        assertEquals(2, motions.size(), run.output());
        // The 1.74999 in the first packet is taken as the speed along z given to bolt 2.
        assertTrue(motions.get(0).contains("id=2") && motions.get(0).contains(", 1.74999"), run.output());
        assertTrue(motions.get(1).contains("id=3"), "the second bolt is deflected only after the recovery\n" + run.output());
        String bolt = run.lines("[entity] 2 irons_spellbooks:firebolt").get(0);
        // The regex allows -0.00 because a tiny negative x rounds to that; z=15.20 shows the bolt
        // went forward from z=3.
        assertTrue(bolt.matches(".*pos=\\(-?0\\.00, 1\\.53, 15\\.20\\)$"), "the bolt leaves from before the eye along the look\n" + bolt);
    }

    @Test
    void aSwingDeflectsASpellProjectileThatWouldHitThePlayer(@TempDir Path dir) throws Exception {
        GameRun.Result run = GameRun.play(dir, List.of("--mods", "customnpcs,irons_spellbooks"),
                "/summon irons_spellbooks:firebolt 0 1.5 5 {MotionZ:-0.5d}",
                "tick 4",
                "swing",
                "tick 10",
                "/summon irons_spellbooks:firebolt 0 1.5 5 {MotionZ:-0.5d}",
                "tick 12",
                "entities");
        // The swing came after four ticks, while the first bolt (entity 2) was closing in; the
        // second bolt is entity 3 and gets no motion packet.
        assertEquals(1, run.lines("[packet] ClientboundSetEntityMotionPacket[id=2").size(), run.output());
        assertTrue(run.lines("[entity] 2 irons_spellbooks:firebolt").get(0).matches(".*pos=\\(-?0\\.00, 1\\.53, \\d\\d\\.\\d\\d\\)$"),
                "the parried bolt flies back along the look\n" + run.output());
        // No entity line for 3 in the final dump means the unswung bolt hit the player and was
        // removed.
        assertTrue(run.lines("[entity] 3 ").isEmpty(), "without a swing the second bolt hits and is gone\n" + run.output());
    }
}
