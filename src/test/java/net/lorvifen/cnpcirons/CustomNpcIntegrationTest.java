/*
 * Loads a saved world of three CustomNPCs and checks in survival that the Battlework and Mob
 * Profile documents in their NBT change how each fights, and that these documents are saved back
 * as file references. The world is written as SNBT into the save folder before launch. The script
 * attacks each NPC in turn, lets 40 ticks pass and prints the entities; the test compares player
 * health and NPC distance from those prints. After the game quits, the rewritten world file and
 * the exported pattern file are checked.
 */
package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Three CustomNPCs in a saved world: Able is plain, Baker carries a Battlework document (native
 * attacks and scripts suppressed) and Cole a Mob Profile (native attacks suppressed) in their NBT.
 */
class CustomNpcIntegrationTest {
    private static final String WORLD = """
            {Entities:[{id:"customnpcs:customnpc",PosX:3.5d,PosY:0.0d,PosZ:3.5d,NpcData:{Name:"Able",Scripts:{TICK:"npc.say('tick')"}}},
             {id:"customnpcs:customnpc",PosX:-2.5d,PosY:0.0d,PosZ:3.5d,NpcData:{Name:"Baker",Scripts:{TICK:"npc.say('tick')"},
              LorvifenBattleworks:{Document:{"drm.battleworks.enabled":"true","drm.battleworks.id":"quiet_npc","drm.battleworks.document":
              '{"schema":"lorvifen.battleworks.v1","id":"quiet_npc","combat":{"suppressNativeAttacks":true,"suppressCustomNpcScripts":true}}'}}}},
             {id:"customnpcs:customnpc",PosX:0.5d,PosY:0.0d,PosZ:-4.5d,NpcData:{Name:"Cole",
              LorvifenBattleworks:{MobProfile:{"drm.mob_profile.enabled":"true","drm.mob_profile.id":"calm_npc","drm.mob_profile.document":
              '{"schema":"drm.mob_profile.v1","profileId":"calm_npc","enabled":true,"combat":{"suppressNativeAttacks":true}}'}}}}]}""";
    /**
     * Captures x, y and z from an [entity] line; distance uses only x and z.
     */
    private static final Pattern POS = Pattern.compile("pos=\\((-?[\\d.]+), (-?[\\d.]+), (-?[\\d.]+)\\)");

    @Test
    void documentsInTheNpcNbtSuppressMeleeAndScriptsAndAreSavedBack(@TempDir Path dir) throws Exception {
        Path world = dir.resolve("game/saves/world/entities.snbt");
        Files.createDirectories(world.getParent());
        Files.writeString(world, WORLD);
        GameRun.Result run = GameRun.play(dir, List.of("--survival"),
                "tick 10", "attack 2", "tick 40", "entities", "attack 3", "tick 40", "entities", "attack 1", "tick 40", "entities");
        assertTrue(run.has("Script TICK ran for NPC 1 'Able'"), run.output());
        // Able's TICK script runs, but Baker's identical one never does, because its document
        // suppresses scripts.
        assertFalse(run.has("ran for NPC 2 'Baker'"), run.output());
        List<String> player = run.lines("[entity] 4 minecraft:player");
        // Full health after the Baker and Cole rounds shows that neither struck back.
        assertTrue(player.get(0).contains("health=20.0/20.0") && player.get(1).contains("health=20.0/20.0"),
                "neither Baker nor Cole strikes\n" + run.output());
        assertFalse(player.get(2).contains("health=20.0/20.0"), "Able strikes\n" + run.output());
        // Baker's first printed position stays more than 4 blocks from the player.
        assertTrue(distance(run.lines("[entity] 2 ").get(0), player.get(0)) > 4.0, "Baker's own AI stands still\n" + run.output());
        assertTrue(distance(run.lines("[entity] 3 ").get(1), player.get(1)) < 2.0, "Cole still closes in\n" + run.output());
        String saved = Files.readString(world);
        // [^}]* keeps the match inside the Document compound, which must now name quiet_npc.json.
        assertTrue(saved.matches("(?s).*LorvifenBattleworks:\\{Document:\\{[^}]*drm\\.battleworks\\.file:\"quiet_npc\\.json\".*"), saved);
        assertTrue(saved.matches("(?s).*LorvifenBattleworks:\\{MobProfile:\\{[^}]*drm\\.mob_profile\\.file:\"calm_npc\\.json\".*"), saved);
        // The Battlework document is also written under config/lorvifen_rpg_maker/mobs/patterns,
        // with its id as the file name.
        assertTrue(Files.isRegularFile(run.gameDir().resolve("config/lorvifen_rpg_maker/mobs/patterns/quiet_npc.json")), run.output());
    }

    private static double distance(String a, String b) {
        Matcher first = POS.matcher(a);
        Matcher second = POS.matcher(b);
        assertTrue(first.find() && second.find(), a + "\n" + b);
        double dx = Double.parseDouble(first.group(1)) - Double.parseDouble(second.group(1));
        double dz = Double.parseDouble(first.group(3)) - Double.parseDouble(second.group(3));
        // Height is ignored; (3.5, 3.5) to (0.5, -0.5) in x and z gives 5.0.
        return Math.sqrt(dx * dx + dz * dz);
    }
}
