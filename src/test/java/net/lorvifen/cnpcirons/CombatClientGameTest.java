/*
 * Plays scripted client sessions through GameRun and checks the printed output and saved
 * screenshots. Helpers pull numbers from printed lines with regular expressions, select lines by
 * prefix, find the drawn player-model box around a point, and count centre pixels that pass a
 * colour test. Each test writes the JSON it needs into the temp folder, plays its input lines,
 * then compares camera angles, drawn shapes, packets or pixel counts before and after a rule or
 * state change.
 */
package net.lorvifen.cnpcirons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's combat jobs played from the start: lock-on, hitbox debug shapes, NPC animation and Better Combat deflect. */
class CombatClientGameTest {
    /**
     * Prefix of a script line that sends a payload on the mod's main channel; the payload name and
     * its typed values follow.
     */
    private static final String NET = "send lorvifen_battleworks:main/";
    /**
     * Captures yaw, then pitch, each possibly negative, from a [camera] line.
     */
    private static final Pattern CAMERA = Pattern.compile("yaw=(-?[\\d.]+) pitch=(-?[\\d.]+)");
    /**
     * Captures a box as min x, y, z, then max x, y, z, so indexes i and i + 3 bound the same axis.
     */
    private static final Pattern BOX = Pattern.compile("box=\\((-?[\\d.]+), (-?[\\d.]+), (-?[\\d.]+)\\)-\\((-?[\\d.]+), (-?[\\d.]+), (-?[\\d.]+)\\)");

    /**
     * Returns the first match's groups as doubles in group order; a line with no match fails with
     * the line as the message.
     */
    private static double[] numbers(Pattern pattern, String line) {
        Matcher matcher = pattern.matcher(line);
        assertTrue(matcher.find(), line);
        double[] values = new double[matcher.groupCount()];
        for (int i = 0; i < values.length; i++) values[i] = Double.parseDouble(matcher.group(i + 1));
        return values;
    }

    private static List<String> lines(String text, String prefix) {
        return text.lines().filter(line -> line.startsWith(prefix)).toList();
    }

    /** The drawn bounds of the humanoid model submitted around the point (x, z). */
    private static double[] modelAt(String text, double x, double z) {
        // Only cutout draws with the wide player texture count, and the first whose box spans x
        // and z is returned; height is ignored.
        for (String line : lines(text, "[level] entity_cutout[minecraft:textures/entity/player/wide/steve.png]")) {
            double[] box = numbers(BOX, line);
            if (box[0] <= x && x <= box[3] && box[2] <= z && z <= box[5]) return box;
        }
        // The whole searched text is printed, so the missing draw can be looked for.
        throw new AssertionError("no model around " + x + ", " + z + "\n" + text);
    }

    /** The pixels of a screenshot within the box around the centre that the test accepts. */
    private static int pixels(GameRun.Result run, String file, int halfWidth, int halfHeight, IntPredicate rgb) throws IOException {
        // Screenshot paths are relative to the game folder.
        BufferedImage image = ImageIO.read(run.gameDir().resolve(file).toFile());
        int count = 0;
        // The window runs from centre minus half up to centre plus half, exclusive; halfWidth 60
        // gives 120 columns.
        for (int x = image.getWidth() / 2 - halfWidth; x < image.getWidth() / 2 + halfWidth; x++) {
            for (int y = image.getHeight() / 2 - halfHeight; y < image.getHeight() / 2 + halfHeight; y++) {
                // Alpha is masked off, so the predicate sees 0xRRGGBB only.
                if (rgb.test(image.getRGB(x, y) & 0xFFFFFF)) count++;
            }
        }
        return count;
    }

    @Test
    void lockOnTurnsTheCameraToThePigAheadUntilAScreenOpens(@TempDir Path dir) throws Exception {
        GameRun.Result run = GameRun.play(dir, "/summon minecraft:pig 0 0 4", "/summon minecraft:pig 10 0 -10", "/summon minecraft:pig 30 0 30",
                "key R", "tick 2", "dump",
                NET + "save_global_rules_packet b:true b:true b:false", "key R", "tick 10", "dump", "screenshot shots/locked.png",
                "modmenu", "tick 1", "key ESCAPE", "tick 2", "dump", "tick 3", "dump", "screenshot shots/released.png");
        // Both presses reach the lock_on binding, so the first press changing nothing is due to
        // the rule, not a missed key.
        assertEquals(2, run.lines("[key] R -> key.lorvifen_battleworks.lock_on").size(), run.output());
        List<String> cameras = run.lines("[camera] ");
        // With the rule off the press locks nothing.
        assertTrue(cameras.get(0).endsWith("yaw=0.0 pitch=0.0"), cameras.get(0));
        // Locked, the camera eases toward the pig at (0.5, 4.5): to the right of +Z and down.
        double[] locked = numbers(CAMERA, cameras.get(1));
        // The bounds accept a camera that has eased part of the way, not only one fully on the
        // pig.
        assertTrue(locked[0] < -0.3 && locked[0] > -6.4 && locked[1] > 0.3 && locked[1] < 12.7, cameras.get(1));
        // An exact colour match leaves blended edge pixels uncounted; more than 40 in the central
        // 120 by 120 square counts as drawn.
        IntPredicate marker = rgb -> rgb == 0xE4D25F;
        assertTrue(pixels(run, "shots/locked.png", 60, 60, marker) > 40, "the lock marker is drawn at the centre");
        // The screen dropped the lock: no marker, and the camera is left alone.
        assertEquals(cameras.get(2).substring(cameras.get(2).indexOf("yaw")), cameras.get(3).substring(cameras.get(3).indexOf("yaw")), run.output());
        assertEquals(0, pixels(run, "shots/released.png", 60, 60, marker), "no marker once a screen was open");
    }

    @Test
    void hitboxDebugShapesFromTheServerAreDrawnWhileTheRuleIsOn(@TempDir Path dir) throws Exception {
        // The profile's sphere hitbox has radius 2.5, the value checked in the packet and in the
        // drawn bounds.
        Files.writeString(dir.resolve("biter.json"), """
                {"profileId": "pig_biter", "enabled": true, "base": {"aiTick": 2},
                 "targeting": {"awarenessFovDegrees": 360, "targetEntityIds": ["minecraft:pig"]},
                 "hitboxes": [{"id": "bite", "shape": "sphere", "radius": 2.5, "attackDamage": 1}],
                 "patterns": [{"id": "bite", "range": 16, "durationTicks": 20, "cooldownTicks": 10, "events": [
                   {"id": "bite", "actions": [{"type": "drm:hitbox_attack", "params": {"hitboxId": "bite"}}]}]}]}""");
        // The rules are sent with the third flag on and the profile saved onto entity 2. After the
        // dump and screenshot, the third flag is turned off and one more dump follows.
        GameRun.Result run = GameRun.play(dir, NET + "save_global_rules_packet b:true b:false b:true",
                "/summon minecraft:pig 0 0 4", "/summon minecraft:pig 1 0 5", NET + "save_mob_profile_packet i:2 s:@biter.json",
                "tick 3", "dump", "screenshot shots/hitbox.png", NET + "save_global_rules_packet b:true b:false b:false", "dump");
        String packet = run.lines("[payload] lorvifen_battleworks:main/hitbox_debug_packet").get(0);
        double[] center = numbers(Pattern.compile("centerX=(-?[\\d.]+), centerY=(-?[\\d.]+), centerZ=(-?[\\d.]+)"), packet);
        assertTrue(packet.contains("shapeType=sphere") && packet.contains("radius=2.5"), packet);
        // The sphere is drawn as three circles of 32 lines around the packet's centre.
        List<String> drawn = lines(run.between("tick 3", "screenshot shots/hitbox.png"), "[level] lines vertices=192 ");
        assertEquals(1, drawn.size(), run.output());
        double[] box = numbers(BOX, drawn.get(0));
        for (int axis = 0; axis < 3; axis++) {
            // Each bound is the packet's centre plus or minus 2.5 within 0.02; a centre x of 0.5
            // expects -2.0 and 3.0.
            assertEquals(center[axis] - 2.5, box[axis], 0.02, drawn.get(0));
            assertEquals(center[axis] + 2.5, box[axis + 3], 0.02, drawn.get(0));
        }
        // Counts pixels with red above 180, green below 150 and blue below 120 in an 854 by 480
        // window around the centre.
        assertTrue(pixels(run, "shots/hitbox.png", 427, 240, rgb -> rgb >> 16 > 180 && (rgb >> 8 & 255) < 150 && (rgb & 255) < 120) > 300,
                "the shape's lines are in the screenshot");
        // Only output from the last dump, after the third flag was turned off, may hold no line
        // draws.
        String off = run.output().substring(run.output().lastIndexOf("> dump"));
        assertTrue(lines(off, "[level] lines").isEmpty(), off);
    }

    @Test
    void npcSwingPosesItsModelAndABrokenRegionHidesTheMobsHead(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("slasher.json"), """
                {"profileId": "pig_slasher", "enabled": true, "base": {"aiTick": 2},
                 "targeting": {"awarenessFovDegrees": 360, "targetEntityIds": ["minecraft:pig"]},
                 "patterns": [{"id": "slash", "range": 16, "durationTicks": 30, "cooldownTicks": 40, "events": [
                   {"id": "swing", "actions": [{"type": "bettercombat:play_animation", "params": {"durationTicks": 16}}]}]}]}""");
        // One head region on the head bone with breakDamage 1, the region the single attack is
        // expected to break.
        Files.writeString(dir.resolve("head.json"), """
                {"id": "head_breaker", "enabled": true, "npcStats": {"enabled": true, "maxHealth": 40},
                 "combat": {"engageDelayMin": 200, "engageDelayMax": 200, "hitDetectionType": "advanced",
                  "hitRegions": [{"id": "head", "y": 1.75, "width": 0.7, "height": 0.6, "depth": 0.7, "bone": "head", "breakDamage": 1}]}}""");
        String upload = "send lorvifen_battleworks:battleworks/upload_";
        String slash = NET + "save_mob_profile_packet i:3 s:@slasher.json";
        // head.json is uploaded in one chunk as the document for entity 2, the summoned zombie,
        // and attacked once in survival. Then two pigs are summoned, and the slash profile is
        // saved onto entity 3.
        GameRun.Result run = GameRun.play(dir, "/dbw mob summon lorvifen_battleworks:default_zombie 0 0 3", "tick 1", "dump",
                upload + "start u:doc s:save_document i:2 s:head_breaker.json len:@head.json gzlen:@head.json i:1",
                upload + "chunk u:doc i:0 gz:@head.json", upload + "finish u:doc", "/gamemode survival", "attack 2", "tick 3", "dump",
                "/gamemode creative", "/summon minecraft:pig 3 0 4", "/summon minecraft:pig 5 0 6", "tick 2", "dump", slash, "tick 4", "dump", "screenshot shots/swing.png",
                "tick 20", "dump");
        String mob = "[level] entity_cutout[lorvifen_battleworks:textures/mob/entity/default_zombie.png] ";
        // The whole zombie draws 144 vertices; after the break it must draw 120, 24 fewer, six
        // faces of four vertices.
        assertEquals(1, lines(run.between("tick 1", "attack 2"), mob + "vertices=144 ").size(), run.output());
        String broken = run.between("attack 2", "/gamemode creative");
        assertTrue(broken.contains("kind=hit_region_bones, entityId=2") && broken.contains("data=gzip:head]"), broken);
        assertEquals(1, lines(broken, mob + "vertices=120 ").size(), "the head's six faces are not drawn\n" + broken);
        assertTrue(run.has("kind=humanoid_clip, entityId=3")
                && run.has("\"provider\":\"better_combat\",\"clip\":\"bettercombat:one_handed_slash_horizontal_right\""), run.output());
        // The model at (3.5, 4.5), where the first pig stands, is measured at rest, mid-swing and
        // twenty ticks later.
        double[] rest = modelAt(run.between("tick 2", slash), 3.5, 4.5);
        double[] swinging = modelAt(run.between("tick 4", "screenshot shots/swing.png"), 3.5, 4.5);
        double[] after = modelAt(run.between("tick 20", "quit"), 3.5, 4.5);
        // The clip holds the right arm out toward the target pig, then the pose returns to rest.
        assertTrue(swinging[5] > rest[5] + 0.2, Arrays.toString(swinging));
        assertEquals(Arrays.toString(rest), Arrays.toString(after));
    }

    @Test
    void betterCombatAttackStartArmsTheParryAndDrawsTheTrail(@TempDir Path dir) throws Exception {
        // The client settings file is written before launch, so the trail lasts a full second and
        // is still drawn at the screenshot.
        Path settings = dir.resolve("game/config/lorvifen_rpg_maker/settings/battleworks_client.json");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "{\"trailDurationMs\": 1000}");
        // The bolt starts 5 blocks ahead along +z and moves back toward the player at -0.5 per
        // tick along z.
        String bolt = "/summon irons_spellbooks:firebolt 0 1.5 5 {MotionZ:-0.5d}";
        // The same bolt and click are played twice, first with every flag off and then with the
        // first flag on.
        GameRun.Result run = GameRun.play(dir, NET + "save_global_rules_packet b:false b:false b:false", bolt, "tick 4", "click 213 120", "tick 10",
                NET + "save_global_rules_packet b:true b:false b:false", bolt, "tick 4", "click 213 120", "screenshot shots/trail.png", "tick 10", "entities");
        assertTrue(run.has("[projectile-deflect] Better Combat client hooks registered"), run.output());
        // With the magic-parry rule off the attack sends no punch and the first bolt is not parried.
        List<String> deflected = run.lines("[packet] ClientboundSetEntityMotionPacket");
        // One motion packet, for id 3, shows that only the second bolt was sent away.
        assertEquals(1, deflected.size(), run.output());
        assertTrue(deflected.get(0).startsWith("[packet] ClientboundSetEntityMotionPacket[id=3,"), run.output());
        // Counts pixels with red above 200, green above 80 and blue below 150 within 200 by 120 of
        // the centre; more than 50 counts as drawn.
        assertTrue(pixels(run, "shots/trail.png", 100, 60, rgb -> rgb >> 16 > 200 && (rgb >> 8 & 255) > 80 && (rgb & 255) < 150) > 50,
                "the motion trail is drawn near the centre");
    }
}
