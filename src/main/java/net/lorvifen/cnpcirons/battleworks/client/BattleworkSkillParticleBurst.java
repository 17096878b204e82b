/*
 * Spawns client-side particle effects for Battlework skill visuals, choosing a pattern from the
 * State passed in. emitTimed is called once per tick with a tick counter and draws animated
 * patterns that depend on that tick, while emit draws a single burst. Most particle option types
 * are loaded by class name through ReflectionAccess and built with reflective constructors, so any
 * lookup failure reaches the caller as ReflectiveOperationException. Random offsets come from a
 * seeded Random, so the same seed and tick always reproduce the same layout.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.Random;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class BattleworkSkillParticleBurst {
    private BattleworkSkillParticleBurst() {
    }

    /**
     * Draws one tick of an animated effect; states with no timed pattern, or ticks outside a
     * pattern's window, add nothing.
     */
    static void emitTimed(BattleworkSkillVisuals.State state, BattleworkDocument.Action action, int tick,
            double x, double y, double z, double dx, double dy, double dz, long seed)
            throws ReflectiveOperationException {
        ClientLevel level = Minecraft.getInstance().level;
        // Mixing the tick into the seed gives each tick its own layout that still repeats for the
        // same seed.
        Random random = new Random(seed + 31L * tick);
        if (state == BattleworkSkillVisuals.State.GALENA) {
            // The wave is added only once, on the first tick, while the ring below grows over the
            // next ticks.
            if (tick == 0) {
                Class<?> waveClass = ReflectionAccess.forName(
                        "io.redspace.ironsspellbooks.particle.BlastwaveParticleOptions");
                var wave = (ParticleOptions) waveClass
                        .getConstructor(Vector3f.class, float.class)
                        .newInstance(new Vector3f(255f / 255f, 0f / 255f, 42f / 255f), 12.0f);
                level.addParticle(wave, x, y + 0.1, z, 0.0, 0.0, 0.0);
            }
            if (tick >= 12) {
                return;
            }
            // The ring widens by 1.5 blocks per tick. Tick 4 gives radius 6.0 and count max(8,
            // min(40, 18)) = 18. Tick 0 puts all 8 particles at the centre, and from tick 11
            // (radius 16.5) the count is capped at 40.
            double radius = tick * 1.5;
            int count = Math.max(8, Math.min(40, (int) (radius * Math.PI)));
            Class<?> fallingClass = ReflectionAccess.forName(
                    "io.redspace.ironsspellbooks.particle.FallingBlockParticleOption");
            var constructor = fallingClass.getConstructor(BlockState.class, Vec3.class);
            for (int i = 0; i < count; i++) {
                double angle = Math.PI * 2.0 * i / count;
                var particle = (ParticleOptions) constructor.newInstance(
                        Blocks.STONE.defaultBlockState(),
                        new Vec3(0.0, 0.15 + random.nextDouble() * 0.15, 0.0));
                level.addParticle(particle, x + Math.cos(angle) * radius, y - 1.0,
                        z + Math.sin(angle) * radius, 0.0, 0.0, 0.0);
            }
            return;
        }
        if (state == BattleworkSkillVisuals.State.EARTHQUAKE) {
            final double radius = 6.0;
            // The pattern repeats every 25 ticks.
            int tickWave = tick % 25;
            int count = Math.min(250, (int) (tickWave * 2 * Math.PI));
            Class<?> fallingClass = ReflectionAccess.forName(
                    "io.redspace.ironsspellbooks.particle.FallingBlockParticleOption");
            var constructor = fallingClass.getConstructor(BlockState.class, Vec3.class);
            // Three scattered particles are always added. The evenly spaced ring only appears
            // while tickWave is at most 6. At tickWave 0 the count is 0, so the loop stops before
            // the ring branch and the division by count never runs.
            for (int i = 0; i < 3 + (tickWave <= radius ? count : 0); i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                // Taking the square root of the random value spreads points evenly over the disc's
                // area instead of bunching them at the centre.
                double distance = radius * Math.sqrt(random.nextDouble());
                // Ring particles still draw the random angle and distance above and then overwrite
                // them. At tickWave 3 this gives 18 particles at distance 3.
                if (i >= 3) {
                    angle = Math.PI * 2.0 * (i - 3) / count;
                    distance = tickWave;
                }
                var particle = (ParticleOptions) constructor.newInstance(
                        Blocks.STONE.defaultBlockState(),
                        new Vec3(0.0, 0.1 + random.nextDouble() * 0.2, 0.0));
                level.addParticle(particle, x + Math.cos(angle) * distance, y - 1.0,
                        z + Math.sin(angle) * distance, 0.0, 0.0, 0.0);
            }
            return;
        }
        if (state == BattleworkSkillVisuals.State.STOMP) {
            // The level comes from "levelPhase1", then "level", then 1, and is floored at 1.
            int skillLevel = Math.max(1, action.integer("levelPhase1", action.integer("level", 1)));
            int step = tick + 1;
            // The line grows one block per tick up to min(16, 4 + level) steps. Level 3 runs ticks
            // 0 to 6 and stops from tick 7.
            if (step > Math.min(16, 4 + skillLevel)) {
                return;
            }
            // The 0.001 floor avoids dividing by zero when there is no horizontal direction. In
            // that case forward is 0 and every particle lands at the origin.
            double length = Math.max(0.001, Math.hypot(dx, dz));
            double forwardX = dx / length;
            double forwardZ = dz / length;
            // step / 2 is integer division, so step 7 gives width 3, and steps below 4 keep the
            // minimum width of 2.
            double width = Math.max(2, step / 2);
            Class<?> fallingClass = ReflectionAccess.forName(
                    "io.redspace.ironsspellbooks.particle.FallingBlockParticleOption");
            var constructor = fallingClass.getConstructor(BlockState.class, Vec3.class);
            for (int i = 0; i < step; i++) {
                // Spaces step particles evenly across [-width, width]. Step 4 with width 2 gives
                // -1.5, -0.5, 0.5 and 1.5.
                double side = -width + (2.0 * width * (i + 0.5)) / step;
                var particle = (ParticleOptions) constructor.newInstance(
                        Blocks.STONE.defaultBlockState(),
                        new Vec3(0.0, 0.3 + random.nextDouble() * 0.15, 0.0));
                // Each particle sits step blocks ahead and side blocks along the horizontal
                // perpendicular (-forwardZ, forwardX).
                level.addParticle(particle, x + forwardX * step - forwardZ * side, y - 1.0,
                        z + forwardZ * step + forwardX * side, 0.0, 0.0, 0.0);
            }
            return;
        }
        if (state == BattleworkSkillVisuals.State.EM_PULSE && tick == 0) {
            Class<?> particleClass = ReflectionAccess.forName(
                    "com.github.L_Ender.cataclysm.init.ModParticle");
            // Reads the static field, then calls its get() to obtain the ParticleOptions.
            Object holder = ReflectionAccess.getField(particleClass, "EM_PULSE").get(null);
            var particle = (ParticleOptions) ReflectionAccess
                    .getMethod(holder.getClass(), "get").invoke(holder);
            level.addParticle(particle, x, y, z, 0.0, 0.0, 0.0);
            return;
        }
        if (state == BattleworkSkillVisuals.State.THUNDERSTORM) {
            // The storm cycles every 40 ticks, with fog and a shockwave at tick 0 and lightning at
            // tick 19.
            int intervalTick = tick % 40;
            if (intervalTick == 0) {
                // Adds three of each fog particle, jittered around a point 15 blocks above the
                // origin.
                for (String fieldName : new String[]{"FOG_THUNDER_LIGHT", "FOG_THUNDER_DARK"}) {
                    for (int i = 0; i < 3; i++) {
                        level.addParticle(helper(fieldName),
                                x + random.nextGaussian(), y + 15.0 + random.nextGaussian(),
                                z + random.nextGaussian(), 0.0, 0.0, 0.0);
                    }
                }
                Class<?> waveClass = ReflectionAccess.forName(
                        "io.redspace.ironsspellbooks.particle.ShockwaveParticleOptions");
                var wave = (ParticleOptions) waveClass
                        .getConstructor(Vector3f.class, float.class, boolean.class)
                        .newInstance(new Vector3f(0.7f, 1f, 1f), -1.5f, true);
                level.addParticle(wave, x, y, z, 0.0, 0.0, 0.0);
            }
            if (intervalTick == 19) {
                Class<?> zapClass = ReflectionAccess.forName(
                        "io.redspace.ironsspellbooks.particle.ZapParticleOption");
                var constructor = zapClass.getConstructor(Vec3.class);
                double endX = x + random.nextGaussian();
                // The bolt's end point lies 3 to 12 blocks above the origin, jittered sideways.
                double endY = y + 3.0 + random.nextDouble() * 9.0;
                double endZ = z + random.nextGaussian();
                // One zap pairs the sky point with the end point, and the other pairs the end
                // point with the origin, so the two segments meet at the end point.
                var down = (ParticleOptions) constructor.newInstance(
                        new Vec3(x, y + 15.0, z));
                level.addParticle(down, endX, endY, endZ, 0.0, 0.0, 0.0);
                var up = (ParticleOptions) constructor.newInstance(
                        new Vec3(endX, endY, endZ));
                level.addParticle(up, x, y, z, 0.0, 0.0, 0.0);
                sparks(x, y, z, random);
            }
            return;
        }
        // The sparks are placed at the raw dx/dz offset, which is not normalized, so the offset's
        // length sets their distance from the origin.
        if (state == BattleworkSkillVisuals.State.VOLT_STRIKE && tick == 9) {
            sparks(x + dx, y + 0.2, z + dz, random);
        }
    }

    /**
     * Looks up the class and static field each time it is called, so sparks repeats the lookup
     * once per particle.
     */
    private static ParticleOptions helper(String name) throws ReflectiveOperationException {
        Class<?> helperClass = ReflectionAccess.forName("io.redspace.ironsspellbooks.util.ParticleHelper");
        return (ParticleOptions) ReflectionAccess.getField(helperClass, name).get(null);
    }

    /**
     * Adds 25 particles with small Gaussian offsets and random velocities in all directions.
     */
    private static void sparks(double x, double y, double z, Random random)
            throws ReflectiveOperationException {
        ClientLevel level = Minecraft.getInstance().level;
        for (int i = 0; i < 25; i++) {
            level.addParticle(helper("ELECTRIC_SPARKS"),
                    x + random.nextGaussian() * 0.2, y + random.nextGaussian() * 0.2,
                    z + random.nextGaussian() * 0.2, random.nextGaussian() * 0.25,
                    random.nextGaussian() * 0.25, random.nextGaussian() * 0.25);
        }
    }

    /**
     * Draws a one-shot effect for states that need no tick counter; any other state returns
     * without adding anything.
     */
    static void emit(BattleworkSkillVisuals.State state, double x, double y, double z,
            double dx, double dy, double dz, long seed) throws ReflectiveOperationException {
        ClientLevel level = Minecraft.getInstance().level;
        if (state == BattleworkSkillVisuals.State.BLOOD_STEP) {
            Random random = new Random(seed);
            var smoke = (ParticleOptions) BuiltInRegistries.PARTICLE_TYPE
                    .getValue(Identifier.parse("minecraft:campfire_cosy_smoke"));
            // Throws instead of silently skipping when the registry lookup returns null.
            if (smoke == null) {
                throw new IllegalStateException("Blood Step smoke unavailable");
            }
            // Spreads 35 smoke particles over a 0.48-wide square and 0 to 1.8 blocks upward.
            for (int i = 0; i < 35; i++) {
                level.addParticle(smoke, x + (random.nextDouble() - 0.5) * 0.48,
                        y + random.nextDouble() * 1.8, z + (random.nextDouble() - 0.5) * 0.48,
                        0.0, 0.0, 0.0);
            }
            return;
        }
        if (state == BattleworkSkillVisuals.State.IRON_SHOCKWAVE) {
            Class<?> shockwaveClass = ReflectionAccess.forName(
                    "io.redspace.ironsspellbooks.particle.BlastwaveParticleOptions");
            var constructor = shockwaveClass.getConstructor(Vector3f.class, float.class);
            // Adds four blastwaves of sizes 3.06, 2.94, 3.0 and 3.0. The first vector component is
            // 1 only when the scale is exactly 1f, and 0.7 for the other two.
            for (float scale : new float[]{1.02f, 0.98f, 1.0f, 1.0f}) {
                var particle = (ParticleOptions) constructor.newInstance(
                        new Vector3f(scale == 1f ? 1f : 0.7f, 1f, 1f), 3.0f * scale);
                level.addParticle(particle, x, y + 0.15, z, 0.0, 0.0, 0.0);
            }
            return;
        }
        if (state == BattleworkSkillVisuals.State.SHOCK_WAVE) {
            Class<?> particleClass = ReflectionAccess.forName(
                    "com.github.L_Ender.cataclysm.init.ModParticle");
            Object holder = ReflectionAccess.getField(particleClass, "SHOCK_WAVE").get(null);
            var particle = (ParticleOptions) ReflectionAccess
                    .getMethod(holder.getClass(), "get").invoke(holder);
            level.addParticle(particle, x, y, z, 0.0, 0.0, 0.0);
            return;
        }
        if (state != BattleworkSkillVisuals.State.MOWZIE_ICE_BREATH) {
            return;
        }
        Random random = new Random(seed);
        // Normalizes the full 3D direction, using the 0.001 floor to avoid dividing by zero. The
        // side vector is the horizontal perpendicular and has no vertical part.
        double length = Math.max(0.001, Math.sqrt(dx * dx + dy * dy + dz * dz));
        double forwardX = dx / length;
        double forwardY = dy / length;
        double forwardZ = dz / length;
        double sideX = -forwardZ;
        double sideZ = forwardX;
        Class<?> dataClass = ReflectionAccess.forName(
                "com.bobmowzie.mowziesmobs.client.particle.ParticleSnowFlake$SnowflakeData");
        var constructor = dataClass.getConstructor(float.class, boolean.class);
        // One options instance is built and reused for all four particles.
        var particle = (ParticleOptions) constructor.newInstance(37.0f, true);
        for (int i = 0; i < 4; i++) {
            double distance = 0.25 + random.nextDouble() * 2.8;
            // Sideways and vertical scatter grow with distance, so the flakes spread into a cone
            // that widens away from the origin at 0.25 to 3.05 blocks.
            double spread = (random.nextDouble() - 0.5) * distance * 0.42;
            double vertical = (random.nextDouble() - 0.5) * distance * 0.30;
            level.addParticle(particle,
                    x + forwardX * distance + sideX * spread,
                    y + 0.90 + forwardY * distance + vertical,
                    z + forwardZ * distance + sideZ * spread,
                    forwardX * (0.035 + random.nextDouble() * 0.035),
                    forwardY * 0.05,
                    forwardZ * (0.035 + random.nextDouble() * 0.035));
        }
    }
}
