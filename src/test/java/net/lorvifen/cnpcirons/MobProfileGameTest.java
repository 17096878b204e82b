/*
 * Runs the game with mob profiles sent as network messages the way the editor sends them, then
 * reads the log for chat replies, reply packets, entity health, positions and drops. Each
 * "s:@name" argument names a JSON file the test first writes into the run directory. Five cases
 * are checked. Profiles are stored, listed, loaded and run in a fight, and profile stats replace a
 * mob's base attributes. Item rewards drop in whole stacks, sequence flows walk every pattern, and
 * a Battlework document is refused as a profile.
 */
package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mob Profiles saved, listed, loaded and applied the way the editor does, then run by the NPCs they are on. */
class MobProfileGameTest {
    /**
     * Prefix of a message sent to the mod's main channel; the packet name and its typed arguments
     * follow.
     */
    private static final String NET = "send lorvifen_battleworks:main/";
    /** Bites what is in front, then shoots a firebolt; heals itself whenever its target is in range. */
    private static final String CASTER = """
            {"profileId": "pig_caster", "enabled": true, "base": {"health": 10, "aiTick": 2},
             "targeting": {"awarenessFovDegrees": 360, "targetEntityIds": ["minecraft:pig"]},
             "ironsSpell": {"enabled": true, "spellId": "irons_spellbooks:heal", "range": 24, "cooldownTicks": 200, "windupTicks": 2},
             "hitboxes": [{"id": "bite", "shape": "sphere", "radius": 2.5, "attackDamage": 3}],
             "patterns": [{"id": "bite_then_bolt", "range": 16, "durationTicks": 20, "cooldownTicks": 10, "events": [
               {"id": "bite", "actions": [{"type": "drm:hitbox_attack", "params": {"hitboxId": "bite"}}]},
               {"id": "bolt", "timeTicks": 12, "actions": [{"type": "irons_spellbooks:cast_spell",
                 "params": {"spellId": "firebolt", "level": 2, "windupTicks": 2, "cooldownTicks": 0}}]}]}]}""";
    /** Staggers instead of being knocked back, flinches when hurt, and leaves loot and experience when it dies. */
    private static final String VICTIM = """
            {"profileId": "pig_victim", "enabled": true, "base": {"health": 10}, "hitReaction": {"mode": "stagger"},
             "passives": [{"trigger": "damaged", "events": [{"actions": [
               {"type": "bettercombat:play_animation", "params": {"animation": "bettercombat:flinch"}}]}]}],
             "afterActions": {"enabled": true, "steps": [
               {"kind": "item", "reward": {"itemId": "minecraft:snowball", "count": 3}},
               {"kind": "event", "eventId": "victim_down", "delayTicks": 5},
               {"kind": "experience", "experience": 7, "condition": "killer_present"}]}}""";

    @Test
    void profilesAreStoredAppliedAndRun(@TempDir Path dir) throws Exception {
        // The files live in the run directory so the "s:@caster.json" and "s:@victim.json"
        // arguments below can name them.
        Files.writeString(dir.resolve("caster.json"), CASTER);
        Files.writeString(dir.resolve("victim.json"), VICTIM);
        // Pig 2 at z=3 and pig 3 at z=6; the victim goes to the JSON store under bosses/ and onto
        // pig 3, the caster onto pig 2, and "attack 2" has the player hit the caster.
        GameRun.Result run = GameRun.play(dir, "/summon minecraft:pig 0 0 3", "/summon minecraft:pig 0 0 6",
                NET + "save_mob_profile_json_packet i:-1 s:bosses/victim.json s:@victim.json",
                NET + "request_mob_profile_json_list_packet",
                NET + "request_mob_profile_json_load_packet s:bosses/victim.json",
                NET + "save_mob_profile_packet i:3 s:@victim.json",
                NET + "save_mob_profile_packet i:2 s:@caster.json",
                NET + "request_mob_profile_packet i:2",
                "attack 2", "tick 3", "entities", "tick 20", "entities", "tick 40", "entities");
        assertTrue(run.has("[chat] BattleWorks: JSON profile saved."), run.output());
        // The list shows the bundled default and a builtin folder alongside the saved file.
        assertTrue(run.has("MobProfileJsonListPacket[entries=[battleworks_default.json, bosses/victim.json, builtin/"), run.output());
        assertTrue(run.has("MobProfileJsonDataPacket[path=bosses/victim.json, json={") && run.has("\"profileId\": \"pig_victim\""), run.output());
        // One confirmation for each of the two saves onto a pig.
        assertEquals(2, run.lines("[chat] BattleWorks: mob profile saved.").size(), run.output());
        assertTrue(run.has("OpenMobProfilePacket[entityId=2, "), run.output());
        // Saving onto pig 2 also writes the caster under its profileId in the patterns folder.
        assertTrue(Files.isRegularFile(run.gameDir().resolve("config/lorvifen_rpg_maker/mobs/patterns/pig_caster.json")), run.output());
        // The bite lands without knocking the staggering victim back, and the victim flinches.
        String bitten = run.between("tick 3", "tick 20");
        // 10 minus the bite's 3 leaves 7, and the position still matches the summon point at (0.5,
        // 6.5), so the bite did not move it.
        assertTrue(bitten.contains("3 minecraft:pig 'Pig' health=7.0/10.0 pos=(0.50, 0.00, 6.50)"), bitten);
        assertTrue(bitten.contains("\"clip\":\"bettercombat:flinch\""), bitten);
        // The caster, hit by the player, heals itself; then its firebolt hurts the victim by 3 + 2.
        assertTrue(bitten.contains("auto spell cast npc=Pig#2 spell=irons_spellbooks:heal"), bitten);
        String bolted = run.between("tick 20", "tick 40");
        // The caster was hurt by the player's attack and is back at full health after the heal.
        assertTrue(bolted.contains("2 minecraft:pig 'Pig' health=10.0/10.0"), bolted);
        // The victim drops from 7 to 2 between ticks 20 and 40.
        assertTrue(bolted.contains("3 minecraft:pig 'Pig' health=2.0/10.0"), bolted);
        // The next bite kills it; its after-actions drop the loot and, after the event step, the experience.
        String end = run.between("tick 40", null);
        // With 2 health left, the next bite of 3 kills the victim, so it is missing from the last
        // entity list.
        assertFalse(end.contains("[entity] 3 "), end);
        assertTrue(end.contains(" minecraft:item ") && end.contains(" minecraft:experience_orb "), end);
    }

    @Test
    void profileStatsBecomeTheMobsBaseValues(@TempDir Path dir) throws Exception {
        // tough sets health, walk speed and armor; light sets only health, so its armor must fall
        // back to the default.
        Files.writeString(dir.resolve("tough.json"), "{\"profileId\": \"tough\", \"base\": {\"health\": 60, \"walkSpeed\": 0.4, \"armor\": 5}}");
        Files.writeString(dir.resolve("light.json"), "{\"profileId\": \"light\", \"base\": {\"health\": 30}}");
        String armor = "/attribute 2 minecraft:armor base get";
        // The attack leaves the zombie at 19 of 20; kept as a share, that is 19/20 x 60 = 57 under
        // tough and 19/20 x 30 = 28.5 under light.
        GameRun.Result run = GameRun.play(dir, "/summon minecraft:zombie 0 0 6", "attack 2",
                NET + "save_mob_profile_packet i:2 s:@tough.json", "entities", armor, "/attribute 2 minecraft:movement_speed base get",
                NET + "save_mob_profile_packet i:2 s:@light.json", "entities", armor);
        // Hurt to 19 of 20 first, the zombie keeps that share of its new health.
        assertTrue(run.has("[entity] 2 minecraft:zombie 'Zombie' health=57.0/60.0 "), run.output());
        // Armor goes from 5.0 to 0.0 because light leaves it out, so the value from tough does not
        // linger.
        assertEquals(List.of("[chat] Base value of attribute minecraft:armor for entity Zombie is 5.0",
                "[chat] Base value of attribute minecraft:movement_speed for entity Zombie is 0.4",
                "[chat] Base value of attribute minecraft:armor for entity Zombie is 0.0"), run.lines("[chat] Base value"), run.output());
        // A second profile replaces the values.
        assertTrue(run.has("[entity] 2 minecraft:zombie 'Zombie' health=28.5/30.0 "), run.output());
    }

    @Test
    void afterActionItemsDropInWholeStacks(@TempDir Path dir) throws Exception {
        // Health 1 lets a single attack kill the pig, so the after-actions run within the next
        // three ticks.
        Files.writeString(dir.resolve("rich.json"), """
                {"profileId": "rich", "enabled": true, "base": {"health": 1}, "afterActions": {"enabled": true, "steps": [
                  {"kind": "item", "reward": {"itemId": "minecraft:emerald", "count": 2}},
                  {"kind": "item", "reward": {"itemId": "minecraft:snowball", "count": 20}}]}}""");
        GameRun.Result run = GameRun.play(dir, "/summon minecraft:pig 0 0 3", NET + "save_mob_profile_packet i:2 s:@rich.json",
                "attack 2", "tick 3", "entities");
        // One stack of emeralds, and the snowballs as a stack of 16 and one of 4.
        assertEquals(3, run.lines("[entity] ").stream().filter(line -> line.contains(" minecraft:item ")).count(), run.output());
    }

    @Test
    void sequenceFlowsWalkEveryPattern(@TempDir Path dir) throws Exception {
        // %1$s fills both the pattern id and the animation name, so each clip logged names the
        // pattern that played it.
        String pattern = """
                {"id": "%1$s", "range": 16, "durationTicks": 3, "cooldownTicks": 0, "events": [{"actions": [
                  {"type": "bettercombat:play_animation", "params": {"animation": "bettercombat:%1$s"}}]}]}""";
        // The three %s slots are the profileId, the flow block, and the pattern list.
        String profile = """
                {"profileId": "%s", "enabled": true, "base": {"aiTick": 1},
                 "targeting": {"awarenessFovDegrees": 360, "targetEntityIds": ["minecraft:pig"]}, %s, "patterns": [%s]}""";
        Files.writeString(dir.resolve("sequence.json"), profile.formatted("sequence", "\"patternFlow\": {\"mode\": \"sequence\"}",
                String.join(", ", pattern.formatted("a"), pattern.formatted("b"), pattern.formatted("c"))));
        // Two steps of one managed flow name the same pattern.
        Files.writeString(dir.resolve("twice.json"), profile.formatted("twice", """
                "patternManager": {"flows": [{"id": "main", "mode": "sequence", "steps": [{"patternId": "t"}, {"patternId": "t"}]}]}""",
                pattern.formatted("t")));
        // Pig 2 runs the plain sequence and pig 4 the managed flow; every pig is a valid target
        // for both.
        GameRun.Result run = GameRun.play(dir, "/summon minecraft:pig 0 0 3", "/summon minecraft:pig 0 0 6", "/summon minecraft:pig 3 0 3",
                NET + "save_mob_profile_packet i:2 s:@sequence.json", NET + "save_mob_profile_packet i:4 s:@twice.json", "tick 12");
        // replaceAll returns the line unchanged when it has no clip, and such lines are longer
        // than one character, so the filter keeps only the single-letter pattern names.
        List<String> clips = run.lines("[payload] ").stream().map(line -> line.replaceAll(".*\"clip\":\"bettercombat:(\\w+)\".*", "$1"))
                .filter(name -> name.length() == 1).toList();
        // Avoiding repeats, the sequence still walks a, b and c; the flow repeats its one pattern.
        assertEquals(List.of("a", "b", "c"), clips.stream().filter(name -> !name.equals("t")).limit(3).toList(), run.output());
        // More than one "t" clip shows both steps that name it were run.
        assertTrue(clips.stream().filter(name -> name.equals("t")).count() > 1, run.output());
        assertFalse(run.has("[error]"), run.output());
    }

    @Test
    void aBattleworkDocumentIsNotAppliedAsAMobProfile(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("victim.json"), VICTIM);
        // Applies a profile through the editor command by a path under mobs/patterns, to entity 2.
        String apply = "/editor_action mob_editor apply_mob_profile 2 {\"path\":\"mobs/patterns/%s\"}";
        GameRun.Result run = GameRun.play(dir, "/summon minecraft:pig 0 0 3",
                NET + "save_mob_profile_json_packet i:-1 s:bosses/victim.json s:@victim.json",
                apply.formatted("battleworks_default.json"), apply.formatted("bosses/victim.json"));
        // The bundled battleworks_default.json is refused because it is a Battlework document.
        assertTrue(run.has("[chat] BattleWorks: Mob Profile apply rejected: Selected file is a Battlework document, not a Mob Profile."), run.output());
        // The victim file saved earlier is accepted, and the reply names its profileId.
        assertTrue(run.has("[chat] BattleWorks: Mob Profile applied (pig_victim)."), run.output());
    }
}
