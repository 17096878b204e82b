/*
 * Runs a scripted game session. It uploads two particle files, asks for the particle list and one
 * file's data over the network payload, and plays an effect with the /drm command. The test then
 * checks the transfer results, the chat messages, the particle packets sent and the files left in
 * the particles folder.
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

/** Particle files saved, listed and loaded as the Particle Maker does, and played by /drm particle play. */
class ParticleGameTest {
    /**
     * Prefix of a scripted line that sends a battleworks payload from the client.
     */
    private static final String NET = "send lorvifen_battleworks:battleworks/";
    /**
     * Prefix of the reply payload that reports each save or request.
     */
    private static final String RESULT = "[payload] lorvifen_battleworks:battleworks/transfer_result TransferResult[kind=";
    /**
     * Prefix of the logged particle packets, whose count and coordinates are checked.
     */
    private static final String PARTICLES = "[packet] ClientboundLevelParticlesPacket[particle=DustParticleOptions";

    @Test
    void particleFilesAreSavedLoadedAndPlayed(@TempDir Path dir) throws Exception {
        // A four-tick effect with one layer that emits every 2 ticks until tick 3: a ring of 4
        // samples with radius 2.
        Files.writeString(dir.resolve("ring.json"), "{\"schema\":\"lorvifen.battleworks.particle.v1\",\"effect\":{\"id\":\"Ring FX\","
                + "\"durationTicks\":4,\"layers\":[{\"endTick\":3,\"intervalTicks\":2,\"emission\":{\"params\":"
                + "{\"particleId\":\"dust\",\"particleData\":\"1 0 0 1\",\"shape\":\"ring\",\"samples\":4,\"radius\":2.0}}}]}}");
        // Its particle id is not a known particle type, so this upload must be refused and never
        // written.
        Files.writeString(dir.resolve("bad.json"), "{\"schema\":\"lorvifen.battleworks.particle.v1\",\"effect\":"
                + "{\"layers\":[{\"emission\":{\"params\":{\"particleId\":\"minecraft:nope\"}}}]}}");
        List<String> lines = new java.util.ArrayList<>();
        // Uploaded as "Fx\\Ring", the file is stored lowercased with slashes, at fx/ring.json.
        lines.addAll(GameRun.upload("a", "save_particle", -1, "Fx\\Ring", "ring.json"));
        lines.addAll(GameRun.upload("b", "save_particle", -1, "bad", "bad.json"));
        // The data request "FX/ring" resolves to the same file, "../x" is refused, and "missing"
        // gains a .json suffix before it is reported as not found. "tick 4" lets the played effect
        // run its full length.
        lines.addAll(List.of(NET + "request_particle s:particle_list s:", NET + "request_particle s:particle_data s:FX/ring",
                NET + "request_particle s:particle_data s:../x", "/drm particle play \"fx/ring\" 3 0 0", "tick 4",
                "/drm particle play missing"));
        GameRun.Result run = GameRun.play(dir, lines.toArray(String[]::new));

        assertTrue(run.has(RESULT + "save_particle, entityId=-1, path=fx/ring.json, success=true, message=Particle JSON saved.]"), run.output());
        assertTrue(run.has("success=false, message=Unknown particle type: minecraft:nope]"), run.output());
        // Besides the uploaded file, the list holds the particles_default.json file that the game
        // provides.
        assertTrue(run.has("data=gzip:[\"fx/ring.json\",\"particles_default.json\"]]"), run.output());
        assertTrue(run.has("kind=particle_data, entityId=-1, path=fx/ring.json,"), run.output());
        // The saved id "Ring FX" comes back as "ring_fx".
        assertTrue(run.has("\"id\": \"ring_fx\""), run.output());
        assertTrue(run.has(RESULT + "particle_data, entityId=-1, path=../x, success=false, message=Invalid particle file path: ../x]"), run.output());
        assertTrue(run.has("[chat] Playing particle JSON fx/ring.json."), run.output());
        assertTrue(run.has("[chat] Particle JSON not found: missing.json"), run.output());
        // Ticks 0 and 2 of the four-tick effect each send the four points of the ring around (3, 0, 0).
        List<String> sent = run.lines(PARTICLES);
        // Emission happens at ticks 0 and 2 (interval 2, end tick 3), with 4 samples each: 2 × 4 =
        // 8 packets.
        assertEquals(8, sent.size(), run.output());
        // The first point lies at the radius of 2 along z from the centre (3, 0, 0). The second
        // emission repeats the ring, so packet 4 equals packet 0.
        assertTrue(sent.get(0).contains("x=3.0, y=0.0, z=2.0,") && sent.get(4).equals(sent.get(0)), run.output());
        Path particles = run.gameDir().resolve("config/lorvifen_rpg_maker/mobs/particles");
        assertTrue(Files.isRegularFile(particles.resolve("fx/ring.json")));
        assertFalse(Files.exists(particles.resolve("bad.json")));
    }
}
