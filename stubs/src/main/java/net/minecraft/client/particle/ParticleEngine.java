/*
 * Stand-in for Minecraft's ParticleEngine: makes particles, keeps the live ones and ticks them.
 * With no particle providers here, every particle is the stand-in quad particle: coloured like
 * its options (dust colours), textured from the block or item atlas for block and item particles
 * (which fall), from the particle atlas otherwise.
 */
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    /** The most particles kept alive at once; the oldest go first. */
    private static final int MAX_PARTICLES = 16384;
    private final List<Particle> particles = new ArrayList<>();

    /** Makes the particle and keeps it alive; null when there is no level to put it in. */
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Particle particle = makeParticle(options, x, y, z, xd, yd, zd);
        if (particle != null) add(particle);
        return particle;
    }

    private <T extends ParticleOptions> Particle makeParticle(T options, double x, double y, double z, double xd, double yd, double zd) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        return new StandInParticle(level, options, x, y, z, xd, yd, zd);
    }

    public void add(Particle particle) {
        if (particles.size() >= MAX_PARTICLES) particles.remove(0);
        particles.add(particle);
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) particle.tick();
        particles.removeIf(particle -> !particle.isAlive());
    }

    /** The stand-in particle. */
    private static final class StandInParticle extends SingleQuadParticle {
        private final Layer layer;
        private final int fadeFrom;
        private final int fadeTo;

        StandInParticle(ClientLevel level, ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
            super(level, x, y, z, xd, yd, zd);
            this.lifetime = 10 + random.nextInt(20);
            int from = -1;
            int fade = -1;
            if (options instanceof DustParticleOptions dust) {
                color(dust.getColor());
                quadSize *= dust.getScale();
                layer = Layer.OPAQUE;
            } else if (options instanceof DustColorTransitionOptions transition) {
                color(transition.getFromColor());
                from = transition.getFromColor();
                fade = transition.getToColor();
                quadSize *= transition.getScale();
                layer = Layer.OPAQUE;
            } else if (options instanceof BlockParticleOption) {
                gravity = 1.0F;
                layer = Layer.OPAQUE_TERRAIN;
            } else if (options instanceof ItemParticleOption) {
                gravity = 1.0F;
                layer = Layer.OPAQUE_ITEMS;
            } else {
                layer = Layer.TRANSLUCENT;
            }
            this.fadeFrom = from;
            this.fadeTo = fade;
        }

        private void color(int rgb) {
            setColor((rgb >> 16 & 0xFF) / 255.0F, (rgb >> 8 & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
        }

        /** A colour transition goes from its first colour to its second over the particle's life. */
        @Override
        public void tick() {
            super.tick();
            if (fadeTo >= 0 && lifetime > 0) {
                float t = Math.min(1.0F, (float) age / lifetime);
                setColor(channel(fadeFrom >> 16, fadeTo >> 16, t), channel(fadeFrom >> 8, fadeTo >> 8, t), channel(fadeFrom, fadeTo, t));
            }
        }

        private static float channel(int from, int to, float t) {
            return ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t) / 255.0F;
        }

        @Override
        protected Layer getLayer() { return layer; }
    }
}
