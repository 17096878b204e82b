package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A pig bound to a Battlework the way the editor binds it fights the player, then dies. */
class BattleworkCombatGameTest {
    private static final String UPLOAD = "send lorvifen_battleworks:battleworks/upload_";
    /**
     * A telegraphed slam with a flame ring, a thrown snowball that strikes by its own impact, a tether
     * that pulls the target back in, battle music, a head that breaks off, and a death title with a
     * soul ring.
     */
    private static final String BOSS = """
            {"id": "test_boss", "enabled": true, "npcStats": {"enabled": true, "maxHealth": 3},
             "combat": {"engageDelayMin": 2, "engageDelayMax": 2, "targeting": {"fovDegrees": 360},
              "bgm": {"enabled": true, "soundId": "minecraft:music.dragon", "volume": 0.6},
              "hitDetectionType": "advanced", "hitRegions": [{"id": "head", "y": 1.6, "bone": "head", "breakDamage": 1}]},
             "manager": {"recoveryMin": 0, "recoveryMax": 0},
             "hitboxes": [{"id": "slam", "shape": "sphere", "damage": 2, "radius": 4, "offsetZ": 0}],
             "patterns": [{"id": "onslaught", "cooldownTicks": 400, "maxDistance": 8,
              "windup": {"ticks": 4, "faceTarget": true, "telegraph": {"particle": "minecraft:end_rod", "linkHitbox": true, "hitboxId": "slam"}},
              "action": {"ticks": 16, "faceTarget": true, "animation": {"explicitSelection": true, "provider": "vanilla_swing", "id": "attack"},
               "events": [
                {"id": "hit", "at": 1, "actions": [{"type": "lorvifen_battleworks:hitbox", "params": {"hitboxId": "slam"}},
                 {"type": "lorvifen_battleworks:particle_shape", "params": {"particleId": "minecraft:flame", "shape": "ring", "samples": 8}}]},
                {"id": "throw", "at": 12, "actions": [{"type": "lorvifen_battleworks:spawn_projectile", "params": {
                 "entityId": "minecraft:snowball", "itemId": "minecraft:snowball", "projectileImpactMode": "impact", "damage": 3, "speed": 1.2, "offsetY": 1.2}}]},
                {"id": "bind", "at": 14, "actions": [{"type": "lorvifen_battleworks:tether_target", "params": {"frontDistance": 1.5, "durationTicks": 4}}]}]},
              "recovery": {"ticks": 2}}],
             "death": {"enabled": true, "durationTicks": 5, "events": [
              {"id": "fall", "actions": [{"type": "lorvifen_battleworks:title", "params": {"title": "{player} wins", "audience": "nearby"}}]},
              {"id": "burst", "at": 2, "actions": [{"type": "lorvifen_battleworks:particle_shape", "params": {"particleId": "minecraft:soul", "shape": "ring"}}]}]}}""";

    @Test
    void boundPigRunsItsPatternAndDeathTimeline(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("boss.json"), BOSS);
        GameRun.Result run = GameRun.play(dir, "/summon minecraft:pig 0 0 3",
                UPLOAD + "start u:doc s:save_document i:2 s:test_boss.json len:@boss.json gzlen:@boss.json i:1",
                UPLOAD + "chunk u:doc i:0 gz:@boss.json", UPLOAD + "finish u:doc",
                "/gamemode survival", "tick 8", "entities", "tick 14", "entities", "tick 6", "entities",
                "attack 2", "tick 11", "attack 2", "tick 11", "attack 2", "tick 6", "quit");
        assertTrue(run.has("[chat] Battleworks: combat work saved to NPC."), run.output());
        // Windup and slam: music for the target, the telegraph, the flame ring and 2 damage.
        String slam = run.between("tick 8", "tick 14");
        assertTrue(slam.contains("Bgm[owner=") && slam.contains("soundId=minecraft:music.dragon"), slam);
        assertTrue(slam.contains("particle=minecraft:end_rod") && slam.contains("particle=minecraft:flame"), slam);
        assertTrue(slam.contains("[entity] 1 minecraft:player 'Dev' health=18.0/20.0"), slam);
        // The snowball flies, and its impact deals the document's 3 damage.
        String thrown = run.between("tick 14", "tick 6");
        assertTrue(thrown.contains("[entity] 3 minecraft:snowball"), thrown);
        String struck = run.between("tick 6", "attack 2");
        assertTrue(struck.contains("[entity] 1 minecraft:player 'Dev' health=15.0/20.0"), struck);
        // The player's blow breaks the head region: a poof, then the hidden bone goes to the player.
        String broken = run.between("attack 2", "tick 11");
        assertTrue(broken.contains("particle=minecraft:poof"), broken);
        assertTrue(run.has("kind=hit_region_bones, entityId=2") && run.has("data=gzip:head]"), run.output());
        // The third blow kills it: the music stops and the death timeline plays.
        assertTrue(run.has("soundId=, volume=0.0"), run.output());
        assertTrue(run.has("ClientboundSetTitleTextPacket[text=Dev wins]") && run.has("particle=minecraft:soul"), run.output());
    }
}
